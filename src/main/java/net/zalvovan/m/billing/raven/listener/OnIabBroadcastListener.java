package net.zalvovan.m.billing.raven.listener;

/** Hears the store's purchases-updated broadcast (e.g. a promo code redeemed outside the game). */
public interface OnIabBroadcastListener {
	void receivedBroadcast();
}
