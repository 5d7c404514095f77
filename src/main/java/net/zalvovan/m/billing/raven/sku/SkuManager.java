/*
 * Runs a sku query on the calling thread, filling an IAPSku list and, for the custom variant, a
 * copy of the store's raw JSON objects. It then posts the sku log, the optional alert and the
 * listener call to the main looper. query checks storeType and gameCode, accepts only the
 * GooglePlay store, and takes the items for the item type that GooglePlayIAP derives from
 * kindType. useAlert is static, so changing it affects every manager.
 */
package net.zalvovan.m.billing.raven.sku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.google.googleplay.GooglePlayIAP;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnSkuCustomListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the items the store sells for a SkuData request (its store type and kind type). Listeners
 * are answered on the main thread. With the alert on, a failed or empty list is also shown to the
 * player when the context is an activity.
 */
public class SkuManager {
	private static final String TAG = "SkuManager";
	/**
	 * Shared by all instances and off by default.
	 */
	private static boolean useAlert = false;

	private final Context context;

	/**
	 * Package-private; managers are made through SkuManagerFactory.
	 */
	SkuManager(Context context) {
		this.context = context;
	}

	public static void setUseAlert(boolean isUsed) {
		useAlert = isUsed;
	}

	public void querySkuList(String skuData, final OnSkuListener listener) {
		final List<IAPSku> list = new ArrayList<IAPSku>();
		// The whole query finishes before anything is posted; only the log, the alert and the
		// listener move to the main thread.
		final IAPResult result = query(skuData, list, null);
		// Posted to the main looper because the AlertDialog in alert must be built on the UI
		// thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				LogManager.sendSkuLog(context, "skulist", result, list);
				alert(result, list.size());
				if (listener != null) listener.onSkuList(result, list);
			}
		});
	}

	public void querySkuListCustom(String skuData, final OnSkuCustomListener listener) {
		final List<IAPSku> list = new ArrayList<IAPSku>();
		final JSONArray details = new JSONArray();
		final IAPResult result = query(skuData, list, details);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				LogManager.sendSkuLog(context, "skulistCustom", result, list);
				alert(result, list.size());
				// Details go out only on success, so a failure gives "" and an empty success gives
				// "[]".
				if (listener != null) listener.onSkuListCustom(result, result.isSuccess() ? details.toString() : "");
			}
		});
	}

	/**
	 * details may be null; when it is given, it receives each raw object in the same order as
	 * list.
	 */
	private IAPResult query(String skuData, List<IAPSku> list, JSONArray details) {
		try {
			JSONObject data = new JSONObject(skuData);
			String storeType = data.optString("storeType");
			// Example: {"storeType":"GooglePlay"} without a gameCode gives PARAMETER_INVALIDATE
			// (9001).
			if (Utility.isEmpty(storeType) || Utility.isEmpty(data.optString("gameCode")))
				return new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
			// Any other store name gives INITIALIZE_FAIL's code 9002, with the store named in the
			// message, e.g. "no store for X".
			if (!StoreType.GooglePlay.getType().equalsIgnoreCase(storeType))
				return new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "no store for " + storeType);

			// A missing kindType reaches itemType as "", since optString returns an empty string
			// for an absent key.
			for (JSONObject d : GooglePlayIAP.skuDetails(context, GooglePlayIAP.itemType(data.optString("kindType")))) {
				list.add(new IAPSku(d));
				if (details != null) details.put(d);
			}
			IAP.logIAP(TAG, "skus : " + list.size());
			return new IAPResult(IAPResult.IAPResponse.SUCCESS);
		} catch (Exception e) {
			// Cleared so the callback never sees a partial list; details is left as it is, but
			// querySkuListCustom sends it only on success.
			list.clear();
			return new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), e.toString());
		}
	}

	private void alert(IAPResult result, int count) {
		// The alert shows only when it is enabled, the result is a failure or an empty success,
		// and the context is an activity that is not finishing.
		if (!useAlert || (result.isSuccess() && count > 0) || !(context instanceof Activity)
				|| ((Activity) context).isFinishing())
			return;
		new AlertDialog.Builder(context)
				.setMessage(result.isSuccess() ? "No items for sale." : result.getMessage())
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
