package com.zalvovan.uiview;

import android.app.Activity;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.util.CookieHelper;

import java.util.Map;

/**
 * Base of the kits that show one server page in a CommonWebView dialog: the page's address is the
 * session's url under urlKey. The dialog itself belongs to CommonWebView, so close dismisses it
 * there.
 */
abstract class CommonWebViewKit extends UIViewKit {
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

    /**
     * How the dialog looks; the defaults unless a kit needs more.
     */
    CommonWebViewConfiguration getConfiguration() {
        return new CommonWebViewConfiguration.Builder().build();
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

        CommonWebView.show(getPageUrl(url, location), getConfiguration(), uiViewListener);
    }

    @Override
    public void close() {
        CommonWebView.getInstance().close();
    }
}
