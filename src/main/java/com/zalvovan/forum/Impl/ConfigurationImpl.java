/*
 * Resolves forum settings from strings the session supplies by key through SessionImpl.getUrl, and
 * falls back to fixed defaults whenever a value is empty or unusable. One lazily created instance
 * is shared by all callers.
 */
package com.zalvovan.forum.Impl;

import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.URLUtil;

public class ConfigurationImpl {
    public static final String TAG = ConfigurationImpl.class.getCanonicalName();

    private static final String DEFAULT_FORUM_SERVER_URL = "https://api.forum.example";
    private static final String DEFAULT_FORUM_WEBVIEW_URL = "https://www.forum.example";
    private static final String DEFAULT_FORUM_STROKE_COLOR = "#006dcd";
    private static final boolean DEFAULT_FORUM_USE_DIM = true;
    private static final boolean DEFAULT_FORUM_USE_ROTATION = false;

    /**
     * The holder class is initialized only when getInstance first reads it, and JVM class
     * initialization creates the instance exactly once, even across threads.
     */
    private static class ConfiguraionImplHolder {
        static final ConfigurationImpl instance = new ConfigurationImpl();
    }

    public static ConfigurationImpl getInstance() {
        return ConfiguraionImplHolder.instance;
    }

    public String getForumServerURL() {
        String url = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumServerUrl");
        // A null or empty value falls back to the default server URL, and so does a value that
        // URLUtil rejects as a URL.
        if (TextUtils.isEmpty(url)) {
            url = DEFAULT_FORUM_SERVER_URL;
        } else {
            if (!URLUtil.isValidUrl(url)) {
                url = DEFAULT_FORUM_SERVER_URL;
            }
        }

        return url;
    }

    public String getForumWebViewURL() {
        String url = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumWebViewUrl");
        if (TextUtils.isEmpty(url)) {
            url = DEFAULT_FORUM_WEBVIEW_URL;
        } else {
            if (!URLUtil.isValidUrl(url)) {
                url = DEFAULT_FORUM_WEBVIEW_URL;
            }
        }

        return url;
    }

    public String getForumStrokeColor() {
        String strokeColor = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumStrokeColor");
        if (TextUtils.isEmpty(strokeColor)) {
            strokeColor = DEFAULT_FORUM_STROKE_COLOR;
        } else {
            try {
                // Parsing only validates the color; when it parses, the original string is
                // returned unchanged. NumberFormatException is itself an IllegalArgumentException,
                // so both catches lead to the default color.
                Color.parseColor(strokeColor);
            }catch (NumberFormatException e) {
                e.printStackTrace();
                strokeColor = DEFAULT_FORUM_STROKE_COLOR;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                strokeColor = DEFAULT_FORUM_STROKE_COLOR;
            }
        }

        return strokeColor;
    }

    public boolean getForumUseDim() {
        String useDim = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumUseDim");
        // Boolean.parseBoolean is true only for "true" in any letter case, so a non-empty value
        // such as "yes" gives false rather than the default.
        return TextUtils.isEmpty(useDim) ? DEFAULT_FORUM_USE_DIM : Boolean.parseBoolean(useDim);
    }

    public boolean getForumUseRotation() {
        String useRotation = com.zalvovan.core.SessionImpl.getInstance().getUrl("forumRotation");
        return TextUtils.isEmpty(useRotation) ? DEFAULT_FORUM_USE_ROTATION : Boolean.parseBoolean(useRotation);
    }
}
