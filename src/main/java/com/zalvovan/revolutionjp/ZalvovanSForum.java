/*
 * Connects the forum SDK to static native callbacks. Init stores the Activity, each public entry
 * point posts its SDK call to that Activity's UI thread, and results return through the native On*
 * methods. Init must run first, because until then _RunOnUiThread drops every request and no
 * callback fires. ShowForumWebView only logs its listener events, while ShowForumGuildWebView
 * forwards each of the four events to native code. IsNews and OfficialCafeId call their native
 * callback once per SDK reply and turn failures into default values.
 */
package com.zalvovan.revolutionjp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zalvovan.ForumCommunityType;
import com.zalvovan.ForumGuild;
import com.zalvovan.ForumUIView;
import com.zalvovan.Result;
import com.zalvovan.UIView;

public class ZalvovanSForum {
    private static String TAG = "NEO-NETMARBLES-FORUM";

    private static Activity ms_context = null;

    /**
     * A null ms_context means Init has not run; the request is then lost and no native callback
     * fires.
     */
    private static void _RunOnUiThread(Runnable runnable) {
        if (ms_context != null) {
            ms_context.runOnUiThread(runnable);
        }
    }

    /**
     * Maps the caller's int to the SDK enum: 1 selects GUILD, and every other value, such as 0 or
     * 2, selects OFFICIAL.
     */
    private static ForumCommunityType _GetNativeCommunityType(int type) {
        return type == 1 ? ForumCommunityType.GUILD : ForumCommunityType.OFFICIAL;
    }

    /**
     * The context must be an Activity; otherwise the cast throws ClassCastException and ms_context
     * is left unchanged.
     */
    public static void Init(Context context) {
        ms_context = (Activity) context;
    }

    /**
     * characterKey is ignored; IsNews receives the character id as its own argument instead.
     */
    public static void SetForumCharacterID(String characterKey) {

        // do nothing
    }

    public static void ShowForumWebView() {
        Log.e(TAG, "Forum.ShowForumWebView ");
        _RunOnUiThread(new Runnable() {
            public void run() {
                // This listener only logs, so native code learns nothing about the opening,
                // closing, failure or reward of this view.
                ForumUIView.showForumWebView(new UIView.UIViewListener() {
                    @Override
                    public void onOpened() {
                        Log.e(TAG, "showForumWebView onOpened");
                    }

                    @Override
                    public void onClosed() {
                        Log.e(TAG, "showForumWebView onClosed");
                    }

                    @Override
                    public void onFailed() {
                        Log.e(TAG, "showForumWebView onFailed");
                    }

                    @Override
                    public void onRewarded() {
                        Log.e(TAG, "showForumWebView onRewarded");
                    }
                });
            }
        });
    }

    public static void ShowForumGuildWebView(final String guildid) {
        Log.e(TAG, "Forum.ShowForumGuildWebView : " + guildid);
        _RunOnUiThread(new Runnable() {
            public void run() {
                // Each of the four listener events is passed on to its matching native method
                // after logging.
                ForumUIView.showForumWebView(guildid,new UIView.UIViewListener() {
                    @Override
                    public void onOpened() {
                        Log.e(TAG, "showForumWebView onOpened");
                        OnShowZalvovanSForumWebViewOpened();
                    }

                    @Override
                    public void onClosed() {
                        Log.e(TAG, "showForumWebView onClosed");
                        OnShowZalvovanSForumWebViewClosed();
                    }

                    @Override
                    public void onFailed() {
                        Log.e(TAG, "showForumWebView onFailed");
                        OnShowZalvovanSForumWebViewFailed();
                    }

                    @Override
                    public void onRewarded() {
                        Log.e(TAG, "showForumWebView onRewarded");
                        OnShowZalvovanSForumWebViewRewarded();
                    }
                });
            }
        });
    }

    public static void IsNews(final int communityType, final String characterId) {
        Log.e(TAG, "Forum.IsNews : " + communityType);
        _RunOnUiThread(new Runnable() {
            public void run() {
                ForumGuild.isNews(_GetNativeCommunityType(communityType),characterId ,new ForumGuild.IsNewsListener() {
                    @Override
                    public void onReceived(Result result, int count, boolean isNews) {
                        Log.e(TAG, result + " : ForumGuild IsNews " + isNews + "count = "+ count);
                        if(result.isSuccess()) {
                            OnIsNewsReceived(isNews,count);
                        } else {
                            OnIsNewsReceived(false,0);
                        }
                    }
                });
            }
        });
    }

    public static void OfficialCafeId() {
        Log.e(TAG, "Forum.OfficialCafeId ");
        _RunOnUiThread(new Runnable() {
            public void run() {
                ForumGuild.officialCafeId(new ForumGuild.OfficialCafeIdListener() {
                                               @Override
                                               public void onReceived(Result result, String cafeId) {
                                                   Log.e(TAG, result + " : ForumGuild OfficialCafeId " + cafeId);
                                                   if(result.isSuccess()) {
                                                       OnOfficialCafeId(true,cafeId);
                                                   } else {
                                                       OnOfficialCafeId(false,"");
                                                   }
                                               }
                                           }
                );
            }
        });
    }

    // Implemented in native code
    public static native void OnIsNewsReceived(boolean isNews, int count);
    /**
     * The second argument carries the cafe id from OfficialCafeId.
     */
    public static native void OnOfficialCafeId(boolean isSuccess, String cafeId);
    /**
     * These four are called from the listener in ShowForumGuildWebView, one for each event type.
     */
    public static native void OnShowZalvovanSForumWebViewOpened();
    public static native void OnShowZalvovanSForumWebViewClosed();
    public static native void OnShowZalvovanSForumWebViewFailed();
    public static native void OnShowZalvovanSForumWebViewRewarded();
}
