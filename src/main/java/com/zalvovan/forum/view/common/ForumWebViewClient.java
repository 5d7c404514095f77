package com.zalvovan.forum.view.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.view.ForumWebView;
import com.zalvovan.forum.view.ForumWebViewConfiguration;
import com.zalvovan.util.DialogUtility;

public class ForumWebViewClient extends WebViewClient {
    private static final String TAG = ForumWebViewClient.class.getName();

    public static final String FORUM_SCHEME = "forum";
    public static final String CLICK_HOST = "click";
    public static final String DEEPLINK_PATH = "/deeplink";

    public static final String RUN_URL = "run://";
    /**
     * Matched with contains() anywhere in the URL and case-sensitively, so both spellings are
     * listed.
     */
    private static final String REWARD_STRING_1 = "http://receiverewardok";
    private static final String REWARD_STRING_2 = "http://receiveRewardOk";

    /**
     * Its 7 characters are skipped to reach the redirect target that follows it.
     */
    private static final String ACTION_STRING = "action=";

    /**
     * Titles longer than this are blanked; see getWebViewTitle.
     */
    private static final int TITLE_MAX_LENGTH = 50;

    /**
     * Set by onReceivedError, then read and reset by setErrorView during the following
     * onPageFinished.
     */
    private boolean isError = false;

    private Activity activity;
    private ForumWebViewConfiguration configuration;

    private LinearLayout controllerLayout;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ProgressBar progressBar;

    private TextView titleTextView;

    private FrameLayout webViewFrame;
    private View errorView;
    private UIView.UIViewListener uiViewListener;

    public ForumWebViewClient(Activity activity, ForumWebViewLayout layout, ForumWebViewConfiguration configuration, UIView.UIViewListener listener) {
        this.activity = activity;
        this.configuration = configuration;

        this.controllerLayout = layout.getControllerLayout();
        this.backButton = layout.getBackPressedButton();
        this.forwardButton = layout.getForwardButton();
        this.refreshButton = layout.getRefreshButton();
        this.stopButton = layout.getStopButton();

        this.progressBar = layout.getProgressBar();

        this.titleTextView = layout.getTitleTextView();

        this.webViewFrame = layout.getWebViewFrameLayout();
        this.errorView = layout.getErrorView();
        this.uiViewListener = listener;
    }

    /**
     * Called when the layout is rebuilt. Each new view first takes the old view's visibility and
     * enabled state, and the title also takes its text; then it replaces the stored reference, so
     * controller-bar and error state survive the swap. Unlike the setters below, this needs every
     * old view reference to be non-null.
     */
    public void setLayout(ForumWebViewLayout layout) {
        LinearLayout localControllerLayout = layout.getControllerLayout();
        localControllerLayout.setVisibility(this.controllerLayout.getVisibility());
        localControllerLayout.setEnabled(this.controllerLayout.isEnabled());
        this.controllerLayout = localControllerLayout;

        ImageButton localBackButton = layout.getBackPressedButton();
        localBackButton.setVisibility(this.backButton.getVisibility());
        localBackButton.setEnabled(this.backButton.isEnabled());
        this.backButton = localBackButton;

        ImageButton localForwardButton = layout.getForwardButton();
        localForwardButton.setVisibility(this.forwardButton.getVisibility());
        localForwardButton.setEnabled(this.forwardButton.isEnabled());
        this.forwardButton = localForwardButton;

        ImageButton localRefreshButton = layout.getRefreshButton();
        localRefreshButton.setVisibility(this.refreshButton.getVisibility());
        localRefreshButton.setEnabled(this.refreshButton.isEnabled());
        this.refreshButton = localRefreshButton;

        ImageButton localStopButton = layout.getStopButton();
        localStopButton.setVisibility(this.stopButton.getVisibility());
        localStopButton.setEnabled(this.stopButton.isEnabled());
        this.stopButton = localStopButton;

        ProgressBar localProgressBar = layout.getProgressBar();
        localProgressBar.setVisibility(this.progressBar.getVisibility());
        localProgressBar.setEnabled(this.progressBar.isEnabled());
        this.progressBar = localProgressBar;

        TextView localTitleTextView = layout.getTitleTextView();
        localTitleTextView.setVisibility(this.titleTextView.getVisibility());
        localTitleTextView.setEnabled(this.titleTextView.isEnabled());
        localTitleTextView.setText(titleTextView.getText());
        this.titleTextView = localTitleTextView;

        FrameLayout localWebViewFrame = layout.getWebViewFrameLayout();
        localWebViewFrame.setVisibility(this.webViewFrame.getVisibility());
        localWebViewFrame.setEnabled(this.webViewFrame.isEnabled());
        this.webViewFrame = localWebViewFrame;

        View localErrorView = layout.getErrorView();
        localErrorView.setVisibility(this.errorView.getVisibility());
        localErrorView.setEnabled(this.errorView.isEnabled());

        this.errorView = localErrorView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.v(TAG, "onPageStarted : " + url);

        // The bar restarts at 0 and is shown; the chrome client then fills it while it stays
        // visible.
        setProgressBar(View.VISIBLE);
        setBackForward(view);
        setStop();

        // Below Honeycomb, reward URLs are also handled here as the page starts, on top of the
        // same check in shouldOverrideUrlLoading.
        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                && (url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2))) {
            Log.d(TAG, "uiViewListener. onRewarded");
            if(uiViewListener != null) {
                Log.d(TAG, "uiViewListener. onRewarded");
                uiViewListener.onRewarded();
            }

            int index = url.indexOf("action=");
            if (index > -1) {
                String result = url.substring(index + ACTION_STRING.length());
                Log.d("shouldOverrideUrlLoading - substring", result);
                view.loadUrl(result);
                return;
            }
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // true means this method handled the URL and the WebView must not load it; only the
        // fall-through at the end defers to the default.
        boolean isOverRide = true;
        Log.v(TAG, "shouldOverrideUrlLoading : " + url);
        if(url.startsWith(FORUM_SCHEME)) {
            Uri deepLinkUri = Uri.parse(url);

            String host = deepLinkUri.getHost();
            if (host.equals(CLICK_HOST)) {
                String path = deepLinkUri.getPath();
                if (path.equals(DEEPLINK_PATH)) {
                    String deeplinkUrl = deepLinkUri.getQueryParameter("url");
                    if (!TextUtils.isEmpty(deeplinkUrl)) {
                        deepLinkUri = Uri.parse(deeplinkUrl);
                        ForumWebViewDeepLinkManager.startDeepLink(deepLinkUri);
                    }
                    else {
                        Log.e(TAG, "click event: deeplink url is null");
                    }
                }
            }

            return isOverRide;
        }
        else if(url.startsWith(RUN_URL)) {
            Log.d(TAG, "RUN WINDOW");

            String gameCode = url.substring(RUN_URL.length());
            String gameInfoUrl = SessionImpl.getInstance().getUrl("gameInfoUrl");
            DialogUtility.showRunorInstallGame(activity, gameInfoUrl, gameCode, 0, null);

            return isOverRide;
        }
        else if(url.contains(REWARD_STRING_1) || url.contains(REWARD_STRING_2)) {
            Log.d(TAG, "showViewListener. onRewarded");
            if(uiViewListener != null) uiViewListener.onRewarded();

            int index = url.indexOf("action=");
            if (index > -1) {
                String result = url.substring(index + ACTION_STRING.length());
                Log.d("shouldOverrideUrlLoading - substring", result);
                view.loadUrl(result);
                return isOverRide;
            }
        }
        else if(!ForumWebView.isForumUrl(url)) {
            // Other sites open outside, away from the page's uploader interface.
            try {
                // Opened through an ACTION_VIEW intent. When no app can take it, the URL is logged
                // and still reported as handled, so nothing loads in the WebView.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no activity for " + url);
            }
            return isOverRide;
        }
        // Forum URLs and reward URLs without an action reach here. The default WebViewClient
        // returns false, which lets the WebView load the page itself.
        isOverRide = super.shouldOverrideUrlLoading(view, url);

        return isOverRide;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.v(TAG, "onPageFinished : " + url);

        // setErrorView consumes isError here, so an error recorded during this load switches the
        // screen to the error view once the load finishes.
        setTitle(view);
        setProgressBar(View.GONE);
        setErrorView(view);
        setBackForward(view);
        setRefresh();

        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.w(TAG, "onReceivedError : " + failingUrl);
        Log.w(TAG, "errorCode : " + errorCode);
        Log.w(TAG, "error description : " + description);
        // Only raises the flag; the views are switched later, in onPageFinished, which the WebView
        // calls after the error.
        this.isError = true;
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Progress is reset to 0 on both show and hide, so the next load never starts from the
     * previous page's value.
     */
    private void setProgressBar(int visibility) {
        if(this.configuration.isUseProgressBar() == true && this.progressBar != null) {
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(visibility);
        }
    }

    /**
     * Enabled state follows the WebView's history: on the first page canGoBack() is false, so back
     * is disabled. The buttons stay visible either way.
     */
    private void setBackForward(WebView webView) {
        if(this.configuration.isUseControllerBar() == true && this.controllerLayout != null) {
            if(this.configuration.getControllerBarConfiguration().isUseBack() == true && this.backButton != null) {
                if(webView.canGoBack()) {
                    this.backButton.setEnabled(true);
                }
                else {
                    this.backButton.setEnabled(false);
                }
            }
            if(this.configuration.getControllerBarConfiguration().isUseForward() == true && this.forwardButton != null) {
                if(webView.canGoForward()) {
                    this.forwardButton.setEnabled(true);
                }
                else {
                    this.forwardButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Refresh and stop share one slot. After a load, refresh is shown and stop hidden; setStop
     * does the reverse at load start. Both buttons must be present for either to change.
     */
    private void setRefresh() {
        if(this.configuration.isUseControllerBar() == true && this.controllerLayout != null) {
            if(this.configuration.getControllerBarConfiguration().isUseRefresh() == true && this.refreshButton != null && this.stopButton != null) {
                this.refreshButton.setVisibility(View.VISIBLE);
                this.stopButton.setVisibility(View.GONE);
            }
        }
    }

    private void setStop() {
        if(this.configuration.isUseControllerBar() == true && this.controllerLayout != null) {
            if(this.configuration.getControllerBarConfiguration().isUseRefresh() == true && this.refreshButton != null && this.stopButton != null) {
                this.stopButton.setVisibility(View.VISIBLE);
                this.refreshButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * These checks return before touching any view, which also leaves isError set for the next
     * finished page.
     */
    private void setErrorView(WebView webView) {
        if(webView == null) {
            Log.w(TAG, "webView is null");
            return;
        }
        if(this.errorView == null) {
            Log.w(TAG, "errorView is null");
            return;
        }

        if(this.titleTextView == null) {
            Log.w(TAG, "titleTextView is null");
            return;
        }
        // On error, the frame, page and title are hidden behind errorView and loading stops. The
        // flag is reset, so the next successful page shows normally.
        if(this.isError == true) {
            this.webViewFrame.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            this.titleTextView.setVisibility(View.GONE);
            this.errorView.setVisibility(View.VISIBLE);
            webView.stopLoading();

            this.isError = false;
        } else {
            this.webViewFrame.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            this.titleTextView.setVisibility(View.VISIBLE);
            this.errorView.setVisibility(View.GONE);
        }
    }

    private void setTitle(WebView webView) {
        if(webView == null) {
            Log.w(TAG, "webView is null");
            return;
        }

        if(this.titleTextView == null) {
            Log.w(TAG, "titleTextView is null");
            return;
        }

        String title = getWebViewTitle(webView);

        this.titleTextView.setText(title);
    }

    private String getWebViewTitle(WebView webView) {
        String result = webView.getTitle();

        if(TextUtils.isEmpty(result) == true) {
            result = "";
        }
        else if(result.contains("://") == true) {
            result = "";
        }
        else if(TITLE_MAX_LENGTH < result.length()) {
            result = "";
        }

        return result;
    }
}
