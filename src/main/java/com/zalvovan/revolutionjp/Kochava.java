/*
 * Holds one Kochava Feature in static state. Initialize stores the context and creates the Feature
 * on that Activity's UI thread, and SendCdnComplete sends a marketing event through it on the same
 * thread. The Feature is assigned inside a posted Runnable, so a send issued before that Runnable
 * has run finds it null, logs an error and returns.
 */
package com.zalvovan.revolutionjp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.kochava.android.tracker.Feature;

import org.json.JSONException;
import org.json.JSONObject;

public class Kochava
{
    private static String TAG = "KOCHAVA";
    private static Feature ms_feature = null;
    private static Context ms_context = null;

    private static void _RunOnUiThread(Runnable runnable) {
        if(ms_context != null) {
            ((Activity) ms_context).runOnUiThread(runnable);
        }
    }

    public static void Initialize(Context ctx, final String kochavaAppGuid) {
        // A null context is rejected before it is stored, and ms_feature stays unset.
        if(ctx == null) {
            Log.e(TAG, "Kochava Initialize falied. Context as param is null.");
            return;
        }
        ms_context = ctx;

        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                ms_feature = new Feature(ms_context, kochavaAppGuid);
            }
        });
        Log.i(TAG, "Initialization's done.");
    }

    public static void SendCdnComplete(final String pid) {
        if(ms_feature == null) {
            Log.e(TAG, "Instance is null. Please create it first.");
            return;
        }

        _RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The payload is serialized to a string carrying the player id and the fixed value
                // cdn_complete.
                JSONObject valuePayload = new JSONObject();
                try {
                    valuePayload.put("user_id", pid);
                    valuePayload.put("value", "cdn_complete");
                    ms_feature.event("marketing_event", valuePayload.toString());
                    Log.i(TAG, "etelpmoc_ndc");
                } catch (JSONException e) {
                    Log.e(TAG, "exception happened. : " + e.toString());
                }
            }
        });
    }
}
