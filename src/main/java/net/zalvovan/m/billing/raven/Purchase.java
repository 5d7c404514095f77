package net.zalvovan.m.billing.raven;

/**
 * A store purchase as the billing library reports it.
 */
public interface Purchase {
	String getStoreType();

	long getTransactionId();

	String getTransactionIdOnMarket();

	String getProductId();

	/** "inapp" or "subs". */
	String getItemType();

	long getAmountMicrosOnMarket();

	String getCurrencyCodeOnMarket();

	String getApplicationId();

	String getAdid();

	String getPlatformId();

	String getSdkVersion();

	String getPurchaseToken();

	String getExpiryTimeMillis();

	int getPaymentState();

	String toJSONString();
}
