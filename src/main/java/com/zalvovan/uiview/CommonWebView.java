package com.zalvovan.uiview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.uiview.common.CommonWebViewDataManager;
import com.zalvovan.uiview.common.CommonWebViewDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Single instance that owns the current common web view dialog, which shows any page url with a
 * CommonWebViewConfiguration. The activity's resume and configuration change are passed on only
 * while that dialog is showing; it is closed with the activity.
 */
public class CommonWebView extends UIViewKit {
	private static final String TAG = CommonWebView.class.getName();
	private CommonWebViewDialog commonWebViewDialog;

	/**
	 * The location plays no part: this view shows only a url given to show(url, ...).
	 */
	@Override
	public void setLocation(int lower, int upper) {
	}

	/**
	 * Always fails, because a location alone gives no url to load.
	 */
	@Override
	public void show(int location, UIView.UIViewListener listener) {
		Log.w(TAG, "Cannot know url to load");
		Log.w(TAG, "Use this API: show(String url, CommonWebViewConfiguration configuration, UIViewListener listener)");
		if (listener != null) {
			listener.onFailed();
		}
	}

	@Override
	public void close() {
		if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
			commonWebViewDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
			commonWebViewDialog.onResume();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		if (commonWebViewDialog != null && commonWebViewDialog.isShowing()) {
			commonWebViewDialog.onConfigurationChanged();
		}
	}

	/**
	 * Opens url in a new dialog on the UI thread. The listener hears onOpened after the dialog
	 * shows and onClosed when it is dismissed; onFailed without an activity or url; onClosed at
	 * once when the page was hidden for today.
	 */
	public static void show(final String url, final CommonWebViewConfiguration configuration, final UIView.UIViewListener listener) {
		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			Log.w(TAG, "activity is null");
			if (listener != null) {
				listener.onFailed();
			}
			return;
		}

		if (TextUtils.isEmpty(url)) {
			Log.w(TAG, "url is null or empty");
			if (listener != null) {
				listener.onFailed();
			}
			return;
		}

		String hiddenDay = CommonWebViewDataManager.loadTransactions(activity.getApplicationContext(), url);
		String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
		if (hiddenDay.equals(today)) {
			Log.i(TAG, "Not Show Today");
			if (listener != null) {
				listener.onClosed();
			}
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

				// The orientation is put back on dismiss only when rotation was allowed.
				final int screenOrientation = activity.getRequestedOrientation();
				if (configuration.isUseRotation()) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}

				CommonWebView commonWebView = CommonWebView.getInstance();
				commonWebView.commonWebViewDialog = new CommonWebViewDialog(activity, theme, url, configuration, listener);
				commonWebView.commonWebViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (configuration.isUseRotation()) {
							activity.setRequestedOrientation(screenOrientation);
						}
						if (listener != null) {
							listener.onClosed();
						}
					}
				});

				commonWebView.commonWebViewDialog.show();

				if (listener != null) {
					listener.onOpened();
				}
			}
		});
	}

	private static class CommonWebViewHolder {
		static final CommonWebView instance = new CommonWebView();
	}

	private CommonWebView() {
	}

	public static CommonWebView getInstance() {
		return CommonWebViewHolder.instance;
	}
}
