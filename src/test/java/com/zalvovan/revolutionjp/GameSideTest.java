/*
 * Robolectric tests of the Android glue that native game code calls: launch, new-intent and reward
 * links, NmssSa security calls, runtime permissions, battery broadcasts, Kochava, Google Analytics
 * and Tune events, and running a native callback on the main thread. Each test starts the game
 * through Host and empties the tracker event lists. The tests read results as native callbacks,
 * either from NativeSide's record or through Host.await.
 */
package com.zalvovan.revolutionjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;

import com.epicgames.ue4.GameActivity;
import com.google.android.gms.analytics.Tracker;
import com.kochava.android.tracker.Feature;
import com.tune.Tune;
import com.zalvovan.forum.view.common.ForumWebViewDeepLinkManager;

import nmss.app.NmssSa;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Map;

import standin.nativeside.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class GameSideTest {
	private static final String CAMERA = android.Manifest.permission.CAMERA;
	private static final String LOCATION = android.Manifest.permission.ACCESS_FINE_LOCATION;

	private GameActivity activity;

	@Before
	public void setUp() throws Exception {
		activity = Host.startGame();
		// These static lists are emptied so that index 0 is this test's first event.
		Feature.EVENTS.clear();
		Tracker.HITS.clear();
		Tune.MEASURED.clear();
	}

	@Test
	public void linksReachDeepLinkListenerAndRewardLinkReachesRewardListener() throws Exception {
		// The launch intent is set before CreateSession, so the session reports it as a deep link
		// once created.
		activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmrevolutionjp://start?id=1")));
		ZalvovanS.SetZone("real");
		ZalvovanS.CreateSession(activity);
		Host.await("OnSessionCreated");
		assertEquals("OnDeepLink(nmrevolutionjp://start?id=1)", Host.await("OnDeepLink"));

		// A later intent is handed on at once. NativeSide.last gives the newest call with that
		// name.
		ZalvovanS.OnNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmrevolutionjp://event?id=3")));
		assertEquals("OnDeepLink(nmrevolutionjp://event?id=3)", NativeSide.last("OnDeepLink"));

		// The reward link the forum starts comes back to GameActivity, which hands it on as the game does.
		ForumWebViewDeepLinkManager.startDeepLink(ForumWebViewDeepLinkManager.getRewardedUri());
		// The started intent must resolve to GameActivity, so passing it to OnNewIntent matches
		// what the system would deliver.
		Intent reward = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), activity.getPackageManager().resolveActivity(reward, 0).activityInfo.name);
		ZalvovanS.OnNewIntent(reward);
		assertEquals("OnRewarded()", NativeSide.last("OnRewarded"));
		// The reward link produces OnRewarded and leaves the last deep link unchanged at
		// event?id=3.
		assertEquals("OnDeepLink(nmrevolutionjp://event?id=3)", NativeSide.last("OnDeepLink"));
	}

	@Test
	public void securityCallsReachNmssSa() {
		ZalvovanSSecurity.Run("channel-user-1");
		// The cert is checked only by its length of 64 and by differing for another challenge, not
		// by its value.
		String cert = ZalvovanSSecurity.GetCertValue("challenge-1");
		assertEquals("channel-user-1", NmssSa.getInstObj().userId);
		assertEquals(64, cert.length());
		assertNotEquals(cert, ZalvovanSSecurity.GetCertValue("challenge-2"));
		// The arguments true and false set exit-on-error and leave ok-on-error off.
		ZalvovanSSecurity.DetectApkIntgError(true, false);
		assertTrue(NmssSa.getInstObj().exitOnApkIntgError);
		assertFalse(NmssSa.getInstObj().okOnApkIntgError);
	}

	@Test
	public void grantedPermissionAnswersThroughNativeCallbacks() {
		// The camera is granted and rationale is set, so each check answers true.
		shadowOf(activity.getApplication()).grantPermissions(CAMERA);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		Permission.IsAboveMarshmallow();
		Permission.IsPermissionGranted(CAMERA);
		Permission.ShouldShowRequestPermissionRationale(CAMERA);
		Permission.Request(activity, CAMERA);
		Permission.Request(activity);
		// Callbacks come in call order. Because everything was granted, no system request was
		// made, which the null last request confirms.
		assertEquals("[OnIsAboveMarshmallow(true), OnIsPermissionGranted(true), OnShouldShowRequestPermissionRationale(true), "
				+ "OnResult(true), OnResult(true)]", NativeSide.calls().toString());
		assertNull(shadowOf(activity).getLastRequestedPermission());
		// CheckAllGranted is true only when every entry is granted, and one denied entry makes it
		// false.
		assertTrue(Permission.CheckAllGranted(new int[] { PackageManager.PERMISSION_GRANTED }));
		assertFalse(Permission.CheckAllGranted(new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }));
	}

	/** The system's answer to the last permission request, delivered to the activity as the system does. */
	private void answerPermissionRequest(int grantResult) {
		// Answers the recorded permission request through receiveResult, pairing the last
		// requested names with a single grant result.
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(activity).getLastRequestedPermission().requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { grantResult }));
	}

	@Test
	public void deniedPermissionIsRequestedAndTheUsersAnswerComesBack() {
		shadowOf(activity.getApplication()).denyPermissions(CAMERA, LOCATION);
		Permission.IsPermissionGranted(CAMERA);
		Permission.Request(activity, CAMERA);
		// A denied permission gives no OnResult yet. Request asks the system under
		// Permission.REQUEST_CODE.
		assertEquals("[OnIsPermissionGranted(false)]", NativeSide.calls().toString());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Permission.REQUEST_CODE, request.requestCode);
		assertEquals(CAMERA, request.requestedPermissions[0]);
		answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
		// Another request code's result is not the game's.
		activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("[OnIsPermissionGranted(false), OnResult(true)]", NativeSide.calls().toString());

		NativeSide.clear();
		Permission.Request(activity, LOCATION);
		assertEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// A denial comes back as OnResult(false).
		answerPermissionRequest(PackageManager.PERMISSION_DENIED);
		assertEquals("[OnResult(false)]", NativeSide.calls().toString());
	}

	@Test
	public void batteryBroadcastGivesOnBatteryChanged() throws Exception {
		UxBatteryEventListener.Init(activity);
		// Level 45 of scale 50 is 90.0 percent, and the charging status arrives as 2,
		// BATTERY_STATUS_CHARGING.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		assertEquals("OnBatteryChanged(2, 90.0)", Host.await("OnBatteryChanged"));
	}

	@Test
	public void trackersKeepTheEventsBuiltFromTheInput() {
		Kochava.Initialize(activity, "kochava-guid");
		Kochava.SendCdnComplete("player-9");
		GoogleAnalytics.Initialize(activity, "UA-1", 30);
		GoogleAnalytics.Send("shop", "buy", "gem", 3);
		GoogleAnalytics.SetScreenName("Shop");
		MAT.PurchaseEvent("gem", 4.99, "JPY", "order-1");

		// A Kochava event is stored as the guid, the event name, then JSON holding the player and
		// the value cdn_complete.
		assertEquals("[kochava-guid, marketing_event, {\"user_id\":\"player-9\",\"value\":\"cdn_complete\"}]",
				Arrays.toString(Feature.EVENTS.get(0)));
		// Analytics hits are parameter maps. The event value 3 becomes the string "3", and the
		// screen name goes in &cd.
		assertEquals(Map.of("&tid", "UA-1", "&t", "event", "&ec", "shop", "&ea", "buy", "&el", "gem", "&ev", "3"), Tracker.HITS.get(0));
		assertEquals(Map.of("&tid", "UA-1", "&t", "screenview", "&cd", "Shop"), Tracker.HITS.get(1));
		// A purchase is one item of quantity 1 at the given price, with revenue equal to that
		// price.
		assertEquals("[TuneEvent{purchase, items=[TuneEventItem{gem x1 @4.99}], revenue=4.99, currency=JPY, advertiserRefId=order-1}]",
				Tune.MEASURED.toString());
	}

	@Test
	public void trackerCallsBeforeInitializeAreDropped() throws Exception {
		// A fresh app: no tracker made yet.
		Host.setField(Kochava.class, "ms_feature", null);
		Host.setField(Kochava.class, "ms_context", null);
		Host.setField(GoogleAnalytics.class, "ms_tracker", null);
		Host.setField(GoogleAnalytics.class, "ms_context", null);
		Kochava.SendCdnComplete("player-9");
		GoogleAnalytics.Send("shop", "buy", "gem", 3);
		GoogleAnalytics.SetScreenName("Shop");
		assertTrue(Feature.EVENTS.isEmpty());
		assertTrue(Tracker.HITS.isEmpty());
	}

	@Test
	public void runOnUiThreadRunsOnRunOnTheMainThread() throws Exception {
		// The call runs on another thread that is joined, so the callback must have been posted.
		// Host.await then sees it report 42 and mainThread=true.
		Thread game = new Thread(() -> Aqua.RunOnUiThread(activity, 42L));
		game.start();
		game.join();
		assertEquals("OnRun(42, mainThread=true)", Host.await("OnRun"));
	}
}
