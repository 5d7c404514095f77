package com.zalvovan.uiview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalvovan.Log;

import org.json.JSONObject;

/**
 * Picks an image for a web page and answers the page. It is added to the page's WebView as the
 * "ZalvovanS" JavaScript interface; the owning dialog passes the picker's result to
 * executeUpload, or answers the page through callJSCallback when nothing was picked.
 */
public class FileUploader {
	private static final String TAG = FileUploader.class.getName();

	/** The page function that receives (code, message). */
	private static final String JS_CALLBACK = "onUploadFileResult";

	private static final int CODE_NOT_AVAILABLE = 196611;

	private Activity activity;
	private WebView webView;
	private int requestCode;

	public FileUploader(Activity activity, WebView webView, int requestCode) {
		this.activity = activity;
		this.webView = webView;
		this.requestCode = requestCode;
	}

	/**
	 * Opens the image picker; its result comes back to the activity with this uploader's request
	 * code.
	 */
	@JavascriptInterface
	public void openSelectImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		try {
			activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no image picker: " + e.getMessage());
			callJSCallback(String.valueOf(CODE_NOT_AVAILABLE), "NOT_AVAILABLE");
		}
	}

	/**
	 * No upload address is known to this uploader, so the picked file is not sent and the page is
	 * told the upload is not available.
	 */
	public void executeUpload(Uri uri) {
		Log.w(TAG, "executeUpload: no upload address for " + uri);
		callJSCallback(String.valueOf(CODE_NOT_AVAILABLE), "NOT_AVAILABLE");
	}

	/**
	 * Calls the page's callback with the code and message, on the WebView's thread.
	 */
	public void callJSCallback(String code, String message) {
		if (webView == null) {
			Log.w(TAG, "callJSCallback: webView is null");
			return;
		}
		final String script = "javascript:" + JS_CALLBACK + "(" + JSONObject.quote(code) + "," + JSONObject.quote(message) + ");";
		Log.d(TAG, "callJSCallback : " + script);
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(script);
			}
		});
	}
}
