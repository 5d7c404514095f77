/*
 * Shows a forum page in a WebView hosted inside a dialog over the given activity. onCreate builds
 * the views, copies session cookies into the WebView cookie store, and then loads the URL unless
 * the configuration says local data is used. One ForumWebViewLayout is shared by the WebView
 * client and chrome client; after a configuration change the content is inflated again and both
 * clients are pointed at a new layout. The hosting activity must forward onActivityResult here so
 * file-chooser callbacks set by the chrome client get their results. dismiss destroys the WebView,
 * so the dialog is not meant to be shown again afterwards.
 */
package com.zalvovan.forum.view.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.forum.Impl.ConfigurationImpl;
import com.zalvovan.forum.Impl.SessionImpl;
import com.zalvovan.forum.view.ForumWebViewConfiguration;
import com.zalvovan.uiview.FileUploader;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

/**
 * webview가 들어가는 Dialog
 */
public class ForumWebViewDialog extends ZalvovanDialog {

    private static final String TAG = ForumWebViewDialog.class.getName();

    /**
     * Matched in onActivityResult so that only results of file choosers started with this code
     * (passed to FileUploader) are handled here.
     */
    private static final int FORUM_REQUEST_CODE = 70417;
    private String url;
    private WebView webView;
    private Activity activity;
    /**
     * Pending file-chooser callbacks, set from outside through the setters; each is called once
     * and then cleared so a result is never delivered twice.
     */
    private ValueCallback<Uri> valueCallback;
    private ValueCallback<Uri[]> valueCallbackForLollipop;
    private FileUploader fileUploader;
    private UIView.UIViewListener uiViewListener;
    private ForumWebViewConfiguration configuration;
    private FrameLayout fullScreenView;
    private ForumWebViewLayout webViewLayout;
    private ForumWebViewClient webViewClient;
    private ForumWebChromeClient webChromeClient;
    /**
     * Decor flags of the activity captured before the dialog changes anything, restored on focus
     * when immersive mode is NONE.
     */
    private int systemUiVisibility;

    public ForumWebViewDialog(Activity activity, int theme, String url, ForumWebViewConfiguration configuration, UIView.UIViewListener uiViewListener) {
        super(activity, theme);

        this.activity = activity;
        this.url = url;
        this.configuration = configuration;
        this.uiViewListener = uiViewListener;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        }

        String activityString = String.valueOf(activity);
        String listenerString = String.valueOf(uiViewListener);

        Log.d(TAG, "ForumWebViewDialog params\nurl : " + url + "\nactivity : " + activityString + "\nshowViewListener : " + listenerString);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

        if (webView != null) {
            if (!configuration.isUseLocalData()) {
                setCookie();
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        changeViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Flags are applied on each focus gain, because the system can reset them while the dialog
        // is not focused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && hasFocus) {
            ForumWebViewConfiguration.ImmersiveMode useImmersiveSticky = configuration.getUseImmersiveSticky();
            if (useImmersiveSticky == ForumWebViewConfiguration.ImmersiveMode.NONE) {
                // Reapplies the activity's original flags so the dialog matches the screen behind
                // it.
                getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
            }
            else if (useImmersiveSticky == ForumWebViewConfiguration.ImmersiveMode.USE) {
                //stable layout
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                //nav-bar
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                //statusbar
                                View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    private void initViews() {
        // The WebView is created after this flag is set, so the window it draws into is hardware
        // accelerated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Dim and plain modes differ only in which layout resource fills the dialog; changeViews
        // repeats the same choice.
        if (configuration.isUseDim()) {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_forum_webview_dimmed"));
        }
        else {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_forum_webview"));
        }

        String cookie = CookieManager.getInstance().getCookie(url);
        // Logs only whether a cookie is present, not its value.
        Log.d(TAG, "cookie exists : " + !TextUtils.isEmpty(cookie));

        webView = new WebView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Multiple windows and script-opened windows are enabled so pop-ups reach the chrome
        // client instead of being dropped.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Fixes text zoom at 100 percent so page text does not scale with the system font
            // size.
            webView.getSettings().setTextZoom(100);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        fullScreenView = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fullScreenView.setLayoutParams(layoutParams);
        fullScreenView.setBackgroundColor(Color.BLACK);
        // Hidden until the chrome client shows custom full-screen content; onBackPressed checks
        // its visibility to decide what Back does.
        fullScreenView.setVisibility(View.GONE);

        fileUploader = new FileUploader(activity, webView, FORUM_REQUEST_CODE);
        // Exposes the uploader to page scripts under the name ZalvovanS, so the page can start
        // file selection through it.
        webView.addJavascriptInterface(fileUploader, "ZalvovanS");


        // The layout receives both the WebView and the full-screen container, and the two clients
        // are handed the same layout instance.
        webViewLayout = new ForumWebViewLayout(activity, this, webView, fullScreenView, configuration);
        webViewClient = new ForumWebViewClient(activity, webViewLayout, configuration, uiViewListener);
        webChromeClient = new ForumWebChromeClient(activity, webViewLayout, fileUploader, this);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * Configuration 변경시 변경된 레이아웃 다시 호출
     */
    private void changeViews() {
        if (configuration.isUseDim()) {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_forum_webview_dimmed"));
        }
        else {
            setContentView(Utils.getLayoutId(activity.getApplicationContext(), "nm_forum_webview"));
        }

        // setContentView above replaced the content, so a new layout is built around the existing
        // WebView and both clients are moved to it; the page state is kept because the WebView is
        // reused.
        webViewLayout = new ForumWebViewLayout(activity, this, webView, fullScreenView, configuration);
        webViewClient.setLayout(webViewLayout);
        webViewClient.setLayout(webViewLayout);
        webChromeClient.setLayout(webViewLayout);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full-screen content, then walks WebView history, and only closes the
        // dialog when neither applies.
        if (fullScreenView != null && fullScreenView.getVisibility() == View.VISIBLE) {
            webChromeClient.onHideCustomView();
        }
        else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri result;

        if (requestCode == FORUM_REQUEST_CODE) {
            // With no pending WebView callback, the result came from a selection started by
            // FileUploader itself, so the chosen Uri is uploaded directly.
            if (this.fileUploader != null && this.valueCallback == null && this.valueCallbackForLollipop == null) {
                if (data == null) {
                    Log.w(TAG, "data is null");

                    return;
                }

                Uri uri = data.getData();
                this.fileUploader.executeUpload(uri);
            }

            // A null Intent is delivered as a null value and stops further handling; otherwise the
            // Uri is passed on only when resultCode is RESULT_OK, so a cancelled picker yields
            // null.
            if (this.valueCallback != null) {
                if (data == null) {
                    this.valueCallback.onReceiveValue(null);
                    this.valueCallback = null;

                    Log.w(TAG, "data is null");
                    return;
                }

                if (data != null && resultCode == Activity.RESULT_OK) {
                    result = data.getData();
                }
                else {
                    result = null;
                }

                this.valueCallback.onReceiveValue(result);
                this.valueCallback = null;
            }

            if (this.valueCallbackForLollipop != null) {
                if (data == null) {
                    this.valueCallbackForLollipop.onReceiveValue(null);
                    this.valueCallbackForLollipop = null;

                    Log.w(TAG, "data is null");
                    return;
                }

                if (data != null && resultCode == Activity.RESULT_OK) {
                    result = data.getData();
                }
                else {
                    result = null;
                }

                // The array callback expects Uri[]: a picked Uri becomes a one-element array, and
                // no result stays null rather than an empty array.
                Uri[] uriArray = result == null ? null : new Uri[]{result};
                this.valueCallbackForLollipop.onReceiveValue(uriArray);
                this.valueCallbackForLollipop = null;
            }
        }
    }

    @Override
    public void dismiss() {
        // After the WebView is destroyed the fields are nulled, which is why onCreate and
        // onBackPressed check them for null.
        super.dismiss();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        fullScreenView = null;
    }

    public void setValueCallback(ValueCallback<Uri> valueCallback) {
        this.valueCallback = valueCallback;
    }

    public void setValueCallbackForLollipop(ValueCallback<Uri[]> valueCallbackForLollipop) {
        this.valueCallbackForLollipop = valueCallbackForLollipop;
    }

    public String getUrl() {
        return url;
    }

    /**
     * WebView 세션 설정
     */
    private void setCookie() {
        // Each session cookie entry is written separately against the configured forum URL, which
        // may differ from the dialog's url field.
        CookieManager cookieManager = CookieManager.getInstance();
        Map<String, String> cookieValue = SessionImpl.getInstance().getCookie();
        Set<String> keyset = cookieValue.keySet();
        for (String key : keyset) {
            String value = cookieValue.get(key);
            if (TextUtils.isEmpty(value))
                value = new String();
            try {
                // Values are URL-encoded so separators cannot break the cookie string; for key a
                // and value x y the cookie becomes a=x+y; path=/;.
                value = URLEncoder.encode(value, "UTF-8");
                String cookie = String.format("%s=%s; path=/;", key, value);

                // Any failure is caught per entry, so one bad cookie does not stop the rest from
                // being set.
                cookieManager.setCookie(ConfigurationImpl.getInstance().getForumWebViewURL(), cookie);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
