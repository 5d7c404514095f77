/*
 * Robolectric tests that drive the game's view calls through ZalvovanS and check what they cause:
 * callbacks recorded on the native side, dialogs, web view loads and started intents. Before each
 * test, the @Before method signs in and keeps the resulting GameActivity. Most tests then wait
 * with Host.await for a callback and inspect ShadowDialog's latest dialog, finding views by
 * resource name through find. A dialog is read only after its opened callback has arrived, and the
 * exit view and virtual advertising tests idle the main looper before reading results.
 */
package com.zalvovan.revolutionjp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.FileUploader;
import com.zalvovan.uiview.VirtualAdvertising;
import com.zalvovan.uiview.customersupport.CustomerSupportDialog;
import com.zalvovan.util.Utils;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.nativeside.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private GameActivity activity;

	@Before
	public void signIn() throws Exception {
		// Set again before every test; find, the intent checks and the content resolver all read
		// this activity.
		activity = Host.signIn();
		// A device grants the manifest's INTERNET at install; Robolectric only when asked (customer support checks it).
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
	}

	/**
	 * Resolves an id name through Utils.getViewId against the activity; findViewById gives null
	 * for an absent view, which the dimmed stroke check relies on.
	 */
	private View find(Dialog dialog, String id) {
		return dialog.findViewById(Utils.getViewId(activity, id));
	}

	/** The url the common web view dialog's WebView loaded. */
	private String loadedUrl(Dialog dialog) {
		// The id names a container, not the WebView itself: its first child is cast to WebView, so
		// a layout that puts another view first breaks this helper.
		WebView webView = (WebView) ((ViewGroup) find(dialog, "nm_common_webview_webview")).getChildAt(0);
		// Only the most recent load is kept, so a later javascript: load would replace the page
		// url.
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void promotionOpensItsPageAndStaysHiddenForTheDay() throws Exception {
		ZalvovanS.ShowPromotionView(202);
		assertEquals("OnShowViewOpened(1)", Host.await("OnShowView"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Exact match: the session's promotionUrl with the query appended, nothing else.
		assertEquals(SessionImpl.getInstance().getUrl("promotionUrl") + "?location=2", loadedUrl(dialog));
		View notShowToday = find(dialog, "nm_common_webview_not_show_today");
		assertEquals(View.VISIBLE, notShowToday.getVisibility());

		notShowToday.performClick();
		assertEquals("OnShowViewClosed(1)", Host.await("OnShowViewClosed"));
		assertFalse(dialog.isShowing());

		// Empties the recorded calls so the next assertion sees only what the second show
		// reported.
		NativeSide.clear();
		ZalvovanS.ShowPromotionView(202);
		Host.await("OnShowView");
		// The second show reports only a close and no opened call, and the latest dialog is still
		// the first one, so no new dialog was built.
		assertEquals("[OnShowViewClosed(1)]", NativeSide.calls().toString());
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void customerSupportOpensTheConsultPageAtItsPage() throws Exception {
		ZalvovanS.ShowCustomerSupportView(402);
		assertEquals("OnShowViewOpened(7)", Host.await("OnShowView"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView webView = (WebView) find(dialog, "nm_customersupport_view_webview");
		String url = shadowOf(webView).getLastLoadedUrl();
		// The url is the failure message; only the prefix is fixed, and pinId must sit between
		// ampersands, so the other parameters may come in any order.
		assertTrue(url, url.startsWith(SessionImpl.getInstance().getUrl("consultUrl") + "?urlparam=faq&gameCode=revolutionjp&"));
		assertTrue(url, url.contains("&pinId=" + ZalvovanS.GetPlayerId() + "&"));

		find(dialog, "nm_customersupport_view_close").performClick();
		assertEquals("OnShowViewClosed(7)", Host.await("OnShowViewClosed"));
	}

	@Test
	public void customerSupportUploadsThePickedImageAndAnswersThePage() throws Exception {
		ZalvovanS.ShowCustomerSupportView(401);
		Host.await("OnShowViewOpened");
		WebView webView = (WebView) find(ShadowDialog.getLatestDialog(), "nm_customersupport_view_webview");
		// The page asks for an image through the ZalvovanS interface; the game hands the picker's result on.
		((FileUploader) shadowOf(webView).getJavascriptInterface("ZalvovanS")).openSelectImage();
		assertEquals(CustomerSupportDialog.UPLOAD_FILE_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
		byte[] image = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		// Only this uri gets content; the uri used further down has none registered, which makes
		// it unreadable.
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
		ZalvovanS.OnActivityResult(CustomerSupportDialog.UPLOAD_FILE_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(picked));

		// Polls until the web view's last load is a javascript: url, then takes that url as the
		// page's answer.
		String answer = Host.until(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:") ? shadowOf(webView).getLastLoadedUrl() : null);
		// String.valueOf turns a null answer into "null", so a missing answer fails the assertion
		// below instead of throwing.
		Matcher call = Pattern.compile("javascript:onUploadFileResult\\(\"0\",\"([^\"]+)\"\\);").matcher(String.valueOf(answer));
		assertTrue(answer, call.matches());
		// The captured url has JSON-escaped slashes, e.g. a\/b becomes a/b after the replace; the
		// bytes read from it must equal the picked image.
		assertArrayEquals(image, new URL(call.group(1).replace("\\/", "/")).openStream().readAllBytes());

		// A picked file that can't be read.
		ZalvovanS.OnActivityResult(CustomerSupportDialog.UPLOAD_FILE_REQUEST_CODE, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A8")));
		assertNotNull(Host.until(() -> shadowOf(webView).getLastLoadedUrl().equals("javascript:onUploadFileResult(\"196611\",\"NOT_AVAILABLE\");")));

		// The page's own file input, with the picker cancelled, gets no file.
		Uri[][] chosen = { {} };
		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null);
		ZalvovanS.OnActivityResult(CustomerSupportDialog.UPLOAD_FILE_REQUEST_CODE, Activity.RESULT_CANCELED, new Intent());
		assertNull(chosen[0]);
	}

	@Test
	public void customerSupportOpensOtherSitesOutsideAndShowsThePageAgainAfterAnError() throws Exception {
		ZalvovanS.ShowCustomerSupportView(401);
		Host.await("OnShowViewOpened");
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView webView = (WebView) find(dialog, "nm_customersupport_view_webview");
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String page = shadowOf(webView).getLastLoadedUrl();
		String next = SessionImpl.getInstance().getUrl("consultUrl") + "/missing";

		// A link on the consult site stays in the page; another site opens in the browser.
		assertFalse(client.shouldOverrideUrlLoading(webView, next));
		// True means the web view does not load the link itself; the next started activity must
		// carry the same url.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/news"));
		assertEquals("https://other.example/news", shadowOf(activity).getNextStartedActivity().getDataString());

		// The linked page fails; back shows the page before it again.
		shadowOf(webView).pushEntryToHistory(page);
		shadowOf(webView).pushEntryToHistory(next);
		// The order of start, error, then finish matches a real failed load; the error layout is
		// checked after the finish.
		client.onPageStarted(webView, next, null);
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "not found", next);
		client.onPageFinished(webView, next);
		View error = find(dialog, "nm_customersupport_view_error_layout");
		assertEquals(View.VISIBLE, error.getVisibility());
		// Back must step the web view back once rather than dismiss the dialog.
		dialog.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		// Loading the earlier page without an error must hide the error layout and show the web
		// view again.
		client.onPageStarted(webView, page, null);
		client.onPageFinished(webView, page);
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
		find(dialog, "nm_customersupport_view_close").performClick();
	}

	@Test
	public void gameReviewOpensTheStorePage() throws Exception {
		ZalvovanS.ShowGameReviewView();
		assertEquals("OnShowViewOpened(3)", Host.await("OnShowView"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("OnShowViewClosed(3)", Host.await("OnShowViewClosed"));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.zalvovan.revolutionjp", store.getDataString());
	}

	@Test
	public void exitAnswersWhetherThePlayerLeaves() throws Exception {
		ZalvovanS.ShowExitView();
		// The dialog is read only after queued main-looper work has run.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("OnGameClosed(false)", Host.await("OnGameClosed"));

		NativeSide.clear();
		ZalvovanS.ShowExitView();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("OnGameClosed(true)", Host.await("OnGameClosed"));
		// Only one call is recorded since the clear, so the first dialog's answer did not repeat.
		assertEquals("[OnGameClosed(true)]", NativeSide.calls().toString());
	}

	@Test
	public void webPagesOpenWithTheirDimAndClosingHidesSystemBars() throws Exception {
		View decorView = activity.getWindow().getDecorView();
		// FULLSCREEN alone is set, so the exact check after closing shows the other two flags were
		// added and nothing else.
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		String url = SessionImpl.getInstance().getUrl("gameInfoUrl");

		ZalvovanS.ShowGameGuideView(url);
		assertEquals("OnShowViewOpened(9)", Host.await("OnShowView"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(url, loadedUrl(dialog));
		// The guide page has no dimmed stroke view, while the page opened by OpenETCWebPage below
		// has one.
		assertNull(find(dialog, "nm_common_webview_dimmed_stroke_view"));
		find(dialog, "nm_common_webview_close").performClick();
		assertEquals("OnShowViewClosed(9)", Host.await("OnShowViewClosed"));
		int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		assertEquals(hidden, decorView.getSystemUiVisibility());

		ZalvovanS.OpenETCWebPage(url);
		assertEquals("OnShowViewOpened(10)", Host.await("OnShowViewOpened(10"));
		dialog = ShadowDialog.getLatestDialog();
		assertNotNull(find(dialog, "nm_common_webview_dimmed_stroke_view"));
		find(dialog, "nm_common_webview_close").performClick();
		assertEquals("OnShowViewClosed(10)", Host.await("OnShowViewClosed(10"));
		assertEquals(hidden, decorView.getSystemUiVisibility());
	}

	@Test
	public void locationNoKitHoldsFails() throws Exception {
		// Unknown location numbers must fail at once and build no dialog, as the null latest
		// dialog checks.
		ZalvovanS.ShowUIView(999);
		assertEquals("OnShowUIViewFailed(999)", Host.await("OnShowUIView"));
		ZalvovanS.ShowNoticeView(303);
		assertEquals("OnShowViewFailed(2)", Host.await("OnShowView"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void virtualAdvertisingFollowsTheGame() throws Exception {
		// The dismiss count is static and may carry over from other tests, so the check compares
		// against this starting value plus one.
		int dismissed = VirtualAdvertising.getDismissCount();
		ZalvovanS.SetEnabledVirtualAdvertising(false);
		ZalvovanS.DismissVirtualAdvertising();
		// Disabling and dismissing are read only after queued main-looper work has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(VirtualAdvertising.isEnabled());
		assertEquals(dismissed + 1, VirtualAdvertising.getDismissCount());

		ZalvovanS.SetEnabledVirtualAdvertising(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(VirtualAdvertising.isEnabled());
	}
}
