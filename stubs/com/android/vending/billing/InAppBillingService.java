// Stand-in for the Google Play billing service (the Play Store app's in-app billing, API 3) that the
// billing library's Google Play store talks to. State in memory. It answers unpaid: a purchase ends as
// not paid (USER_CANCELED) and nothing is owned. Nothing in the program makes it pay; only a test may,
// by setting `paid` (and may list the app's products with addProduct).
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

	/** Whether the player pays at the store's purchase screen. Test code only. */
	public static volatile boolean paid = false;

	/** The app's products as the store lists them: productId -> sku details JSON. */
	private static final Map<String, JSONObject> products = new LinkedHashMap<>();
	/** Owned purchases: purchase data JSON, with the item type kept beside it. */
	private static final List<JSONObject> owned = new ArrayList<>();
	private static final List<String> ownedTypes = new ArrayList<>();
	private static int orders = 0;

	/** Test code only: lists a product of the app ("inapp" or "subs"). */
	public static synchronized void addProduct(String productId, String type, String price, long priceAmountMicros, String currencyCode) {
		try {
			JSONObject d = new JSONObject();
			d.put("productId", productId);
			d.put("type", type);
			d.put("price", price);
			d.put("price_amount_micros", priceAmountMicros);
			d.put("price_currency_code", currencyCode);
			d.put("title", productId);
			products.put(productId, d);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Test code only: unpaid again, no products, nothing owned. */
	public static synchronized void reset() {
		paid = false;
		products.clear();
		owned.clear();
		ownedTypes.clear();
	}

	/** The listed products of a type (the real service needs their ids; here all are listed). */
	public static synchronized Bundle getSkuDetails(String packageName, String type) {
		ArrayList<String> list = new ArrayList<>();
		for (JSONObject d : products.values()) {
			if (type.equals(d.optString("type"))) list.add(d.toString());
		}
		Bundle b = new Bundle();
		b.putInt(RESPONSE_CODE, RESULT_OK);
		b.putStringArrayList(DETAILS_LIST, list);
		return b;
	}

	public static synchronized Bundle getPurchases(String packageName, String type) {
		ArrayList<String> list = new ArrayList<>();
		for (int i = 0; i < owned.size(); i++) {
			if (ownedTypes.get(i).equals(type) && packageName.equals(owned.get(i).optString("packageName")))
				list.add(owned.get(i).toString());
		}
		Bundle b = new Bundle();
		b.putInt(RESPONSE_CODE, RESULT_OK);
		b.putStringArrayList(INAPP_PURCHASE_DATA_LIST, list);
		return b;
	}

	/** The end of the store's purchase screen for sku: the purchase data when paid. */
	public static synchronized Bundle buy(String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		if (!paid) {
			b.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
		} else if (find(packageName, "productId", sku) >= 0) {
			b.putInt(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
		} else {
			b.putInt(RESPONSE_CODE, RESULT_OK);
			b.putString(INAPP_PURCHASE_DATA, own(packageName, sku, type, developerPayload).toString());
		}
		return b;
	}

	public static synchronized int consumePurchase(String packageName, String purchaseToken) {
		int i = find(packageName, "purchaseToken", purchaseToken);
		if (i < 0) return RESULT_ITEM_NOT_OWNED;
		owned.remove(i);
		ownedTypes.remove(i);
		return RESULT_OK;
	}

	/** The end of the store's screen replacing subscription oldSku with newSku. */
	public static synchronized Bundle replaceSkus(String packageName, String oldSku, String newSku, String developerPayload) {
		Bundle b = new Bundle();
		int old = find(packageName, "productId", oldSku);
		if (!paid) {
			b.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
		} else if (old < 0) {
			b.putInt(RESPONSE_CODE, RESULT_ITEM_NOT_OWNED);
		} else {
			owned.remove(old);
			ownedTypes.remove(old);
			b.putInt(RESPONSE_CODE, RESULT_OK);
			b.putString(INAPP_PURCHASE_DATA, own(packageName, newSku, "subs", developerPayload).toString());
		}
		return b;
	}

	/** The index of the app's owned purchase whose field key has this value, or -1. */
	private static int find(String packageName, String key, String value) {
		for (int i = 0; i < owned.size(); i++) {
			if (owned.get(i).optString(key).equals(value) && packageName.equals(owned.get(i).optString("packageName")))
				return i;
		}
		return -1;
	}

	private static JSONObject own(String packageName, String sku, String type, String developerPayload) {
		JSONObject p = new JSONObject();
		try {
			p.put("orderId", "GPA." + (++orders));
			p.put("packageName", packageName);
			p.put("productId", sku);
			p.put("purchaseTime", System.currentTimeMillis());
			p.put("purchaseState", 0);
			p.put("developerPayload", developerPayload == null ? "" : developerPayload);
			p.put("purchaseToken", UUID.randomUUID().toString());
			if ("subs".equals(type)) p.put("autoRenewing", true);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		owned.add(p);
		ownedTypes.add(type);
		return p;
	}
}
