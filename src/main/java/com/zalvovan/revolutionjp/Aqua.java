/*
 * The long is an opaque handle: RunOnUiThread requires an Activity, posts a Runnable on its UI
 * thread, and that Runnable hands the same handle back to OnRun.
 */
package com.zalvovan.revolutionjp;

import android.app.Activity;
import android.content.Context;

// Runs a native callback on the UI thread
public class Aqua
{
    public static void RunOnUiThread(Context ctx, long runnable)
    {
        ((Activity)ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Aqua.OnRun(runnable);
            }
        });
    }

    public static native void OnRun(long runnable);
}
