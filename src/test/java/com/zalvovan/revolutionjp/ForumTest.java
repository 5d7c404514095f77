/*
 * Robolectric tests of the forum web view opened through ZalvovanSForum: cafe and guild pages, the
 * dialog's link, alert, file picker and not-today handling, news and cafe id queries, and forum
 * deep links. Setup clears refused devices and forum server state, signs in, initialises the forum
 * and clears recorded native calls. web is the forum base URL from the session, and expected page
 * URLs are built from it. awaitDialog polls Robolectric's latest dialog until a showing
 * ForumWebViewDialog appears, and fails otherwise.
 */
package com.zalvovan.revolutionjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.view.common.ForumWebViewDataManager;
import com.zalvovan.forum.view.common.ForumWebViewDialog;
import com.zalvovan.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.nativeside.NativeSide;
import standin.server.Auth;
import standin.server.Forum;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
	private GameActivity activity;
	private String web;

	@Before
	public void signInAndInit() throws Exception {
		Auth.REFUSED_DEVICES.clear();
		Forum.reset();
		activity = Host.signIn();
		ZalvovanSForum.Init(activity);
		// Cleared after Init so only native calls made by the test itself are recorded.
		NativeSide.clear();
		web = SessionImpl.getInstance().getUrl("forumWebViewUrl");
	}

	/** Idles the main looper until a forum dialog shows (10 s at most). */
	private static ForumWebViewDialog awaitDialog() throws InterruptedException {
		Dialog dialog = Host.until(() -> ShadowDialog.getLatestDialog() instanceof ForumWebViewDialog
				&& ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
		assertNotNull("no forum dialog", dialog);
		return (ForumWebViewDialog) dialog;
	}

	@Test
	public void cafePageOpensAtOfficialCafeId() throws Exception {
		ZalvovanSForum.ShowForumWebView();
		// The cafe page opens at 27117, the same id that OfficialCafeId reports.
		assertEquals(web + "/27117", awaitDialog().getUrl());
	}

	@Test
	public void guildPageOpensAndReportsOpenedAndClosed() throws Exception {
		// Guild community keys are "revolutionjp_" plus the guild id, and the value is that
		// community's news count, as the IsNews test shows.
		Forum.COMMUNITIES.put("revolutionjp_g7", 0);
		ZalvovanSForum.ShowForumGuildWebView("g7");
		Host.await("OnShowZalvovanSForumWebViewOpened");
		ForumWebViewDialog dialog = awaitDialog();
		assertEquals(web + "/revolutionjp_g7", dialog.getUrl());
		// Dismissing the dialog must produce the closed callback.
		dialog.dismiss();
		Host.await("OnShowZalvovanSForumWebViewClosed");
	}

	@Test
	public void guildPageAnswersThePageKeepsOtherSitesOutAndTheKitVersion() throws Exception {
		Forum.COMMUNITIES.put("revolutionjp_g9", 0);
		ZalvovanSForum.ShowForumGuildWebView("g9");
		ForumWebViewDialog dialog = awaitDialog();
		// The WebView is the first child of the container found by resource name.
		WebView webView = (WebView) ((ViewGroup) dialog.findViewById(Utils.getViewId(activity, "nm_forum_webview_webview"))).getChildAt(0);

		// A forum link stays in the page; another site opens in the browser.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// false keeps a forum URL inside this view. true hands another host to the system, which
		// starts an activity with that URL as its data.
		assertFalse(client.shouldOverrideUrlLoading(webView, web + "/27117"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/news"));
		assertEquals("https://other.example/news", shadowOf(activity).getNextStartedActivity().getDataString());

		// An alert dismissed with back answers the page.
		JsResult alert = new JsResult(result -> {});
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, web, "saved", alert);
		// Cancelling the alert acts as back. Once the looper runs, the JsResult must be cancelled.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(alert).wasCancelled());

		// A cancelled picker answers the page with no file.
		Uri[][] picked = { {} };
		// The chooser callback stores what the page receives. Starting from an empty array shows
		// whether null was delivered.
		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> picked[0] = uris, null);
		// Delivers a cancelled result under request code 70417 through the game's activity-result
		// entry point.
		ZalvovanS.OnActivityResult(70417, Activity.RESULT_CANCELED, new Intent());
		assertNull(picked[0]);

		// Not showing the page today keeps the stored kit version.
		String version = ForumWebViewDataManager.getVersion(activity);
		// Pressing "not show today" must leave the stored version as it was.
		dialog.findViewById(Utils.getViewId(activity, "nm_forum_webview_not_show_today")).performClick();
		assertEquals(version, ForumWebViewDataManager.getVersion(activity));
	}

	@Test
	public void unknownGuildFails() throws Exception {
		// g8 has no community entry, so the failed callback comes and no dialog is shown.
		ZalvovanSForum.ShowForumGuildWebView("g8");
		Host.await("OnShowZalvovanSForumWebViewFailed");
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void isNewsCountsCafeOrCharactersGuild() throws Exception {
		// Cafe 27117 has 3 news items, guild g7 has 2, and character c1 is a member of g7.
		Forum.COMMUNITIES.put("27117", 3);
		Forum.COMMUNITIES.put("revolutionjp_g7", 2);
		Forum.MEMBERS.put("c1", "g7");
		// Type 1 reports c1's guild count of 2, and type 0 reports the cafe's count of 3.
		ZalvovanSForum.IsNews(1, "c1");
		assertEquals("OnIsNewsReceived(true, 2)", Host.await("OnIsNewsReceived"));
		assertEquals("OnIsNewsReceived(true, 3)", Host.call(() -> ZalvovanSForum.IsNews(0, "c1"), "OnIsNewsReceived"));
	}

	@Test
	public void officialCafeIdAndServerError() throws Exception {
		ZalvovanSForum.OfficialCafeId();
		assertEquals("OnOfficialCafeId(true, 27117)", Host.await("OnOfficialCafeId"));
		// With no cafes on the server, the call fails with an empty id.
		Forum.CAFES.clear();
		assertEquals("OnOfficialCafeId(false, )", Host.call(ZalvovanSForum::OfficialCafeId, "OnOfficialCafeId"));
	}

	private static void deepLink(String url) {
		ZalvovanS.OnNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmrevolutionjp://forum?url=" + Uri.encode(url))));
	}

	@Test
	public void deepLinkWithForumUrlOpensForum() throws Exception {
		deepLink(web + "/27117");
		assertEquals(web + "/27117", awaitDialog().getUrl());
	}

	@Test
	public void deepLinkWithOtherHostOrPortIsRefused() throws Exception {
		// The same path on host localhost, or on port 18481 instead of the base URL's port, must
		// open no dialog. The looper is idled before the check.
		deepLink(web.replace("127.0.0.1", "localhost") + "/27117");
		deepLink(web.replace(":18480", ":18481") + "/27117");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
