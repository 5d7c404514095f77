/*
 * Holds one store purchase as a mutable value object: GooglePlayIAP fills it through the
 * constructor and setters, and toJSONString serialises it. Every string field starts as "" and
 * paymentState as -1, so a field is never null unless a caller passes null. The SDK version is not
 * stored; it is read from IAP on each call.
 */
package net.zalvovan.m.billing.raven.impl;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAP;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseImpl implements Purchase {
	private String storeType = "";
	private String productId = "";
	private long transactionId = 0;
	private String transactionIdOnMarket = "";
	private String platformId = "";
	private String itemType = "";
	private long amountMicrosOnMarket = 0;
	private String currencyCodeOnMarket = "";
	private String applicationId = "";
	private String adid = "";
	private String purchaseToken = "";
	private String expiryTimeMillis = "";
	/**
	 * Stays -1 until setPaymentState is called; consumeItems passes the caller's value on to
	 * SubsManager.
	 */
	private int paymentState = -1;

	/**
	 * Leaves every field at its default, for callers that fill the object through setters.
	 */
	public PurchaseImpl() {
	}

	public PurchaseImpl(String storeType, String productId, long transactionId, String transactionIdOnMarket, String platformId) {
		this.storeType = storeType;
		this.productId = productId;
		this.transactionId = transactionId;
		this.transactionIdOnMarket = transactionIdOnMarket;
		this.platformId = platformId;
	}

	public String getStoreType() { return storeType; }
	public String getProductId() { return productId; }
	public long getTransactionId() { return transactionId; }
	public String getTransactionIdOnMarket() { return transactionIdOnMarket; }
	public String getPlatformId() { return platformId; }
	public String getItemType() { return itemType; }
	public long getAmountMicrosOnMarket() { return amountMicrosOnMarket; }
	public String getCurrencyCodeOnMarket() { return currencyCodeOnMarket; }
	public String getApplicationId() { return applicationId; }
	public String getAdid() { return adid; }
	/**
	 * Not a field: every purchase reports the version of the library that is running now.
	 */
	public String getSdkVersion() { return IAP.getVersion(); }
	public String getPurchaseToken() { return purchaseToken; }
	public String getExpiryTimeMillis() { return expiryTimeMillis; }
	public int getPaymentState() { return paymentState; }

	public void setTransactionId(long transactionId) { this.transactionId = transactionId; }
	public void setExpiryTimeMillis(String expiryTimeMillis) { this.expiryTimeMillis = expiryTimeMillis; }
	public void setPaymentState(int paymentState) { this.paymentState = paymentState; }
	public void setItemType(String itemType) { this.itemType = itemType; }
	public void setAmountMicrosOnMarket(long amountMicros) { this.amountMicrosOnMarket = amountMicros; }
	public void setCurrencyCodeOnMarket(String currencyCode) { this.currencyCodeOnMarket = currencyCode; }
	public void setApplicationId(String applicationId) { this.applicationId = applicationId; }
	public void setAdid(String adid) { this.adid = adid; }
	public void setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; }

	public String toJSONString() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("storeType", storeType);
			// Three keys differ from the getter names: amountMicros, currencyCode and sdkVer.
			// Anyone reading this JSON must use these keys.
			jo.put("transactionId", transactionId);
			jo.put("transactionIdOnMarket", transactionIdOnMarket);
			jo.put("productId", productId);
			jo.put("itemType", itemType);
			jo.put("amountMicros", amountMicrosOnMarket);
			jo.put("currencyCode", currencyCodeOnMarket);
			jo.put("applicationId", applicationId);
			jo.put("platformId", platformId);
			jo.put("adid", adid);
			jo.put("sdkVer", IAP.getVersion());
			jo.put("purchaseToken", purchaseToken);
			jo.put("expiryTimeMillis", expiryTimeMillis);
			jo.put("paymentState", paymentState);
		} catch (JSONException e) {
			// If a put throws, the fields put before it are still returned.
			e.printStackTrace();
		}
		return jo.toString();
	}
}
