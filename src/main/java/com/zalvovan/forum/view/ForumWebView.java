/*
 * Shows forum pages in a full-screen dialog over the current activity, through a single shared
 * instance, and forwards host lifecycle events to that dialog while it is showing. The static show
 * methods check the activity and URL and skip pages hidden for today. On the UI thread they then
 * set the common cookies and orientation, create the dialog, store it in the singleton and report
 * onOpened; onClosed follows on dismissal. Deep links carrying a forum URL in their url query
 * parameter are opened the same way. On session creation, one log is sent per new plug-in version.
 */
package com.zalvovan.forum.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.forum.Impl.SessionImpl;
import com.zalvovan.forum.view.common.ForumWebViewDataManager;
import com.zalvovan.forum.view.common.ForumWebViewDeepLinkManager;
import com.zalvovan.forum.view.common.ForumWebViewDialog;
import com.zalvovan.forum.view.common.ForumWebViewLog;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.util.CookieHelper;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ForumWebView implements IUIView, IDeepLink {
    private static final String TAG = ForumWebView.class.getName();
    public static int FORUM_WEBVIEW;
    private static final String VERSION = "1.0.0.4100";
    /**
     * Holds the dialog from the latest show. It is replaced on every show and kept after
     * dismissal, which is why each forwarding method also checks isShowing.
     */
    private ForumWebViewDialog forumWebViewDialog;

    @Override
    public void setLocation(int location, int category) {
        FORUM_WEBVIEW = location;
    }

    @Override
    public void show(int category, @Nullable UIView.UIViewListener listener) {
        // This plug-in cannot open anything from a category alone, so this call always fails and
        // logs the URL-based API to use instead.
        Log.w(TAG, "Cannot know url to load");
        Log.w(TAG, "Use this API: show(String url, UIViewListener listener)");
        if (listener != null) {
            listener.onFailed();
        }
    }

    @Override
    public void close() {
        // Dismissing runs the dismiss listener set in show, so closing also restores the
        // orientation and reports onClosed. onDestroy does the same.
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.onResume();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (forumWebViewDialog != null && forumWebViewDialog.isShowing()) {
            forumWebViewDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDeepLink(Uri uri) {
        String functionName = "onDeepLink";

        if (uri == null) {
            Log.w(TAG, functionName + ": uri is null");
            return;
        }

        // The page to open travels in the deep link's url query parameter. A missing parameter, an
        // empty value or a URL outside the configured forum origin ends the call with only a
        // warning.
        String queryParamUrl = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(queryParamUrl)) {
            Log.w(TAG, functionName + ": query param url is null or empty");
            return;
        }

        if (!isForumUrl(queryParamUrl)) {
            Log.w(TAG, functionName + ": query param url is not a forum url");
            return;
        }

        // This listener only logs, except for onRewarded, which gets the rewarded URI from
        // ForumWebViewDeepLinkManager and starts it as a new deep link.
        show(queryParamUrl, new UIView.UIViewListener() {
            @Override
            public void onOpened() {
                Log.d(TAG, "ForumView Opened");
            }

            @Override
            public void onClosed() {
                Log.d(TAG, "ForumView Closed");
            }

            @Override
            public void onFailed() {
                Log.d(TAG, "ForumView Failed");
            }

            @Override
            public void onRewarded() {
                Log.d(TAG, "ForumView Rewarded");
                Uri uri = ForumWebViewDeepLinkManager.getRewardedUri();
                ForumWebViewDeepLinkManager.startDeepLink(uri);
            }
        });
    }

    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // isNewVersion also stores the current version, so the new-version log is sent once per
        // version change rather than on every session.
        if (isNewVersion(context)) {
            String kitName = "Forum";
            String kitVersion = VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            ForumWebViewLog.sendNewVersion(kitName, kitVersion, gameCode);
        }
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onSignedSession() {
    }

    @Override
    public void onUpdatedSession(int updateType) {
    }

    public static void show(String url, UIView.UIViewListener listener) {
        ForumWebViewConfiguration configuration = new ForumWebViewConfiguration.Builder().build();
        ForumWebView.show(url, configuration, listener);
    }

    public static void show(final String url, final ForumWebViewConfiguration configuration, final UIView.UIViewListener listener) {
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "url is null or empty");
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        // Checks today state
        String today = ForumWebViewDataManager.loadTransactions(activity.getApplicationContext(), url);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date systemDate = new Date();
        String currentTime = formatter.format(systemDate);
        if (today.equals(currentTime)) {
            Log.i(TAG, "Not Show Today");

            if (listener != null) {
                listener.onClosed();
            }
            return;
        }

        // Cookie setup, orientation changes and dialog creation all run on the UI thread, so the
        // listener callbacks below run there too.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

                // Either exception from the cookie check stops the call before any cookie,
                // orientation or dialog change, and reports onFailed.
                try {
                    SessionImpl.getInstance().checkCookie();
                } catch (InvalidParameterException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFailed();
                    }
                    return;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFailed();
                    }
                    return;
                }

                Map<String, String> commonCookies = com.zalvovan.core.SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, commonCookies);

                // The activity's requested orientation is saved before the switch to sensor
                // rotation, so the dismiss listener can restore it. When rotation is not enabled,
                // the orientation is left as it is.
                final int screenOrientation = activity.getRequestedOrientation();
                if (configuration.isUseRotation()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }

                ForumWebView forumWebView = ForumWebView.getInstance();
                // Storing the dialog on the singleton is what lets close and the lifecycle methods
                // reach it later.
                forumWebView.forumWebViewDialog = new ForumWebViewDialog(activity, theme, url, configuration, listener);
                forumWebView.forumWebViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (configuration.isUseRotation()) {
                            activity.setRequestedOrientation(screenOrientation);
                        }

                        if (listener != null) {
                            listener.onClosed();
                        }
                    }
                });

                // onOpened fires right after show returns, so it comes before the onClosed sent
                // from the dismiss listener.
                forumWebView.forumWebViewDialog.show();

                if (listener != null) {
                    listener.onOpened();
                }
            }
        });
    }

    public static boolean isForumUrl(String url) {
        if (url.indexOf('\\') >= 0) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri forum = Uri.parse(com.zalvovan.forum.Impl.ConfigurationImpl.getInstance().getForumWebViewURL());
        String host = target.getHost();
        String scheme = target.getScheme();
        // Host and scheme are compared without regard to case, and ports must match exactly.
        // Uri.getPort gives -1 when no port is written, so a URL with an explicit port fails
        // against a configured URL without one. A URL with no host or scheme, such as a relative
        // one, also fails.
        return host != null && host.equalsIgnoreCase(forum.getHost())
                && scheme != null && scheme.equalsIgnoreCase(forum.getScheme())
                && target.getPort() == forum.getPort();
    }

    boolean isNewVersion(Context context) {
        boolean ret = false;
        String oldKitVersion = ForumWebViewDataManager.getVersion(context);
        String currentVersion = VERSION;

        // Any stored version that differs from VERSION counts as new. The current version is saved
        // at once, so the next call returns false.
        if (!oldKitVersion.equals(currentVersion)) {
            ret = true;
            ForumWebViewDataManager.setVersion(context, currentVersion);
        }

        return ret;
    }

    private static class ForumWebViewHolder {
        static final ForumWebView instance = new ForumWebView();
    }

    private ForumWebView() {
        android.util.Log.i(TAG, "[Plug-in Version] Forum : " + VERSION);
    }

    public static ForumWebView getInstance() {
        return ForumWebViewHolder.instance;
    }
}
