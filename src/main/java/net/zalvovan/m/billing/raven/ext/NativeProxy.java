package net.zalvovan.m.billing.raven.ext;

import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.PurchaseStartData;

/**
 * Library events for a game that does not take them through IAP's listeners. This game's bridge
 * does (Utility.isAndroidNative), so the event goes to the start-purchase listener all the same.
 */
public class NativeProxy {
	public static void onStartPurchaseDelegate(PurchaseStartData purchaseStartData) {
		IAP.onStartPurchase(purchaseStartData);
	}
}
