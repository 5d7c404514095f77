package com.zalvovan.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.Log;

public class DialogUtility {
	private static final String TAG = "DialogUtility";

	/**
	 * Opens the game information page of gameCode (gameInfoUrl with a gameCode parameter) in a
	 * dialog. Web links stay in the dialog; any other link (the store, or the game's own scheme to
	 * run it) is handed to the system and closes the dialog. theme 0 uses a translucent
	 * full-screen theme.
	 */
	public static void showRunorInstallGame(final Activity activity, final String gameInfoUrl, final String gameCode,
											final int theme, final DialogInterface.OnDismissListener onDismissListener) {
		if (activity == null || activity.isFinishing() || TextUtils.isEmpty(gameInfoUrl) || TextUtils.isEmpty(gameCode)) {
			Log.e(TAG, "showRunorInstallGame : activity " + activity + ", gameInfoUrl " + gameInfoUrl + ", gameCode " + gameCode);
			return;
		}

		final String url = Uri.parse(gameInfoUrl).buildUpon().appendQueryParameter("gameCode", gameCode).build().toString();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int dialogTheme = (theme == 0) ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : theme;
				final Dialog dialog = new Dialog(activity, dialogTheme);
				WebView webView = new WebView(activity);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String link) {
						if (link.startsWith("http://") || link.startsWith("https://")) {
							return false;
						}
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
						} catch (ActivityNotFoundException e) {
							Log.w(TAG, "no activity for " + link);
						}
						dialog.dismiss();
						return true;
					}
				});
				dialog.setContentView(webView);
				dialog.setOnDismissListener(onDismissListener);
				webView.loadUrl(url);
				dialog.show();
				Log.d(TAG, "showRunorInstallGame : " + url);
			}
		});
	}
}
