/*
 * Static facade over one lazily created IAP instance. It routes billing requests to a
 * store-specific IIAP object and routes the store's answers back to the caller's listeners.
 * createIAP must run first to pick that store object through IAPFactory. The request methods save
 * the listener and context on the instance before calling the store, and the static onXxx
 * callbacks send logs through LogManager before forwarding to the saved listener. Only the most
 * recently registered listener of each kind is reached. SKU queries and anti-fraud go to
 * SkuManager and FraudProxy instead of the store object.
 */
package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.factory.IAPFactory;
import net.zalvovan.m.billing.raven.impl.google.googleplay.IabBroadcast;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionListener;
import net.zalvovan.m.billing.raven.listener.OnSkuCustomListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.listener.OnStartPurchaseListener;
import net.zalvovan.m.billing.raven.pay.proxy.FraudProxy;
import net.zalvovan.m.billing.raven.sku.SkuManager;
import net.zalvovan.m.billing.raven.sku.SkuManagerFactory;

public class IAP {
	public static final String TAG = "IAP Adap";

	private static final String VERSION = "4.1.5";
	/**
	 * Overwritten with the platform id of each purchase.
	 */
	private static String platformId = "";
	private static String zoneType = "real";
	/**
	 * Gates logIAP; createIAP sets it from its flag, and setZone can only switch it on.
	 */
	private static boolean isDebuggable = false;
	/**
	 * Every debug line is appended here, each followed by a newline.
	 */
	private static StringBuffer logString = new StringBuffer();

	/**
	 * Guards only the creation of theInstance inside get.
	 */
	static final Object lock = new Object();
	static IAP theInstance = null;

	private IIAP iap = null;
	private String type = null;
	private Context context = null;
	private OnPurchaseListener purchaseListener = null;
	private OnGetRemainTransactionsListener getRemainTransactionListener = null;
	private OnConsumeItemsListener consumeListener = null;
	private OnReplaceSubscriptionListener replaceSubscriptionListener = null;
    private OnStartPurchaseListener startPurchaseListener = null;

	/**
	 * Created lazily by the register and unregister methods, then reused.
	 */
	private IabBroadcast iabBroadcast = null;

	public static String getVersion() {
		return VERSION;
	}

	/**
	 * Does nothing unless debug is on; when on, it writes to logcat and also keeps the line in
	 * logString.
	 */
	public static void logIAP(String tag, String log) {
		if(isDebuggable) {
			Log.i(tag, log);

            logString.append("[" + tag + "] " + log);
            logString.append("\n");
		}
	}

	public static boolean getDebuggable() {
		return isDebuggable;
	}

	/**
	 * The comparison ignores case, so "DEV" also enables debug, and the zone is stored lowercased.
	 */
	public static void setZone(String zoneType) {
		if(null != zoneType) {
			if(zoneType.toLowerCase().equalsIgnoreCase("dev")) {
				isDebuggable = true;
			}
		}
		IAP.zoneType = zoneType.toLowerCase();
        if(Utility.isEmpty(IAP.zoneType))
            logIAP(TAG, "setZone::" + IAP.zoneType);
	}

	public static String getZone() {
		return zoneType;
	}

    public static void setUseNmsLog(boolean isUsed) {
        LogManager.setUsed(isUsed);
    }
    public static void setUseSkuAlert(boolean isUsed) {
        SkuManager.setUseAlert(isUsed);
    }
    public static String getPlatformId() {
        return platformId == null ? "" : platformId;
    }

	@Deprecated
	public static boolean createIAP(StoreType type, boolean bDebug)
	{
		if(type == null) return false;
		return createIAP(type.getType(), bDebug);
	}
	
	/**
	 * Each call overwrites the debug flag and replaces the store object. When the factory returns
	 * null, type is still recorded but false is returned, and getStoreType then reports null.
	 */
	public static boolean createIAP(String type, boolean bDebug) {
		isDebuggable = bDebug;

        if(isDebuggable && !Utility.isEmpty(type))
            logIAP(TAG, "createIAP::" + type);

		IAP inst = get(null);
		if(inst != null) {
			inst.type = type;
			inst.iap = IAPFactory.create(type);
			return inst.iap != null;
		}

		return false;
	}

	/**
	 * Reports the type only after a store object exists.
	 */
	public static String getStoreType()
	{
		IAP inst = get(null);
		if(inst != null && inst.iap != null) {
			return inst.type;
		}
		return null;
	}

	/**
	 * createIAP must have produced a store object first, because iap is called here without a
	 * check.
	 */
	public static void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {
		logIAP(TAG, "getRemainTransactions");
		
		IAP inst = get(context);
		inst.getRemainTransactionListener = listener;	
		inst.context = context;
		inst.iap.getRemainTransactions(context, listener);
	}

	/**
	 * Saves the listener so onPurchase can reach it, and records the platform id globally for
	 * getPlatformId.
	 */
	public static void purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) {
		IAP inst = get(activity);
		inst.purchaseListener = listener;
		inst.context = activity;
		platformId = purchaseData.getPlatformId();
		
		if(purchaseData != null) {
		    logIAP(TAG, "purchase::" + purchaseData.toJSONString());
		}

		LogManager.sendVersionLog(activity, "IAP", IAP.getVersion());
		// Sends two version logs before the purchase starts: the facade's own version, then the
		// store's type and SDK version.
		LogManager.sendVersionLog(activity, "IAP_" + inst.iap.getStoreType(), inst.iap.getIapSdkVersion());

		// The store receives the JSON form; toJSONString yields null unless the PurchaseData
		// parsed a resCode of 0.
		inst.iap.purchase(activity, purchaseData.toJSONString(), purchaseData.getTransactionId(), listener);
	}

	public static void consumeItems(Context context, ConsumeData consumeData, OnConsumeItemsListener listener) {
		IAP inst = get(context);
		inst.consumeListener = listener;
		inst.context = context;
		logIAP(TAG, "consumeItems");
		
		// Only the Purchase list from ConsumeData is forwarded; its per-entry result codes stay
		// behind.
		inst.iap.consumeItems(context, consumeData.getConsumeData(), listener);
	}

	public static void skuList(Context context, SkuData skuData, OnSkuListener listener) {
		IAP inst = get(context);
		inst.context = context;
		if(skuData != null) {
		    logIAP(TAG, "skuList::" + skuData.toJSONString());
		}
		// SKU queries skip the store object and use a fresh SkuManager for each call.
		SkuManagerFactory.newInstance(context).querySkuList(skuData.toJSONString(), listener);
	}

	public static void antiFraud(Activity activity, TransactionData transactionData, OnFraudListener listener) {
		IAP inst = get(activity);
		inst.context = activity;

		if(transactionData != null) {
		    logIAP(TAG, "antiFraud::" + transactionData.toJSONString());
		}
		FraudProxy.newInstance().launchFraudView(activity, transactionData, listener);
	}

	public static void replaceSubscription(Activity activity, String oldSubsItem, String newSubsItem, OnReplaceSubscriptionListener listener) {
		IAP inst = get(activity);
		inst.replaceSubscriptionListener = listener;
		inst.context = activity;

		if(Utility.isEmpty(oldSubsItem) && Utility.isEmpty(newSubsItem)) {
		    logIAP(TAG, "replaceSubscription::" + oldSubsItem + ", " + newSubsItem);
		}
		inst.iap.replaceSubscription(activity, oldSubsItem, newSubsItem, listener);
	}

	public static void skuListCustom(Context context, SkuData skuData, OnSkuCustomListener listener) {
		IAP inst = get(context);
		inst.context = context;
		if(skuData != null) {
		    logIAP(TAG, "skuListCustom::" + skuData.toJSONString());
		}
		SkuManagerFactory.newInstance(context).querySkuListCustom(skuData.toJSONString(), listener);
	}
	
	/**
	 * A null listener returns false and keeps any listener already set.
	 */
	public static boolean setStartPurchaseListener(OnStartPurchaseListener listener) {
		boolean bRet = false;
		IAP inst = get(null);
		if(null == listener) return bRet;
		inst.startPurchaseListener = listener;
		bRet = true;
		
		return bRet;		
	}

	public static boolean registerGooglePromoListener(Context context, OnIabBroadcastListener listener) {
		IAP inst = get(context);
        // Promo broadcasts are only supported for the Google Play store
        if( listener == null || inst == null || Utility.isEmpty(inst.type) ||
                !inst.type.equalsIgnoreCase(StoreType.GooglePlay.getType())) {
            return false;
        }
		// One IabBroadcast is created on first use and reused for later registrations.
		if(inst.iabBroadcast == null) {
			inst.iabBroadcast = new IabBroadcast();
		}
		return inst.iabBroadcast.registerGooglePromoListener(context, listener);
	}

	public static void unregisterGooglePromoListener(Context context) {
		IAP inst = get(context);
		// Creates the broadcast helper if needed, so unregistering always delegates even without
		// an earlier registration.
		if(inst.iabBroadcast == null) {
			inst.iabBroadcast = new IabBroadcast();
		}
		inst.iabBroadcast.unregisterGooglePromoListener(context);
	}

	/**
	 * Called by the store layer; the purchase is logged first, then forwarded only if a purchase
	 * listener was saved.
	 */
	public static void onPurchase(IAPResult result, Purchase purchase) {
		IAP inst = get(null);
		
		LogManager.sendPurchaseLog(inst.context, result, purchase);
		if(inst != null && inst.purchaseListener != null) {
			inst.purchaseListener.onPurchase(result, purchase);
		}
	}

	public static void onGetRemainTransactions(IAPResult result, List<Purchase> purchases) {
		IAP inst = get(null);
		
		LogManager.sendGetRemainLog(inst.context, result, purchases);
		if(inst != null && inst.getRemainTransactionListener != null) {
			inst.getRemainTransactionListener.onGetRemainTransactions(result, purchases);
		}
	}

	@SuppressWarnings("unchecked")
    public static void onConsumeItems(IAPResult result, Object object) {
		IAP inst = get(null);
		
		if(object != null) {
			List<Purchase> purchaselist = new ArrayList<Purchase>();
			if(object instanceof Purchase) {
				Purchase p = (Purchase)object;
				purchaselist.add(p);				
			}else if(object instanceof ArrayList) {
				try{
					ArrayList<Purchase> plist = (ArrayList<Purchase>)object;
					if(!plist.isEmpty()) {
						purchaselist.addAll(plist);
					}
				}catch (Exception e) {
	                logIAP("IAP", "Exception : " + e.toString());
	                logIAP("IAP", "Parse Error : " + object.toString());
				}				
			}
			
			LogManager.sendConsumeLog(inst.context, result, purchaselist);
		}
		if(inst != null && inst.consumeListener!= null) {
			// The listener receives only the result, not the consumed purchases.
			inst.consumeListener.onConsumeItems(result);
		}
	}

	public static void onReplaceSubscription(IAPResult result, Purchase purchase) {
		IAP inst = get(null);
		if(inst != null && inst.replaceSubscriptionListener != null) {
			inst.replaceSubscriptionListener.onReplaceSubscription(result, purchase);
		}
	}
	
	public static void onStartPurchase(PurchaseStartData purchaseStartData) {
		IAP inst = get(null);
		
		if(inst != null && inst.startPurchaseListener != null) {
			logIAP(TAG, "start purchase listener");
			inst.startPurchaseListener.onStartPurchaseListener(purchaseStartData);
		}
	}

	/**
	 * Creates the singleton under the lock. Every call with a non-null context also passes that
	 * context to Utility.initADID.
	 */
	private static IAP get(Context context) {
		synchronized (IAP.lock) {
			if (IAP.theInstance == null) {
				IAP.theInstance = new IAP();
			}
			if(context != null) {
				Utility.initADID(context);
			}
		}
		return IAP.theInstance;
	}
}
