package net.zalvovan.m.billing.raven.refer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.internal.SubsManager;

/**
 * The remaining purchases the game still has to provide. A subscription stays owned in the store
 * after it was provided, so one whose stored expiry (SubsManager) is still ahead is left out.
 */
public class RemainData {
	public static final String TAG = "RemainData";

	private List<Purchase> remain = new ArrayList<Purchase>();

	public RemainData(Context context, List<Purchase> purchases) {
		if (purchases == null) return;
		for (Purchase p : purchases) {
			if (p == null) continue;
			if ("subs".equals(p.getItemType())
					&& SubsManager.selectExpiryDatetime(context, p.getProductId()) > System.currentTimeMillis()) {
				IAP.logIAP(TAG, "subscription already provided : " + p.getProductId());
				continue;
			}
			remain.add(p);
		}
	}

	public List<Purchase> getRemainData() {
		return remain;
	}
}
