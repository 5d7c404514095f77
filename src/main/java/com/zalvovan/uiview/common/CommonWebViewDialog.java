/*
 * Builds a WebView with JavaScript on and a fixed 100% text zoom, hands it and a hidden black
 * full-screen frame to CommonWebViewLayout, and loads url once the dialog is created. The two
 * inner clients drive the dialog's chrome. Page start and finish toggle the progress bar, back and
 * forward enabling, refresh or stop, and the error view. The chrome client fills the progress bar
 * and moves full-screen content into the frame. Back leaves full screen first, then steps through
 * history, then closes; dismiss destroys the WebView.
 */
package com.zalvovan.uiview.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

import java.util.Locale;

/**
 * The dialog of CommonWebView: one WebView showing url, laid out by CommonWebViewLayout with
 * nm_common_webview (nm_common_webview_dimmed when the configuration dims).
 */
public class CommonWebViewDialog extends ZalvovanDialog {

	private static final String TAG = CommonWebViewDialog.class.getName();

	/**
	 * Matched case-insensitively anywhere in a url the page tries to load; see
	 * shouldOverrideUrlLoading.
	 */
	private static final String REWARD_STRING = "http://receiverewardok";
	private static final String ACTION_STRING = "action=";
	private static final int TITLE_MAX_LENGTH = 50;

	private Activity activity;
	private String url;
	private CommonWebViewConfiguration configuration;
	private UIView.UIViewListener uiViewListener;
	private WebView webView;
	private FrameLayout fullScreenView;
	private CommonWebViewLayout webViewLayout;
	private CommonWebChromeClient webChromeClient;
	/**
	 * The activity's system UI flags, read when the dialog is built, before it shows, and
	 * reapplied each time the dialog gains focus.
	 */
	private int systemUiVisibility;
	/**
	 * Set by onReceivedError and consumed by the next onPageFinished, which shows the error view
	 * once and clears the flag.
	 */
	private boolean isError = false;

	public CommonWebViewDialog(Activity activity, int theme, String url, CommonWebViewConfiguration configuration, UIView.UIViewListener uiViewListener) {
		super(activity, theme);

		this.activity = activity;
		this.url = url;
		this.configuration = configuration;
		this.uiViewListener = uiViewListener;
		systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();

		Log.d(TAG, "CommonWebViewDialog params\nurl : " + url + "\nactivity : " + activity + "\nshowViewListener : " + uiViewListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
		// initViews must run first, because it creates webView and sets the content view; loading
		// before it would hit a null WebView.
		webView.loadUrl(url);
	}

	@Override
	public void onConfigurationChanged() {
		super.onConfigurationChanged();
		// Keeps the same WebView and frame and only rebuilds the content view around them, so the
		// page is not reloaded here.
		setLayout();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The dialog's window keeps the game's system UI flags (immersive, full screen).
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
		}
	}

	private void initViews() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		webView = new WebView(activity);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setTextZoom(100);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setWebViewClient(new CommonWebViewClient());
		webChromeClient = new CommonWebChromeClient();
		webView.setWebChromeClient(webChromeClient);

		fullScreenView = new FrameLayout(activity);
		fullScreenView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		fullScreenView.setBackgroundColor(Color.BLACK);
		// Stays hidden until onShowCustomView puts a custom view in it.
		fullScreenView.setVisibility(View.GONE);

		setLayout();
	}

	/**
	 * Sets the content view and binds it; again after a configuration change.
	 */
	private void setLayout() {
		// Reads the configuration on each call, so a configuration change picks the same layout as
		// the first time.
		String layoutName = configuration.isUseDim() ? "nm_common_webview_dimmed" : "nm_common_webview";
		setContentView(Utils.getLayoutId(activity.getApplicationContext(), layoutName));
		webViewLayout = new CommonWebViewLayout(activity, this, webView, fullScreenView, configuration);
	}

	@Override
	public void onBackPressed() {
		if (fullScreenView != null && fullScreenView.getVisibility() == View.VISIBLE) {
			// Leaves full screen without going back in history or closing the dialog.
			webChromeClient.onHideCustomView();
		} else if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void dismiss() {
		// The WebView is destroyed after the window goes away, and the fields are nulled so
		// onBackPressed and onShowCustomView see null afterwards.
		super.dismiss();
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		fullScreenView = null;
	}

	public String getUrl() {
		return url;
	}

	private void setProgressBar(int visibility) {
		ProgressBar progressBar = webViewLayout.getProgressBar();
		if (configuration.isUseProgressBar() && progressBar != null) {
			// Resets to 0 on both show and hide, so a new page never starts from the last page's
			// progress.
			progressBar.setProgress(0);
			progressBar.setVisibility(visibility);
		}
	}

	private void setBackForward(WebView view) {
		// Buttons switched off in the controller configuration are left untouched.
		if (configuration.isUseControllerBar() && webViewLayout.getControllerLayout() != null) {
			if (webViewLayout.getBackPressedButton() != null && configuration.getControllerBarConfiguration().isUseBack()) {
				webViewLayout.getBackPressedButton().setEnabled(view.canGoBack());
			}
			if (webViewLayout.getForwardButton() != null && configuration.getControllerBarConfiguration().isUseForward()) {
				webViewLayout.getForwardButton().setEnabled(view.canGoForward());
			}
		}
	}

	private void setRefreshOrStop(boolean loading) {
		if (configuration.isUseControllerBar() && configuration.getControllerBarConfiguration().isUseRefresh()
				&& webViewLayout.getRefreshButton() != null && webViewLayout.getStopButton() != null) {
			// Stop shows while loading and refresh otherwise, never both at once.
			webViewLayout.getStopButton().setVisibility(loading ? View.VISIBLE : View.GONE);
			webViewLayout.getRefreshButton().setVisibility(loading ? View.GONE : View.VISIBLE);
		}
	}

	private void setErrorView(WebView view) {
		View errorView = webViewLayout.getErrorView();
		FrameLayout frame = webViewLayout.getWebViewFrameLayout();
		if (errorView == null) {
			Log.w(TAG, "errorView is null");
			return;
		}
		// An error during a load makes the following finish hide the page frame, show the error
		// view and stop loading; clearing isError lets the next good load restore the frame.
		if (isError) {
			frame.setVisibility(View.GONE);
			errorView.setVisibility(View.VISIBLE);
			view.stopLoading();
			isError = false;
		} else {
			frame.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
		}
	}

	private void setTitle(WebView view) {
		TextView titleTextView = webViewLayout.getTitleTextView();
		if (titleTextView == null) {
			return;
		}
		String title = view.getTitle();
		// Titles that are a url or too long are not shown.
		if (TextUtils.isEmpty(title) || title.contains("://") || title.length() > TITLE_MAX_LENGTH) {
			title = "";
		}
		titleTextView.setText(title);
	}

	private class CommonWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.v(TAG, "onPageStarted : " + url);
			setProgressBar(View.VISIBLE);
			setBackForward(view);
			setRefreshOrStop(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(TAG, "shouldOverrideUrlLoading : " + url);
			// A page reports a reward by loading the reward url; what follows "action=" is the
			// page to go on to.
			if (url.toLowerCase(Locale.US).contains(REWARD_STRING)) {
				Log.d(TAG, "uiViewListener. onRewarded");
				if (uiViewListener != null) {
					uiViewListener.onRewarded();
				}
				int index = url.indexOf(ACTION_STRING);
				if (index > -1) {
					view.loadUrl(url.substring(index + ACTION_STRING.length()));
				}
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v(TAG, "onPageFinished : " + url);
			// The error check runs on finish so it sees any isError set during this load.
			setTitle(view);
			setProgressBar(View.GONE);
			setErrorView(view);
			setBackForward(view);
			setRefreshOrStop(false);
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.w(TAG, "onReceivedError : " + failingUrl + " (" + errorCode + ") " + description);
			isError = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	private class CommonWebChromeClient extends WebChromeClient {
		private View customView;
		private CustomViewCallback customViewCallback;

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			ProgressBar progressBar = webViewLayout.getProgressBar();
			// Skipped while the bar is hidden.
			if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
				progressBar.setProgress(newProgress);
			}
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only one custom view at a time, and none once dismiss has cleared the frame; a
			// refused view is handed straight back through its callback.
			if (customView != null || fullScreenView == null) {
				callback.onCustomViewHidden();
				return;
			}
			fullScreenView.setVisibility(View.VISIBLE);
			fullScreenView.addView(view);
			customView = view;
			customViewCallback = callback;
		}

		@Override
		public void onHideCustomView() {
			if (customView == null) {
				return;
			}
			if (fullScreenView != null) {
				fullScreenView.setVisibility(View.GONE);
				fullScreenView.removeView(customView);
			}
			// Tells the WebView the custom view is gone even when dismiss has already cleared the
			// frame.
			customViewCallback.onCustomViewHidden();
			customView = null;
		}
	}
}
