/*
 * Shows a customer-support web page in a dialog and handles its navigation, JavaScript dialogs and
 * image uploads. onCreate builds the WebView with a WebViewClient and a WebChromeClient. The
 * WebViewClient loads links on the start page's scheme, host and port itself and sends all other
 * links to an ACTION_VIEW intent. The WebChromeClient turns alert and confirm into AlertDialogs
 * and keeps file-chooser callbacks. Chooser requests and the page's JavaScript interface both
 * start the image picker through FileUploader. The host activity must forward its results to
 * onActivityResult, which answers the pending callback or passes the picked Uri to FileUploader.
 */
package com.zalvovan.uiview.customersupport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.uiview.FileUploader;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

public class CustomerSupportDialog extends ZalvovanDialog {
	private static final String TAG = CustomerSupportDialog.class.getName();

	/**
	 * Passed to FileUploader; onActivityResult ignores results with any other request code, so the
	 * host activity must forward them unchanged.
	 */
	public static final int UPLOAD_FILE_REQUEST_CODE = 40828;

	private final String MARKET_LINK_URL = "market://details?id=";

	/**
	 * Pending callback from the older openFileChooser overloads; it is answered once in
	 * onActivityResult and then cleared.
	 */
	private ValueCallback<Uri> valueCallback;
    /**
     * Pending callback from onShowFileChooser; while it or valueCallback is set, onActivityResult
     * skips the direct FileUploader upload.
     */
    private ValueCallback<Uri[]> valueCallbackForLollipop;
    
    private TextView titleTextView;
	private WebView webView;
	private FileUploader fileUploader;

	/**
	 * Set by onReceivedError and cleared when a page starts or a link is followed; onPageFinished
	 * reads it to choose between the page and the error layout.
	 */
	private boolean isError = false;

	/**
	 * dismiss sets this to null, and onJsAlert and onJsConfirm check for that before building a
	 * dialog on it.
	 */
	private Activity activity;
	/**
	 * The start page; isConsultPage compares every followed link against its scheme, host and
	 * port.
	 */
	private String url;
	private View strokeView;

	public CustomerSupportDialog(Activity context, int theme, String url) {
		super(context, theme);

		this.activity = context;
		this.url = url;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are resolved from their string names through Utils rather than from
		// generated constants.
		setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_customersupport_view"));

		final ProgressBar progressBar = (ProgressBar) findViewById(Utils.getResourceId(activity.getApplicationContext(),
				"id", "nm_customersupport_view_progressbar"));
		final View errorLayout = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id",
				"nm_customersupport_view_error_layout"));

		webView = (WebView) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id",
				"nm_customersupport_view_webview"));

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setNeedInitialFocus(false);
		// Nothing is cached and no form data is saved, so each load fetches the page again.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setSaveFormData(false);
		// Fixing text zoom at 100 keeps the page layout independent of the system font scale; it
		// is applied only above ICE_CREAM_SANDWICH.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			webView.getSettings().setTextZoom(100);
		}

		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollBarEnabled(false);

		final Button backpressedButton = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(),
				"id", "nm_customersupport_view_backpressed"));
		backpressedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no history to go back to, the button only hides itself; it never closes the
				// dialog.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					backpressedButton.setVisibility(View.GONE);
				}
			}
		});
		Button closeButton = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id",
				"nm_customersupport_view_close"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
				dismiss();
			}
		});

		titleTextView = (TextView) findViewById(Utils.getResourceId(
				activity.getApplicationContext(), "id",
				"nm_customersupport_view_title"));
		
		initStrokeView(); 
		
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.v(TAG, "onPageStarted : " + url);
				isError = false;
				progressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v(TAG, "shouldOverrideUrlLoading : " + url);

				boolean ret = false;
				isError = false;

				// Market links and links to another scheme, host or port open in an outside app.
				// For example, a link to a different host starts ACTION_VIEW, and returning true
				// stops the WebView from loading it.
				if (url.contains(MARKET_LINK_URL) || !isConsultPage(url)) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						activity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}

					ret = true;
				} else {
					progressBar.setVisibility(View.VISIBLE);
					// Links on the same origin fall to the default handling, which lets the
					// WebView load them itself.
					ret = super.shouldOverrideUrlLoading(view, url);
				}

				return ret;
			}
			
			// Puts the filtered page title into the header, logging and skipping if the WebView or
			// the title view is missing.
			private void setTitle(WebView view) {
				if (view == null) {
					Log.e(TAG, "webView is null");
				} else if (titleTextView == null) {
					Log.e(TAG, "titleTextView is null");
				} else {
					String title = getWebViewTitle(view);
					titleTextView.setText(title);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.v(TAG, "onPageFinished : " + url);
				
				setTitle(view);

				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}

				// An error during this load replaces the page with the error layout and blanks the
				// title.
				if (isError) {
					webView.setVisibility(View.GONE);
					errorLayout.setVisibility(View.VISIBLE);
					titleTextView.setText("");
				} else {
					webView.setVisibility(View.VISIBLE);
					errorLayout.setVisibility(View.GONE);
				}

				// The back button is shown only while the page history allows going back.
				if (webView.canGoBack()) {
					backpressedButton.setVisibility(View.VISIBLE);
				} else {
					backpressedButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.v(TAG, "onReceivedError : " + failingUrl);
				isError = true;

				if (webView.canGoBack()) {
					backpressedButton.setVisibility(View.VISIBLE);
				} else {
					backpressedButton.setVisibility(View.GONE);
				}

				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		};
		webView.setWebViewClient(webViewClient);

		WebChromeClient webChromeClient = new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				Log.w(TAG, "onJsAlert : " + message);
				if (activity == null) {
					Log.w("webview", "this activity is null");
					result.cancel();
				} else if (activity.isFinishing()) {
					Log.w("webview", "this activity is closed");
					result.cancel();
				} else {
					new AlertDialog.Builder(activity).setMessage(message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							}).setCancelable(false).create().show();
				}
				// Returning true means this client handles the alert. Every path must confirm or
				// cancel result, or the page's script keeps waiting, so a missing or finishing
				// activity cancels it at once.
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				Log.w(TAG, "onJsConfirm : " + message);
				if (activity == null) {
					Log.w("webview", "this activity is null");
					result.cancel();
				} else if (activity.isFinishing()) {
					Log.w("webview", "this activity is closed");
					result.cancel();
				} else {
					// OK confirms and Cancel cancels, so the page's confirm gets true or false.
					// setCancelable(false) makes sure one of the two buttons answers result.
					new AlertDialog.Builder(activity).setMessage(message)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.cancel();
								}
							}).setCancelable(false).create().show();
				}
				return true;
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.e("Console Webview", cm.message() + " -- From line "
						+ cm.lineNumber() + " of "
						+ cm.sourceId());
				// Returning true marks the message handled once it is logged.
				return true;
			}

			// For Lollipop 5.0+ Devices
			@Override
			public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				Log.v(TAG, "onShowFileChooser");
				// Keeps the callback for onActivityResult and opens the picker. fileUploader is
				// created after this client is set but before loadUrl, so it exists by the time a
				// page asks for a file.
				valueCallbackForLollipop = filePathCallback;
                
				fileUploader.openSelectImage();
				
				return true;
			}

            // For Android < 3.0
            public void openFileChooser(ValueCallback<Uri> uploadMsg)
            {
                // These overloads carry no @Override; each stores the single-Uri callback and
                // opens the same picker as onShowFileChooser.
                Log.v(TAG, "openFileChooser For Android < 3.0");
                valueCallback = uploadMsg;
                
                fileUploader.openSelectImage();
            }

            // For Android 3.0+
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType )
            {
                Log.v(TAG, "openFileChooser For For Android 3.0+");
                valueCallback = uploadMsg;
                
                fileUploader.openSelectImage();
            }
                                    
            // For Android 4.1
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
                Log.v(TAG, "openFileChooser For For Android 4.1+");
                valueCallback = uploadMsg;
                
                fileUploader.openSelectImage();
            }
		};
		webView.setWebChromeClient(webChromeClient);

		// Exposes fileUploader to page scripts under the name ZalvovanS, using the same request
		// code that onActivityResult checks.
		fileUploader = new FileUploader(activity, webView, UPLOAD_FILE_REQUEST_CODE);
		webView.addJavascriptInterface(fileUploader, "ZalvovanS");

		webView.loadUrl(url);
	}

	@Override
	public void dismiss() {
		// Drops the references to the host activity and the start page when the dialog closes.
		activity = null;
		url = null;

		super.dismiss();
	}

	@Override
	public void onBackPressed() {
		// System back walks the page history first and closes the dialog only when no history is
		// left.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
	
	private void initStrokeView() {
		// Only warns when the layout lacks the stroke view; setup carries on without it.
		this.strokeView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_customersupport_stroke_view"));
		if (this.strokeView == null) {
			Log.w(TAG, "nm_customersupport_stroke_view is not found. nm_customersupport_view.xml is modified?");
		}
	}
	
	/** Whether a link stays on the consult page's scheme, host and port; other sites open outside, away from the uploader. */
	private boolean isConsultPage(String link) {
		Uri target = Uri.parse(link);
		Uri consult = Uri.parse(url);
		return TextUtils.equals(target.getScheme(), consult.getScheme())
				&& TextUtils.equals(target.getHost(), consult.getHost()) && target.getPort() == consult.getPort();
	}

	private String getWebViewTitle(WebView view) {
		String title = view.getTitle();
		// Null, empty, URL-like (containing "://") and over-50-character titles all become "". For
		// example, a 60-character title shows an empty header.
		if (TextUtils.isEmpty(title)) {
			title = "";
		} else {
			if (title.contains("://") || title.length() > 50) {
				title = "";
			}
		}
		return title;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == UPLOAD_FILE_REQUEST_CODE) {
			// Direct-upload path, taken only when no chooser callback is pending. A null Intent is
			// reported to the page's JS callback as USER_CANCELED; otherwise the picked Uri goes
			// to executeUpload.
			if (fileUploader != null && valueCallback == null && valueCallbackForLollipop == null) {
				if(data == null) {
					Log.w(TAG, "data is null");
					
					fileUploader.callJSCallback(String.valueOf(131073), "USER_CANCELED"); 
					return;
				}
				
				Uri uri = data.getData();
				
				fileUploader.executeUpload(uri);
			}
			
			// A null Intent answers with null. Each callback is answered once and then cleared, so
			// a later chooser request starts clean.
			if (valueCallback != null) {
				if (data == null) {
					valueCallback.onReceiveValue(null);
					valueCallback = null;
					Log.w(TAG, "data is null");
					return;
				}
				
				// A result code other than RESULT_OK also answers with null.
				Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
				valueCallback.onReceiveValue(result);
				valueCallback = null;
			}
			
			if (valueCallbackForLollipop != null) {
				if (data == null) {
					valueCallbackForLollipop.onReceiveValue(null);
					valueCallbackForLollipop = null;
					Log.w(TAG, "data is null");
					return;
				}
				
				Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
				// This callback takes an array, so one picked Uri becomes a one-element array and
				// no Uri becomes null.
				valueCallbackForLollipop.onReceiveValue(result == null ? null : new Uri[] { result });
				valueCallbackForLollipop = null;
			}
        }
	}
}
