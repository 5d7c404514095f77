/*
 * Forwards any broadcast it receives to the listener given at construction, after logging the
 * intent's action, or null when the intent itself is null.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;
import net.zalvovan.m.billing.raven.refer.IAP;

/**
 * Passes the store's purchases-updated broadcast to its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "IabBroadcastReceiver";
	private final OnIabBroadcastListener listener;

	public IabBroadcastReceiver(OnIabBroadcastListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		IAP.logIAP(TAG, "onReceive : " + (intent != null ? intent.getAction() : null));
		// A null listener is allowed; the broadcast is then only logged.
		if (listener != null)
			listener.receivedBroadcast();
	}
}
