package net.zalvovan.m.billing.raven;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionListener;

/**
 * One app store. A store answers through IAP's static on* callbacks; the listener it is handed is
 * the one IAP has already stored for that request.
 */
public interface IIAP {
	String getStoreType();

	String getIapSdkVersion();

	void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener);

	void purchase(Activity activity, String purchaseData, long transactionId, OnPurchaseListener listener);

	void consumeItems(Context context, List<Purchase> purchases, OnConsumeItemsListener listener);

	void replaceSubscription(Activity activity, String oldSubsItem, String newSubsItem, OnReplaceSubscriptionListener listener);
}
