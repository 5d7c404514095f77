/*
 * Opens the forum web view over the current activity, on either the game's official cafe page or a
 * given guild's page. Each entry point first asks ActivityManager for an activity, and if there is
 * none it reports onFailed straight to the caller. Otherwise it wraps the caller's listener in one
 * that logs each event and reposts it to the main looper. It then asks ForumGuild for the data
 * needed to build the page URL. On success it builds a web view configuration from
 * ConfigurationImpl's stroke color, dim and rotation settings plus fixed flags, and passes the
 * URL, the configuration and the wrapper to ForumWebView.show; a failed lookup goes through the
 * wrapper's onFailed.
 */
package com.zalvovan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.forum.Impl.ConfigurationImpl;
import com.zalvovan.forum.view.ForumWebView;
import com.zalvovan.forum.view.ForumWebViewConfiguration;

public class ForumUIView {
    private static final String TAG = "ForumUIView";

    /**
     * Shows WebView with forum.
     *
     * @param listener The result listener
     */
    public static void showForumWebView(final UIView.UIViewListener listener) {
        // The listener's string form is the only parameter logged, and the same text goes to both
        // the API-called log and the debug log.
        String description_parameters = "Parameters\nlistener : " + listener;
        Log.APICalled("void ForumUIView.showForumWebView()", description_parameters);
        Log.d(TAG, description_parameters);

        // Check activity
        Activity activity = ActivityManager.getInstance().getActivity();
        // Without an activity there is nothing to host the dialog, so the call ends here. The
        // caller's onFailed runs synchronously on the calling thread, unlike the wrapped callbacks
        // below, which are posted to the main thread.
        if (activity == null) {
            String description_error_description = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
            Log.e(TAG, description_error_description);
            Log.d(TAG, "ForumUIView.show_callback onFailed");
            String description_callback = "void ForumUIView.showForumWebView()";
            String description_onFailed = "Activity is null\nonFailed";
            Log.APICallback(description_callback, description_onFailed);

            // A null listener is allowed throughout this class. Every callback is guarded, so the
            // view can be opened with no listener.
            if (listener != null) {
                listener.onFailed();
            }
        } else {
            // This wrapper is handed to ForumWebView. Each callback logs the event and then
            // forwards it to the caller's listener. It is final so that the anonymous ForumGuild
            // callback below can capture it.
            final UIView.UIViewListener fragmentListener = new UIView.UIViewListener() {
                @Override
                public void onOpened() {
                    Log.d(TAG, "ForumUIView.show_callback onOpened");
                    String description_callback = "void ForumUIView.showForumWebView()";
                    String description_onOpened = "onOpened";
                    Log.APICallback(description_callback, description_onOpened);

                    // Posting to a Handler bound to the main looper delivers the caller's callback
                    // on the main thread, whatever thread fired the wrapper. Delivery is always
                    // asynchronous, after the wrapper method has returned.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onOpened();
                            }
                        }
                    });
                }

                @Override
                public void onClosed() {
                    Log.d(TAG, "ForumUIView.show_callback onClosed");
                    String description_callback = "void ForumUIView.showForumWebView()";
                    String description_onClosed = "onClosed";
                    Log.APICallback(description_callback, description_onClosed);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onClosed();
                            }
                        }
                    });

                }

                @Override
                public void onFailed() {
                    Log.d(TAG, "ForumUIView.show_callback onFailed");
                    String description_callback = "void ForumUIView.showForumWebView()";
                    String description_onFailed = "onFailed";
                    Log.APICallback(description_callback, description_onFailed);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFailed();
                            }
                        }
                    });
                }

                // Rewarded events are forwarded like the others: the wrapper only logs and
                // reposts, and adds no behavior of its own.
                @Override
                public void onRewarded() {
                    Log.d(TAG, "ForumUIView.show_callback onRewarded");
                    String description_callback = "void ForumUIView.showForumWebView()";
                    String description_onwRewarded = "onRewarded";
                    Log.APICallback(description_callback, description_onwRewarded);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onRewarded();
                            }
                        }
                    });
                }
            };

            // Get official cafe id
            ForumGuild.officialCafeId(new ForumGuild.OfficialCafeIdListener() {
                @Override
                public void onReceived(Result result, String cafeId) {
                    // Only a successful lookup opens the page. The cafe id is appended to the web
                    // view base URL as one path segment, so a cafe id of 12 gives the base URL
                    // followed by "/12".
                    if (result.isSuccess()){
                        // Each setting is read fresh at call time from the session-backed
                        // configuration, which falls back to defaults when the session gives
                        // nothing usable.
                        String strokeColor = ConfigurationImpl.getInstance().getForumStrokeColor();
                        boolean useDim = ConfigurationImpl.getInstance().getForumUseDim();
                        boolean useRotation = ConfigurationImpl.getInstance().getForumUseRotation();

                        // The progress bar is on, and the title bar, controller bar, "not show
                        // today" option and local data are off. Only the stroke color, rotation
                        // and dim come from configuration.
                        ForumWebViewConfiguration configuration = new ForumWebViewConfiguration.Builder()
                                .setUseProgressBar(true)
                                .setUseTitleBar(false)
                                .setUseNotShowToday(false)
                                .setStrokeColor(strokeColor)
                                .setUseControllerBar(false)
                                .setUseRotation(useRotation)
                                .setUseDim(useDim)
                                .setUseLocalData(false)
                                .build();

                        ForumWebView.show(ConfigurationImpl.getInstance().getForumWebViewURL() + "/" + cafeId, configuration, fragmentListener);
                    } else {
                        // A failed lookup goes through the wrapper rather than the raw listener,
                        // so it is logged and delivered on the main thread like the other
                        // outcomes.
                        fragmentListener.onFailed();
                    }
                }
            });
        }
    }

    /**
     * Shows WebView with given guildId.
     *
     * @param guildId The Guild ID
     * @param listener The result listener
     */
    public static void showForumWebView(final String guildId, final UIView.UIViewListener listener) {
        String description_parameters = "Parameters\nlistener : " + listener;
        Log.APICalled("void ForumUIView.showForumWebView()", description_parameters);
        Log.d(TAG, description_parameters);

        // Checks activity
        Activity activity = ActivityManager.getInstance().getActivity();
        // This is the same activity guard as in the cafe variant: with no activity, onFailed runs
        // immediately and synchronously.
        if (activity == null) {
            String description_error_description = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
            Log.e(TAG, description_error_description);
            Log.d(TAG, "ForumUIView.show_callback onFailed");
            String description_callback = "void ForumUIView.showForumWebView()";
            String description_onFailed = "Activity is null\nonFailed";
            Log.APICallback(description_callback, description_onFailed);

            if (listener != null) {
                listener.onFailed();
            }
        } else {
            // This wrapper matches the one in the cafe variant: each event is logged and then
            // posted to the main looper before it reaches the caller.
            final UIView.UIViewListener fragmentListener = new UIView.UIViewListener() {
                @Override
                public void onOpened() {
                    Log.d(TAG, "ForumUIView.show_callback onOpened");
                    String description_callback = "void ForumUIView.showForumWebView()";
                    String description_onOpened = "onOpened";
                    Log.APICallback(description_callback, description_onOpened);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onOpened();
                            }
                        }
                    });
                }

                @Override
                public void onClosed() {
                    Log.d(TAG, "ForumUIView.show_callback onClosed");
                    String description_callback = "void ForumUIView.showForumWebView()";
                    String description_onClosed = "onClosed";
                    Log.APICallback(description_callback, description_onClosed);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onClosed();
                            }
                        }
                    });

                }

                @Override
                public void onFailed() {
                    Log.d(TAG, "ForumUIView.show_callback onFailed");
                    String description_callback = "void ForumUIView.showForumWebView()";
                    String description_onFailed = "onFailed";
                    Log.APICallback(description_callback, description_onFailed);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFailed();
                            }
                        }
                    });
                }

                @Override
                public void onRewarded() {
                    Log.d(TAG, "ForumUIView.show_callback onRewarded");
                    String description_callback = "void ForumUIView.showForumWebView()";
                    String description_onwRewarded = "onRewarded";
                    Log.APICallback(description_callback, description_onwRewarded);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onRewarded();
                            }
                        }
                    });
                }
            };

            // Checks guild
            ForumGuild.checkGuildExistence(guildId, new ForumGuild.CheckGuildExistenceListener() {
                @Override
                public void onReceived(Result result, boolean isGuild) {
                    // Two conditions must hold to open the page: the existence check must succeed,
                    // and it must report that the guild exists. If either fails, the call ends in
                    // the wrapper's onFailed.
                    if (result.isSuccess()){
                        if (isGuild) {
                            String strokeColor = ConfigurationImpl.getInstance().getForumStrokeColor();
                            boolean useDim = ConfigurationImpl.getInstance().getForumUseDim();
                            boolean useRotation = ConfigurationImpl.getInstance().getForumUseRotation();

                            ForumWebViewConfiguration configuration = new ForumWebViewConfiguration.Builder()
                                    .setUseProgressBar(true)
                                    .setUseTitleBar(false)
                                    .setUseNotShowToday(false)
                                    .setStrokeColor(strokeColor)
                                    .setUseControllerBar(false)
                                    .setUseRotation(useRotation)
                                    .setUseDim(useDim)
                                    .setUseLocalData(false)
                                    .build();

                            // The guild page path joins the game code and the guild id with an
                            // underscore. Game code "abc" with guild id "42" gives the base URL
                            // followed by "/abc_42".
                            ForumWebView.show(ConfigurationImpl.getInstance().getForumWebViewURL() + "/" + Configuration.getGameCode() + "_" + guildId, configuration, fragmentListener);
                        } else {
                            // A successful check that finds no such guild is reported the same way
                            // as a failed check, so the caller cannot tell the two apart from the
                            // callback.
                            fragmentListener.onFailed();
                        }
                    } else {
                        fragmentListener.onFailed();
                    }
                }
            });
        }
    }
}
