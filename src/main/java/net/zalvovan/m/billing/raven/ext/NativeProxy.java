package net.zalvovan.m.billing.raven.ext;

import java.lang.reflect.Method;

import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.PurchaseStartData;

/**
 * Hands library events to a Unity game through UnityPlayer.UnitySendMessage (looked up at run
 * time, since only a Unity game has it). A game on plain Android gets them through IAP's listeners.
 */
public class NativeProxy {
	private static final String TAG = "NativeProxy";
	private static final String UNITY_OBJECT = "IAP";
	private static final String UNITY_START_PURCHASE = "OnStartPurchase";

	public static void onStartPurchaseDelegate(PurchaseStartData purchaseStartData) {
		try {
			Class<?> player = Class.forName("com.unity3d.player.UnityPlayer");
			Method send = player.getMethod("UnitySendMessage", String.class, String.class, String.class);
			send.invoke(null, UNITY_OBJECT, UNITY_START_PURCHASE, purchaseStartData.toJSONString());
		} catch (Exception e) {
			IAP.logIAP(TAG, "onStartPurchaseDelegate : " + e);
		}
	}
}
