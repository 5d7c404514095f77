/*
 * Tests push features: per-player and per-world notification flags through the bridge and its
 * native callbacks, local notifications scheduled with AlarmManager and posted to
 * NotificationManager under Robolectric's clock, and the PushNetwork calls for devices, in-game
 * messages and bitmaps. Each test resets the push server, signs in fresh, and takes the push URL
 * from the session's URL table. Answer holds what a PushNetwork listener reported, and its await
 * polls until that arrives.
 */
package com.zalvovan.revolutionjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.Result;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.push.impl.PushNetwork;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.nativeside.NativeSide;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private GameActivity activity;
	private SessionImpl session;
	private String pushUrl;

	@Before
	public void signIn() throws Exception {
		standin.server.Push.reset();
		activity = Host.signIn();
		session = SessionImpl.getInstance();
		// Read after sign-in, because the URL table comes from the gate's answer during session
		// creation.
		pushUrl = session.getUrl("pushUrl");
	}

	/** A listener's answer: the Result and what came with it. */
	private static class Answer {
		/**
		 * volatile because a listener can write from another thread while until reads on the test
		 * thread.
		 */
		volatile Result result;
		volatile Object data;

		void set(Result result, Object data) {
			// data is written before result. await polls result, so once result is non-null, data
			// is already visible.
			this.data = data;
			this.result = result;
		}

		Answer await() throws InterruptedException {
			// Fails with "no answer" after until's 10-second limit.
			assertTrue("no answer", Host.until(() -> result) != null);
			return this;
		}
	}

	@Test
	public void playerFlagsSetThenGet() throws Exception {
		ZalvovanS.SetAllowPushNotification(true, false, true);
		assertEquals("OnSetAllowPushNotification(true)", Host.await("OnSetAllowPushNotification"));
		ZalvovanS.GetAllowPushNotification();
		// The set (true, false, true) reads back as (true, true, false, true): the first value is
		// the call's success, followed by the three stored flags.
		assertEquals("OnGetAllowPushNotification(true, true, false, true)", Host.await("OnGetAllowPushNotification"));
	}

	@Test
	public void worldFlagsSetThenGetPerWorld() throws Exception {
		ZalvovanS.SetWorldsAllowPushNotification("w1", false, true, true);
		assertEquals("OnSetWorldsAllowPushNotification(true)", Host.await("OnSetWorldsAllowPushNotification"));
		// Cleared between the two sets, so the list below holds only the second set's callback and
		// the get's answers.
		NativeSide.clear();
		ZalvovanS.SetWorldsAllowPushNotification("w2", true, false, false);
		assertEquals("OnSetWorldsAllowPushNotification(true)", Host.await("OnSetWorldsAllowPushNotification"));
		ZalvovanS.GetWorldsAllowPushNotification();
		Host.await("OnGetWorldsAllowPushNotification");
		List<String> calls = NativeSide.calls();
		// One get answers once per world, here w1 and then w2, each with the flags set for it.
		assertEquals("[OnSetWorldsAllowPushNotification(true), OnGetWorldsAllowPushNotification(true, w1, false, true, true), "
				+ "OnGetWorldsAllowPushNotification(true, w2, true, false, false)]", calls.toString());
	}

	@Test
	public void serverErrorAnswersFalse() throws Exception {
		ZalvovanS.SetAllowPushNotification(true, true, true);
		Host.await("OnSetAllowPushNotification(true)");
		// With the server failing, both calls answer false. The get reports all flags false rather
		// than the true flags stored before. The prefix ending in "(false" only matches the failed
		// set.
		standin.server.Push.FAILING = true;
		ZalvovanS.SetAllowPushNotification(false, false, false);
		assertEquals("OnSetAllowPushNotification(false)", Host.await("OnSetAllowPushNotification(false"));
		ZalvovanS.GetAllowPushNotification();
		assertEquals("OnGetAllowPushNotification(false, false, false, false)", Host.await("OnGetAllowPushNotification"));
	}

	private int setLocalPush(int type, int sec, String message) throws Exception {
		ZalvovanS.SetLocalPushNotification(type, sec, message);
		String call = Host.await("OnSetLocalPushNotification");
		assertTrue(call, call.startsWith("OnSetLocalPushNotification(" + type + ", "));
		// The regex keeps the digits after the last ", " before the closing bracket, so a call
		// ending in ", 17)" yields 17.
		return Integer.parseInt(call.replaceAll(".*, (\\d+)\\)", "$1"));
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void localNotificationPostsMessageAfterItsTime() throws Exception {
		// With auto-scheduling on, alarms fire as Robolectric's clock moves forward.
		ShadowAlarmManager.setAutoSchedule(true);
		long now = SystemClock.elapsedRealtime();
		int id = setLocalPush(3, 60, "Your crops are ready");
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// 60 seconds become a trigger 60 × 1000 = 60000 ms after now, on the elapsed-realtime
		// clock.
		assertEquals(now + 60000, shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs());

		// After 59 s nothing is posted yet. One more second reaches the trigger.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertNull(notification(id));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Notification notification = notification(id);
		assertEquals("Your crops are ready", notification.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void cancelledLocalNotificationNeverShows() throws Exception {
		ShadowAlarmManager.setAutoSchedule(true);
		int id = setLocalPush(4, 30, "Come back");
		// A second notification due at the same time shows that the cancel removes only its own
		// id.
		int other = setLocalPush(5, 30, "Still here");
		ZalvovanS.CancelLocalPushNotification(id);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertNull(notification(id));
		assertEquals("Still here", notification(other).extras.getString(Notification.EXTRA_TEXT));
		// Nothing waits under the id any more: a second cancel fails (true, as ZalvovanS reads it).
		assertTrue(com.zalvovan.Push.cancelLocalNotification(id));
	}

	@Test
	public void devicesRegisterListAndDelete() throws Exception {
		Answer posted = new Answer();
		PushNetwork.postDevicesV3(pushUrl, "reg-1", session.getDeviceKey(), 1, session.getPlayerID(), session.getGameToken(),
				"1.0", "I", "w9", posted::set);
		// The Result's text is the failure message.
		assertTrue(posted.await().result.toString(), posted.result.isSuccess());

		Answer listed = new Answer();
		PushNetwork.getDevicesV3(pushUrl, session.getDeviceKey(), listed::set);
		JSONObject device = new JSONObject((String) listed.await().data).getJSONArray("devices").getJSONObject(0);
		assertEquals("reg-1", device.getString("pushRegistrationID"));
		assertEquals(session.getPlayerID(), device.getString("userKey"));
		assertEquals("w9", device.getString("worldId"));

		Answer deleted = new Answer();
		PushNetwork.deleteDevicesV3(pushUrl, session.getDeviceKey(), deleted::set);
		assertTrue(deleted.await().result.isSuccess());
		Answer again = new Answer();
		PushNetwork.deleteDevicesV3(pushUrl, session.getDeviceKey(), again::set);
		// Nothing is left to delete, so the second delete answers code 65538 instead of success.
		assertEquals(65538, again.await().result.getCode());
	}

	@Test
	public void inGameMessageReachesItsTargets() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userKey", session.getPlayerID());
		params.put("message", "{\"title\":\"Raid\",\"body\":\"starts now\"}");
		// The comma list, with spaces and a trailing comma, is counted by the server as three
		// targets.
		params.put("to", "a, b ,c,");
		Answer answer = new Answer();
		PushNetwork.postMessagesInGame(pushUrl, "revolutionjp", params, session.getGameToken(), answer::set);
		assertTrue(answer.await().result.isSuccess());
		assertEquals(3, new JSONObject((String) answer.data).getInt("targetCount"));
	}

	@Test
	public void bitmapIsDownloadedOnceThenCached() throws Exception {
		String url = pushUrl + "/image/banner.png?w=3&h=2";
		// Removes any file under this name from an earlier run, so the first call has to download.
		new File(activity.getFilesDir(), "banner.png?w=3&h=2").delete();
		final Answer first = new Answer();
		PushNetwork.getBitmap(activity, url, (code, bitmap) -> first.set(new Result(code, ""), bitmap));
		assertEquals(0, first.await().result.getCode());
		assertEquals(3, ((Bitmap) first.data).getWidth());
		assertEquals(2, ((Bitmap) first.data).getHeight());

		// The second call must add no request to the server's count, so it is served from the
		// local copy.
		int requests = StandInServer.get().received().size();
		final Answer second = new Answer();
		PushNetwork.getBitmap(activity, url, (code, bitmap) -> second.set(new Result(code, ""), bitmap));
		assertEquals(0, second.await().result.getCode());
		assertEquals(3, ((Bitmap) second.data).getWidth());
		assertEquals(requests, StandInServer.get().received().size());
	}
}
