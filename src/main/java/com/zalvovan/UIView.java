package com.zalvovan;

import android.os.Handler;
import android.os.Looper;

/**
 * Shows the SDK view registered for a location (terms of service, notice, promotion, coupon,
 * customer support, ...) and reports its events through a UIViewListener.
 */
public class UIView {
    private static final String TAG = "UIView";

    public interface UIViewListener {
        void onOpened();

        void onClosed();

        void onFailed();

        void onRewarded();
    }

    /**
     * Routing a location to its view kit comes with the views issue. Until then no kit is found
     * for any location and the listener gets onFailed on the main thread.
     */
    public static void show(final int location, final UIViewListener listener) {
        Log.APICalled("void UIView.show()", "Parameters\nlocation : " + location + "\nlistener : " + listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "no view for location " + location);
                Log.APICallback("void UIView.show()", "onFailed");
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }
}
