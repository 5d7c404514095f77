/*
 * Serves the billing library's requests for the Google Play store through InAppBillingService:
 * purchase, listing owned purchases, consuming them and replacing a subscription. Each request
 * runs synchronously on the caller's thread. Play's purchase JSON becomes PurchaseImpl objects in
 * toPurchase, priced from the SKU details, and Play response codes map to IAPResponse values. The
 * result is posted to the matching IAP.on* callback through a main-thread Handler. Subscriptions
 * are not consumed; their state lives in SubsManager, which is updated on consume and cleared for
 * the old item on replace.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.internal.SubsManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionListener;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google Play store: talks to the Play billing service and answers through IAP's static on*
 * callbacks on the main thread. The developer payload of a purchase carries the billing server's
 * transaction (transactionId, applicationId, platformId), so a remaining purchase can be matched
 * with its transaction.
 */
public class GooglePlayIAP implements IIAP {
	public static final String TAG = "GooglePlayIAP";
	/**
	 * Reported by getIapSdkVersion; separate from the library version that PurchaseImpl reports as
	 * sdkVer.
	 */
	private static final String SDK_VERSION = "3";
	public static final String INAPP = "inapp";
	public static final String SUBS = "subs";

	public String getStoreType() {
		return StoreType.GooglePlay.getType();
	}

	public String getIapSdkVersion() {
		return SDK_VERSION;
	}

	/** The billing server's product type code: "S" is a subscription, anything else an in-app item. */
	public static String itemType(String typeCode) {
		// Case-insensitive, so "s" and "S" both mean subscription; null, "" or any other code
		// means in-app.
		return "S".equalsIgnoreCase(typeCode) ? SUBS : INAPP;
	}

	/** The store's details of the app's products of a type, as JSON. */
	public static List<JSONObject> skuDetails(Context context, String type) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		// Returns every product of the type, so callers filter by productId themselves.
		Bundle b = InAppBillingService.getSkuDetails(context.getPackageName(), type);
		List<String> details = b.getStringArrayList(InAppBillingService.DETAILS_LIST);
		if (details != null) {
			// Each entry is a JSON string; one that fails to parse throws and aborts the whole
			// list.
			for (String d : details) list.add(new JSONObject(d));
		}
		return list;
	}

	@Override
	public void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {
		final List<Purchase> list = new ArrayList<Purchase>();
		IAPResult result = new IAPResult(IAPResponse.SUCCESS);
		try {
			list.addAll(owned(context, INAPP));
			list.addAll(owned(context, SUBS));
		} catch (Exception e) {
			// Cleared on error so the callback never gets in-app purchases without the
			// subscriptions: the listener receives either the full list or an empty one with the
			// error.
			list.clear();
			result = new IAPResult(IAPResponse.EXCEPTION_OCCURE.getResponse(), e.toString());
		}
		IAP.logIAP(TAG, "getRemainTransactions : " + list.size());
		final IAPResult r = result;
		// Posted rather than called directly, so the listener runs on the main thread even when
		// this method runs on a background thread.
		post(new Runnable() {
			@Override
			public void run() {
				IAP.onGetRemainTransactions(r, list);
			}
		});
	}

	@Override
	public void purchase(Activity activity, String purchaseData, long transactionId, OnPurchaseListener listener) {
		IAPResult result;
		Purchase purchase = null;
		try {
			// A null purchaseData becomes "", which JSONObject rejects with a JSONException, so it
			// ends as PARAMETER_INVALIDATE, like a missing productId.
			JSONObject data = new JSONObject(purchaseData == null ? "" : purchaseData);
			String productId = data.optString("productId");
			if (Utility.isEmpty(productId)) throw new JSONException("no productId");
			String type = itemType(data.optString("productTypeCd"));

			// The payload ties the Play purchase to the billing server's transaction; toPurchase
			// reads these three keys back when owned purchases are listed.
			JSONObject payload = new JSONObject();
			payload.put("transactionId", transactionId);
			payload.put("applicationId", data.optString("applicationId"));
			payload.put("platformId", data.optString("platformId"));

			Bundle b = InAppBillingService.buy(activity.getPackageName(), productId, type, payload.toString());
			int code = b.getInt(InAppBillingService.RESPONSE_CODE);
			if (code == InAppBillingService.RESULT_OK) {
				// Only RESULT_OK brings purchase data; any other code leaves purchase null for the
				// callback.
				purchase = toPurchase(activity, b.getString(InAppBillingService.INAPP_PURCHASE_DATA), type);
				result = new IAPResult(IAPResponse.SUCCESS);
			} else {
				result = storeResult(code);
			}
		} catch (JSONException e) {
			// Covers any JSONException in the block, including one from parsing Play's purchase or
			// SKU data, not only bad input.
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		} catch (Exception e) {
			result = new IAPResult(IAPResponse.EXCEPTION_OCCURE.getResponse(), e.toString());
		}
		IAP.logIAP(TAG, "purchase : " + result);
		final IAPResult r = result;
		final Purchase p = purchase;
		post(new Runnable() {
			@Override
			public void run() {
				IAP.onPurchase(r, p);
			}
		});
	}

	/**
	 * Each purchase is matched by transaction id with an owned one. An in-app item is consumed; a
	 * subscription is not, the game server's state for it (expiry, payment state) is kept instead.
	 */
	@Override
	public void consumeItems(Context context, List<Purchase> purchases, OnConsumeItemsListener listener) {
		// Starts as success; each failing purchase overwrites it, so the last failure wins while
		// the successes still collect in consumed.
		IAPResult result = new IAPResult(IAPResponse.SUCCESS);
		final ArrayList<Purchase> consumed = new ArrayList<Purchase>();
		try {
			List<Purchase> owned = owned(context, INAPP);
			// owned returns a new ArrayList, so the subscriptions can be appended to it.
			owned.addAll(owned(context, SUBS));
			for (Purchase p : purchases) {
				Purchase o = null;
				for (Purchase c : owned) {
					// A transaction id of 0 never matches, and a purchase without a readable
					// payload has id 0, so such purchases count as not owned.
					if (p.getTransactionId() != 0 && c.getTransactionId() == p.getTransactionId()) {
						o = c;
						break;
					}
				}
				if (o == null) {
					result = new IAPResult(IAPResponse.ITEM_NOT_OWNED);
				} else if (SUBS.equals(o.getItemType())) {
					// Expiry and payment state come from the caller's purchase p, since toPurchase
					// leaves o's at "" and -1.
					SubsManager.updateExpiryDatetime(context, o.getProductId(), p.getExpiryTimeMillis(), p.getPaymentState());
					consumed.add(o);
				} else {
					// Play's record o supplies the purchase token for consuming; the caller's p
					// serves only for matching.
					int code = InAppBillingService.consumePurchase(context.getPackageName(), o.getPurchaseToken());
					if (code == InAppBillingService.RESULT_OK)
						consumed.add(o);
					else
						result = storeResult(code);
				}
			}
		} catch (Exception e) {
			// Any exception stops the loop; purchases already handled stay in consumed and are
			// reported along with the error.
			result = new IAPResult(IAPResponse.EXCEPTION_OCCURE.getResponse(), e.toString());
		}
		IAP.logIAP(TAG, "consumeItems : " + result + ", consumed " + consumed.size());
		final IAPResult r = result;
		post(new Runnable() {
			@Override
			public void run() {
				IAP.onConsumeItems(r, consumed);
			}
		});
	}

	@Override
	public void replaceSubscription(Activity activity, String oldSubsItem, String newSubsItem, OnReplaceSubscriptionListener listener) {
		IAPResult result;
		Purchase purchase = null;
		// Missing ids are rejected before Play is called; the callback still runs, with a null
		// purchase.
		if (Utility.isEmpty(oldSubsItem) || Utility.isEmpty(newSubsItem)) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		} else {
			try {
				Bundle b = InAppBillingService.replaceSkus(activity.getPackageName(), oldSubsItem, newSubsItem, "");
				int code = b.getInt(InAppBillingService.RESPONSE_CODE);
				if (code == InAppBillingService.RESULT_OK) {
					purchase = toPurchase(activity, b.getString(InAppBillingService.INAPP_PURCHASE_DATA), SUBS);
					// The old item's local data is deleted only after Play succeeds, so a failed
					// replace keeps it.
					SubsManager.deleteSubsData(activity, oldSubsItem);
					result = new IAPResult(IAPResponse.SUCCESS);
				} else {
					result = storeResult(code);
				}
			} catch (Exception e) {
				result = new IAPResult(IAPResponse.EXCEPTION_OCCURE.getResponse(), e.toString());
			}
		}
		final IAPResult r = result;
		final Purchase p = purchase;
		post(new Runnable() {
			@Override
			public void run() {
				IAP.onReplaceSubscription(r, p);
			}
		});
	}

	/**
	 * Returns a new mutable list; a JSONException from any entry aborts the whole call.
	 */
	private List<Purchase> owned(Context context, String type) throws JSONException {
		List<Purchase> list = new ArrayList<Purchase>();
		Bundle b = InAppBillingService.getPurchases(context.getPackageName(), type);
		List<String> data = b.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
		if (data != null) {
			for (String d : data) list.add(toPurchase(context, d, type));
		}
		return list;
	}

	private Purchase toPurchase(Context context, String purchaseData, String type) throws JSONException {
		// Play's own data must parse. A bad or absent developerPayload only empties the
		// transaction fields: transactionId 0, applicationId and platformId "".
		JSONObject d = new JSONObject(purchaseData);
		JSONObject payload;
		try {
			payload = new JSONObject(d.optString("developerPayload"));
		} catch (JSONException e) {
			payload = new JSONObject();
		}
		String productId = d.optString("productId");
		PurchaseImpl p = new PurchaseImpl(getStoreType(), productId, payload.optLong("transactionId"),
				d.optString("orderId"), payload.optString("platformId"));
		p.setApplicationId(payload.optString("applicationId"));
		p.setItemType(type);
		p.setPurchaseToken(d.optString("purchaseToken"));
		p.setAdid(Utility.getADID());
		// SKU details are fetched for each purchase converted. If several entries share the
		// productId, the last one sets the price. If none matches, amount stays 0 and currency "".
		for (JSONObject sku : skuDetails(context, type)) {
			if (productId.equals(sku.optString("productId"))) {
				p.setAmountMicrosOnMarket(sku.optLong("price_amount_micros"));
				p.setCurrencyCodeOnMarket(sku.optString("price_currency_code"));
			}
		}
		return p;
	}

	private static IAPResult storeResult(int code) {
		// A Play code equal to an IAPResponse's code maps to that response; any other keeps the
		// raw code with text, e.g. an unmatched 42 gives "store error 42".
		for (IAPResponse r : IAPResponse.values()) {
			if (r.getResponse() == code) return new IAPResult(r);
		}
		return new IAPResult(code, "store error " + code);
	}

	private static void post(Runnable r) {
		// The Handler is bound to the main looper, so the Runnable runs on the main thread after
		// the work already queued there.
		new Handler(Looper.getMainLooper()).post(r);
	}
}
