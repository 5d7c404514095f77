/*
 * Builds the page url from the environment, the transaction's JSON fields, packageName and mode,
 * then shows it in a full-screen, JavaScript-enabled web view dialog. startSelfPay wires the web
 * view client and the dismiss listener to handleUrl and answer. The answered flag turns every
 * ending after the first into a no-op. That matters because answer itself dismisses the dialog,
 * which fires the dismiss listener again.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Iterator;

import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONObject;

/**
 * A pay page (e.g. the anti-fraud page) in a web view dialog. The page is opened at the front url
 * with the transaction's fields and "mode" as query parameters. It answers by navigating to
 * nmiap://payresult?resultCode=<int>&resultMsg=<text>; that answer, closing the dialog
 * (USER_CANCELED) or a page load error (EXCEPTION_OCCURE) ends in the callback, once.
 */
public class PayView extends Dialog {
	private static final String TAG = "PayView";
	public static final String RESULT_SCHEME = "nmiap";
	public static final String RESULT_HOST = "payresult";

	/**
	 * The numeric value of the char mode; it is passed back to the callback unchanged.
	 */
	private final int mode;
	private final OnPayCallback callback;
	private final String url;
	/**
	 * Set by the first answer and never reset, so each view calls its callback at most once.
	 */
	private boolean answered = false;

	private PayView(Activity activity, int mode, String url, OnPayCallback callback) {
		// A full-screen theme without a title bar, so the page fills the display.
		super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.mode = mode;
		this.url = url;
		this.callback = callback;
	}

	public static void startSelfPay(Activity activity, PayEnvironment environment, TransactionData transactionData, char mode, OnPayCallback callback) {
		// Character.getNumericValue turns '2' into 2; a char with no numeric value gives -1.
		int modeValue = Character.getNumericValue(mode);
		Uri.Builder builder = Uri.parse(environment.getFrontUrl()).buildUpon();
		try {
			// Each top-level field is added through optString, so numbers and nested values are
			// sent in their string form. A parse failure is only printed, and the page still opens
			// with packageName and mode.
			JSONObject data = new JSONObject(transactionData.toJSONString());
			for (Iterator<String> keys = data.keys(); keys.hasNext();) {
				String key = keys.next();
				builder.appendQueryParameter(key, data.optString(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Appended after the transaction's keys; Uri.Builder percent-encodes every value.
		builder.appendQueryParameter("packageName", environment.getPackageName());
		builder.appendQueryParameter("mode", Integer.toString(modeValue));

		// The view keeps the final url, so the callback reports exactly the url that was loaded.
		final PayView view = new PayView(activity, modeValue, builder.build().toString(), callback);

		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		// Both shouldOverrideUrlLoading overloads go through handleUrl, because the platform calls
		// the String one on older versions and the request one from API 24.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String url) {
				return view.handleUrl(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
				return view.handleUrl(request.getUrl().toString());
			}

			@Override
			public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
				// Any load error ends the view with EXCEPTION_OCCURE (9003), using the platform's
				// description as the message.
				view.answer(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), description));
			}
		});
		view.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Back or any other dismissal reports USER_CANCELED unless an answer came first. The
		// dismissal that answer itself causes arrives here and is ignored.
		view.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				view.answer(new IAPResult(IAPResult.IAPResponse.USER_CANCELED));
			}
		});
		view.show();
		IAP.logIAP(TAG, "load : " + view.url);
		webView.loadUrl(view.url);
	}

	/** True for the page's answer, which closes the view; other urls load in the view. */
	boolean handleUrl(String url) {
		Uri uri = Uri.parse(url);
		// Compared case-insensitively; a null scheme or host never matches. Ordinary http pages
		// therefore return false and keep loading in the view.
		if (!RESULT_SCHEME.equalsIgnoreCase(uri.getScheme()) || !RESULT_HOST.equalsIgnoreCase(uri.getHost()))
			return false;
		IAP.logIAP(TAG, "answer : " + url);
		int code;
		try {
			// Integer.parseInt throws on a missing (null) or non-numeric code such as
			// resultCode=abc, which ends as PARAMETER_INVALIDATE (9001).
			code = Integer.parseInt(uri.getQueryParameter("resultCode"));
		} catch (Exception e) {
			answer(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE));
			return true;
		}
		answer(new IAPResult(code, uri.getQueryParameter("resultMsg")));
		// Returns true even when an earlier ending already answered, so the web view never
		// navigates to the result link.
		return true;
	}

	private void answer(IAPResult result) {
		if (answered) return;
		// The flag is set before dismiss, because dismiss fires the dismiss listener, which calls
		// back into answer and must find the flag already set.
		answered = true;
		if (isShowing()) dismiss();
		if (callback != null) callback.onPay(result, mode, url);
	}
}
