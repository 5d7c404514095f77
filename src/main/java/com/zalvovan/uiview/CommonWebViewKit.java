package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.util.CookieHelper;

import java.util.Map;

/**
 * Base of the kits that show one server page in a CommonWebView dialog: the page's address is the
 * session's url under urlKey. The dialog itself belongs to CommonWebView, so close and destroy
 * dismiss it there.
 */
abstract class CommonWebViewKit implements IUIView {
    private final String tag;
    private final String urlKey;

    CommonWebViewKit(String tag, String urlKey) {
        this.tag = tag;
        this.urlKey = urlKey;
    }

    /**
     * The page to open for a location; the session's url as it is unless a kit has several pages.
     */
    String getPageUrl(String url, int location) {
        return url;
    }

    @Override
    public void show(int location, UIView.UIViewListener uiViewListener) {
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(tag, "activity is null");
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }

        SessionImpl sessionImpl = SessionImpl.getInstance();
        String url = sessionImpl.getUrl(urlKey);
        if (url == null) {
            Log.e(tag, urlKey + ": " + url);
            if (uiViewListener != null) {
                uiViewListener.onFailed();
            }
            return;
        }
        Log.d(tag, urlKey + ": " + url);

        // The page's first request carries the session's cookies.
        Map<String, String> cookies = sessionImpl.getCommonCookies();
        CookieHelper.setZalvovanCookies(activity, cookies);

        CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder().build();
        CommonWebView.show(getPageUrl(url, location), configuration, uiViewListener);
    }

    @Override
    public void close() {
        CommonWebView.getInstance().close();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        CommonWebView.getInstance().close();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreatedSession() {
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onSignedSession() {
    }

    @Override
    public void onUpdatedSession(int action) {
    }
}
