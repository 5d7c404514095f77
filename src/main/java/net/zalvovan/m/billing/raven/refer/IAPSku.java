package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item as the store lists it: its id and the price as the store shows it.
 */
public class IAPSku {
	private final String itemId;
	private final String itemType;
	private final String dispAmount;
	private final long amountMicros;
	private final String currencyCode;
	private final String title;

	/** From the store's sku details JSON (productId, type, price, price_amount_micros, price_currency_code, title). */
	public IAPSku(JSONObject details) {
		itemId = details.optString("productId");
		itemType = details.optString("type");
		dispAmount = details.optString("price");
		amountMicros = details.optLong("price_amount_micros");
		currencyCode = details.optString("price_currency_code");
		title = details.optString("title");
	}

	public String getItemId() { return itemId; }
	public String getDispAmount() { return dispAmount; }

	public JSONObject getJSONObject() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("itemId", itemId);
			jo.put("itemType", itemType);
			jo.put("dispAmount", dispAmount);
			jo.put("amountMicros", amountMicros);
			jo.put("currencyCode", currencyCode);
			jo.put("title", title);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}
}
