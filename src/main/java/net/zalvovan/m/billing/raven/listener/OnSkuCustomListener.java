package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/** Gets the store's own sku details, a JSON array as a string ("" on failure). */
public interface OnSkuCustomListener {
	void onSkuListCustom(IAPResult result, String skuDetails);
}
