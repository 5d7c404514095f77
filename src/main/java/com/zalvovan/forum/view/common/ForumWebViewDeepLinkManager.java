/*
 * Builds and launches deep-link URIs. startDeepLink fires an ACTION_VIEW intent for the given URI
 * from the application context. getRewardedUri builds a purchase-result URI under the scheme from
 * getScheme.
 */
package com.zalvovan.forum.view.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

public class ForumWebViewDeepLinkManager {
    private static final String TAG = ForumWebViewDeepLinkManager.class.getName();

    /**
     * The URI has the scheme from getScheme(), authority app.event.manager, path purchase and
     * query resultCode=0.
     */
    public static Uri getRewardedUri() {
        Uri.Builder builder = new Uri.Builder();

        builder.scheme(getScheme());
        builder.authority("app.event.manager");
        builder.path("purchase");
        builder.appendQueryParameter("resultCode", "0");

        Uri uri = builder.build();

        Log.i(TAG, uri.toString());

        return uri;
    }

    public static void startDeepLink(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the intent is started from the application context, not from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        ActivityManager manager = ActivityManager.getInstance();
        Context context = manager.getApplicationContext();

        // If no app handles the URI, the exception's stack trace is printed and the call returns
        // normally.
        try {
            context.startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getScheme() {
        // The scheme is "nm" followed by the configured game code, so code "ABC" gives "nmABC".
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }
}
