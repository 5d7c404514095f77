/*
 * Keeps at most one broadcast receiver registered for the purchases-updated action, wrapping the
 * caller's listener in an IabBroadcastReceiver. The listener, the receiver and the registering
 * context are held as shared state. Registering again first unregisters the previous receiver from
 * the previously stored context, then registers a fresh one. Unregistering clears all three
 * fields, so a later registration takes the plain branch.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.content.Context;
import android.content.IntentFilter;

import net.zalvovan.m.billing.raven.internal.IabBroadcastReceiver;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;
import net.zalvovan.m.billing.raven.refer.IAP;

public class IabBroadcast {
    public static final String TAG = "IabBroadcast";

    private static final String BROADCAST_MESSAGE = "com.android.vending.billing.PURCHASES_UPDATED";
    private OnIabBroadcastListener mGooglePromoListener;
    private IabBroadcastReceiver mGooglePromoReceiver;
    private Context mContext;

    // 이전 리시버가 등록되어 있으면 unregist > regist 진행
    public boolean registerGooglePromoListener(Context context, OnIabBroadcastListener onIabBroadcastListener) {
        try {
            // 이전 리스너가 있다면 언레지
            if( mGooglePromoListener != null && mContext != null) {
                // This uses the old stored context before it is replaced below, so the previous
                // receiver stops getting updates. If this call throws, the new listener is not
                // registered and false is returned.
                mContext.unregisterReceiver(mGooglePromoReceiver);
                IAP.logIAP(TAG, "unregist older receiver");

                mGooglePromoListener = onIabBroadcastListener;
                mGooglePromoReceiver = new IabBroadcastReceiver(mGooglePromoListener);
                mContext = context;

                IntentFilter promoFilter = new IntentFilter(BROADCAST_MESSAGE);
                mContext.registerReceiver(mGooglePromoReceiver, promoFilter);
                IAP.logIAP(TAG, "regist new receiver");
            } else {
                // 이전 리스너가 없다면 그냥 regist
                mGooglePromoListener = onIabBroadcastListener;
                mGooglePromoReceiver = new IabBroadcastReceiver(mGooglePromoListener);
                mContext = context;

                IntentFilter promoFilter = new IntentFilter(BROADCAST_MESSAGE);
                mContext.registerReceiver(mGooglePromoReceiver, promoFilter);
                IAP.logIAP(TAG, "regist new receiver");
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void unregisterGooglePromoListener(Context context) {
        if( mGooglePromoReceiver != null && context != null) {
            IAP.logIAP(TAG, "unregist old receiver");

            // This unregisters through the passed context rather than the stored one, so callers
            // should pass the context used at registration. An exception here propagates and
            // leaves the fields set.
            context.unregisterReceiver(mGooglePromoReceiver);
            mGooglePromoReceiver = null;
            mGooglePromoListener = null;
            mContext = null;
        }
    }

}
