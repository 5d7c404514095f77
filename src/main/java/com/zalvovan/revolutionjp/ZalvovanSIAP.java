/*
 * Wraps a store in-app-purchase library for native code. Each request runs on the UI thread of the
 * last activity handed in and returns its result through a native callback, with purchase records
 * serialized as JSON array strings. SetZone and CreateIAP configure the library directly on the
 * calling thread. GetRemainTransactions, Purchase and AntiFraud set the shared ms_context, while
 * ConsumeItems only reads it, so ConsumeItems does nothing until one of the others has run.
 */
package com.zalvovan.revolutionjp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.RemainData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalvovanSIAP
{
	public static native void OnPurchase(int response, String message, boolean isSuccess, String transaction);
	public static native void OnConsumeItems(int response, String message, boolean isSuccess);
	public static native void OnAntiFraud(int response, String message);
	public static native void OnGetRemainTransactions(String data);

	//  Private variable
	private static String	TAG 			= "NEO-ZALVOVAN-S-IAP";
	private static Activity	ms_context 	= null;

	/**
	 * Drops the runnable when no activity has been stored yet.
	 */
	private static void _RunOnUiThread(Runnable runnable)
	{
		if (ms_context != null)
		{
			ms_context.runOnUiThread(runnable);
		}
	}

	public static void SetZone(String url)
	{
		Log.e(TAG, "ZalvovanSIAP.SetZone : " + url);

		IAP.setZone(url);
	}

	public static boolean CreateIAP(String storeType, boolean isSandBox)
	{
		Log.e(TAG, "ZalvovanSIAP.CreateIAP : " + storeType);

		return IAP.createIAP(storeType, isSandBox);
	}
	
	public static void GetRemainTransactions(Context context)
	{
		ms_context = (Activity)context;

		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				IAP.getRemainTransactions(context, new OnGetRemainTransactionsListener() {
					@Override
					public void onGetRemainTransactions(IAPResult result, List<Purchase> purchaseList) {
						// A failure, a null list and an empty list all report an empty string
						// rather than an empty array.
						if (result.isSuccess() && purchaseList != null && purchaseList.size() > 0)
						{
							JSONArray t_Array = new JSONArray();
							RemainData remainData = new RemainData(context, purchaseList);
							// Only the records that RemainData returns are serialized, not the raw
							// list from the library.
							List<Purchase> rList = remainData.getRemainData();
							for(int i=0; i<rList.size(); i++)
							{
								try
								{
									// A record whose JSON fails to parse is skipped, so the array
									// can be shorter than rList.
									t_Array.put(new JSONObject(rList.get(i).toJSONString()));
								}
								catch (JSONException e)
								{
								}
							}

							OnGetRemainTransactions(t_Array.toString());
						}
						else
						{
							OnGetRemainTransactions("");
						}
					}
				});
			}
		});
	}
	
	public static void Purchase(Activity activity, String accountNo, String productId, String buyOption)
	{
		ms_context = activity;

		Log.e(TAG, "ZalvovanSIAP.Purchase : " + accountNo + ", " + productId + ", " + buyOption);

		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				PurchaseData purchaseData = new PurchaseData(accountNo, productId, buyOption);
				// A non-zero result is only logged, and no OnPurchase callback is sent for it.
				if (purchaseData.getResult() != 0)
				{
					Log.e(TAG, "Server: Failed to call 'Initialize' API to IAP server.(Error code : " + purchaseData.getResult() + ")");
				} else 
				{
					IAP.purchase(activity, purchaseData, new OnPurchaseListener()
					{
						@Override
						public void onPurchase(IAPResult result, Purchase purchase)
						{
							if (result.isSuccess() && purchase != null)
							{
								JSONArray t_Array = new JSONArray();
								try
								{
									// The single purchase is wrapped in an array in the same
									// format as OnGetRemainTransactions; if parsing fails the
									// array stays empty and "[]" is sent.
									t_Array.put(new JSONObject(purchase.toJSONString()));
								}
								catch (JSONException e)
								{
								}

								OnPurchase(result.getResponse(), result.getMessage(), result.isSuccess(), t_Array.toString());
							}
							else
							{
								OnPurchase(result.getResponse(), result.getMessage(), result.isSuccess(), "");
							}
						}
					});
				}
			}
		});
	}
	
	public static void ConsumeItems(Context context, boolean isServerCheck, String serverInfo)
	{
		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				ConsumeData consumeData = new ConsumeData(isServerCheck, serverInfo);
				// With nothing to consume the library is not called and no OnConsumeItems is
				// reported.
				if (consumeData.getConsumeData().size() > 0)
				{
					IAP.consumeItems(context, consumeData, new OnConsumeItemsListener() {
						@Override
						public void onConsumeItems(IAPResult result) {
							OnConsumeItems(result.getResponse(), result.getMessage(), result.isSuccess());
						}
					});
				}
			}
		});
	}

	public static void AntiFraud(Activity activity, String storeType, String accountNo, String productId, String purchaseState)
	{
		ms_context = activity;

		Log.e(TAG, "ZalvovanSIAP.AntiFraud : " + storeType + ", " + accountNo + ", " + productId + ", " + purchaseState);

		_RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				TransactionData transactionData = new TransactionData(storeType, accountNo, productId, purchaseState);
				// The library's response code and message are passed unchanged to OnAntiFraud.
				IAP.antiFraud(activity, transactionData, new OnFraudListener() {
					@Override
					public void onFraud(IAPResult result) {
						System.out.println("AntiFraud onFraud: " + result.getResponse());
						System.out.println("AntiFraud message: " + result.getMessage());
						OnAntiFraud(result.getResponse(), result.getMessage());
					}
				});
			}
		});

	}
}
