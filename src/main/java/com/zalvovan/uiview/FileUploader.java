package com.zalvovan.uiview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks an image for a web page, uploads it and answers the page. It is added to the page's
 * WebView as the "ZalvovanS" JavaScript interface; the owning dialog passes the picker's result
 * to executeUpload, or answers the page through callJSCallback when nothing was picked.
 */
public class FileUploader {
	private static final String TAG = FileUploader.class.getName();

	/** The page function that receives (code, message). */
	private static final String JS_CALLBACK = "onUploadFileResult";

	private static final int CODE_NOT_AVAILABLE = 196611;
	private static final int CODE_JSON_ERROR = 196613;

	/** The key of the upload address in the session's URL table. */
	private static final String UPLOAD_URL = "uploadUrl";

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
	 * Reads the picked file off the main thread and sends it (name, type and base64 data in a JSON
	 * body) to the session's upload address. The page is answered with 0 and the address the
	 * server keeps the file at; with 196611 when the file cannot be read; with the code and message
	 * of a network or server failure, or 196613 when the answer cannot be read.
	 */
	public void executeUpload(final Uri uri) {
		final ContentResolver resolver = activity.getContentResolver();
		final String uploadUrl = SessionImpl.getInstance().getUrl(UPLOAD_URL);
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject file = new JSONObject();
				try {
					byte[] data = Utils.readBytes(resolver.openInputStream(uri));
					file.put("fileName", uri.getLastPathSegment());
					file.put("contentType", resolver.getType(uri));
					file.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
				} catch (Exception e) {
					Log.w(TAG, "executeUpload: cannot read " + uri + " : " + e);
					callJSCallback(String.valueOf(CODE_NOT_AVAILABLE), "NOT_AVAILABLE");
					return;
				}

				new HttpAsyncTask(uploadUrl, "POST").execute(file, new HttpAsyncTask.HttpAsyncTaskListener() {
					@Override
					public void onReceive(Result result, String resultData) {
						if (!result.isSuccess()) {
							callJSCallback(String.valueOf(result.getCode()), result.getMessage());
							return;
						}
						try {
							callJSCallback(String.valueOf(Result.SUCCESS), new JSONObject(resultData).getString("url"));
						} catch (JSONException e) {
							callJSCallback(String.valueOf(CODE_JSON_ERROR), String.valueOf(e.getMessage()));
						}
					}
				});
			}
		}).start();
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
