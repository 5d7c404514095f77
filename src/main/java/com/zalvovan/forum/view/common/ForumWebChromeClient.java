/*
 * Connects WebView chrome events to the host activity's UI. JavaScript alert and confirm calls
 * become native dialogs. File-chooser requests from every WebView generation go to the same image
 * picker after their callback is handed to the dialog. Load progress drives the shared progress
 * bar, and fullscreen custom views are hosted in the layout's fullscreen frame. customView and
 * customViewCallback record the single fullscreen view now shown; they are set in onShowCustomView
 * and customView is cleared in onHideCustomView. setLayout must be called when the layout is
 * recreated so that progress updates reach the new bar.
 */
package com.zalvovan.forum.view.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zalvovan.Log;
import com.zalvovan.uiview.FileUploader;

public class ForumWebChromeClient extends WebChromeClient {
    private static final String TAG = ForumWebChromeClient.class.getName();

    private Activity activity;

    private ProgressBar progressBar;

    /**
     * Container that receives the fullscreen view; it is made visible while a custom view is shown
     * and set to GONE again afterwards.
     */
    private FrameLayout fullScreenView;
    /**
     * Non-null exactly while a fullscreen view is attached; it guards against showing a second
     * one.
     */
    private View customView;

    private CustomViewCallback customViewCallback;

    private FileUploader fileUploader;

    private ForumWebViewDialog dialog;

    public ForumWebChromeClient(Activity activity, ForumWebViewLayout layout, FileUploader fileUploader, ForumWebViewDialog dialog) {
        this.activity = activity;
        this.progressBar = layout.getProgressBar();
        this.fullScreenView = layout.getFullScreenView();
        this.fileUploader = fileUploader;
        this.dialog = dialog;
    }

    /**
     * Copies the old bar's visibility and enabled state onto the new layout's bar before swapping
     * the reference, so a load in progress keeps its bar shown. The old bar must still be
     * non-null. The fullscreen frame keeps pointing at the one from the constructor's layout.
     */
    public void setLayout(ForumWebViewLayout layout) {
        ProgressBar localProgressBar = layout.getProgressBar();
        localProgressBar.setVisibility(this.progressBar.getVisibility());
        localProgressBar.setEnabled(this.progressBar.isEnabled());

        this.progressBar = localProgressBar;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // With no live activity there is nothing to attach a dialog to, so the result is cancelled
        // at once. Returning true still tells the WebView that the alert was handled, and the
        // page's script resumes.
        if(this.activity == null) {
            Log.w(TAG, "onJsAlert. activity is null");
            result.cancel();
        }
        else if(this.activity.isFinishing() == true) {
            Log.w(TAG, "onJsAlert. activity is finishing");
            result.cancel();
        }
        else {
            // The page's JavaScript waits until result is confirmed or cancelled, so the OK button
            // and a back-press or outside-touch cancel each resolve it.
            new AlertDialog.Builder(this.activity).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    }).create().show();
        }

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // Same guards as onJsAlert; a cancelled result makes the page's confirm() return false.
        if(activity == null) {
            Log.w(TAG, "onJsConfirm. activity is null");
            result.cancel();
        }
        else if(this.activity.isFinishing() == true) {
            Log.w(TAG, "onJsConfirm. activity is finishing");
            result.cancel();
        }
        else {
            // OK makes the page's confirm() return true; the Cancel button and dismissing the
            // dialog both make it return false.
            new AlertDialog.Builder(this.activity).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    }).create().show();
        }

        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)  {
        // Returning true commits this client to delivering a result through filePathCallback. The
        // callback is parked on the dialog, which the picker's result has to reach.
        Log.v(TAG, "onShowFileChooser");
        dialog.setValueCallbackForLollipop(filePathCallback);
        fileUploader.openSelectImage();
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg)
    {
        Log.v(TAG, "openFileChooser For Android < 3.0");
        dialog.setValueCallback(uploadMsg);
        fileUploader.openSelectImage();
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
    {
        Log.v(TAG, "openFileChooser For For Android 3.0+");
        dialog.setValueCallback(uploadMsg);
        fileUploader.openSelectImage();
    }

    //For Android 4.1
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
    {
        Log.v(TAG, "openFileChooser For For Android 4.1+");
        dialog.setValueCallback(uploadMsg);
        fileUploader.openSelectImage();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress is only written while the bar is shown. ForumWebViewClient controls its
        // visibility and resets the value to 0 at each page start and finish.
        if(this.progressBar != null) {
            if(this.progressBar.getVisibility() == View.VISIBLE) {
                this.progressBar.setProgress(newProgress);
            }
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Log.d(TAG, "onShowCustomView");
        // A second fullscreen request while one is active is refused by telling the WebView at
        // once that the new view is hidden.
        if (this.customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        this.fullScreenView.setVisibility(View.VISIBLE);
        this.fullScreenView.addView(view);

        // Both fields are stored only after the view is attached, so onHideCustomView can rely on
        // the callback whenever customView is non-null.
        this.customView = view;
        this.customViewCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored; the view is shown exactly as in the two-argument
        // form.
        this.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        Log.d(TAG, "onHideCustomView");
        // With no attached view there is nothing to remove or report, so repeated hide calls do
        // nothing.
        if (this.customView == null)
            return;

        this.fullScreenView.setVisibility(View.GONE);

        this.fullScreenView.removeView(this.customView);

        // Lets the WebView take back its content after the view has been detached from the frame.
        this.customViewCallback.onCustomViewHidden();

        this.customView = null;
    }
}
