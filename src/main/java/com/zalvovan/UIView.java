package com.zalvovan;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IUIView;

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
     * Hands the location to the view kit the session registered for it, on the main thread. A
     * location no kit holds, or no session, answers onFailed.
     */
    public static void show(final int location, final UIViewListener listener) {
        Log.APICalled("void UIView.show()", "Parameters\nlocation : " + location + "\nlistener : " + listener);
        // A view shown right after the session was created opens once the gate has answered.
        SessionImpl.getInstance().runWhenCreated(new Runnable() {
            @Override
            public void run() {
                IUIView uiView = (ActivityManager.getInstance().getActivity() == null) ? null
                        : SessionImpl.getInstance().getUIView(location);
                if (uiView != null) {
                    uiView.show(location, listener);
                    return;
                }
                Log.w(TAG, "no view for location " + location);
                Log.APICallback("void UIView.show()", "onFailed");
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }
}
