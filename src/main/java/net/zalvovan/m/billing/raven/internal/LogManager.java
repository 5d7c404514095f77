/*
 * Builds JSON log records for billing events and posts them to a log host, each on its own
 * AsyncTask so the caller does not wait for the send. Every record starts from the common header
 * built by setBaseInData and then gets an I_LogDes payload. For the purchase, remaining-purchase
 * and consume logs that payload is device info plus result and purchase fields; the SKU log adds
 * the product list, and the anti-fraud log adds transaction fields. All logs except the version
 * log are sent only after setUsed(true). A failed send is printed and that record is dropped.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.DeviceInfo;
import net.zalvovan.m.billing.raven.helper.DeviceManager;
import net.zalvovan.m.billing.raven.helper.NmsUtility;
import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager {
	private static final String TAG = "LogManager";

	/**
	 * Log id put in I_LogId by the purchase, remain, consume, SKU and anti-fraud logs; the version
	 * log uses NMS_LOG_VERSION_ID instead.
	 */
	private static final int NMS_LOG_IAP_ID = 500;
	private static final int NMS_LOG_VERSION_ID = 6;
	/**
	 * Null until getUrl picks a host or setUrl assigns one; once non-null it is reused for every
	 * send.
	 */
	private static String NMSLOG_HOST = null;
	private static final String VERSION_STORE_NAME = "iapversions";
	
	/**
	 * Values for I_LogDetailId, one per log kind. The version detail id goes with the version log
	 * id, and the rest go with NMS_LOG_IAP_ID.
	 */
	private static final int NMS_DETAIL_ID__VERSION = 1;
	private static final int NMS_DETAIL_ID__SKULIST = 20;
	private static final int NMS_DETAIL_ID__CONSUME = 21;
	private static final int NMS_DETAIL_ID__REMAIN = 22;
	private static final int NMS_DETAIL_ID__PURCHASE = 23;
	private static final int NMS_DETAIL_ID__FRAUD = 24;
	
	/**
	 * Kit names whose version log needs no further sending in this process. A name is added only
	 * when the stored version matches or after a send returns, so a failed send is retried on the
	 * next call. Read on the caller's thread and written by the background task, so it is a
	 * concurrent map.
	 */
	private static Map<String, Boolean> isSendeds = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Gate for every send method except sendVersionLog; while it is false those methods return
	 * without creating a task.
	 */
	private static boolean isUsed = false;

	/**
	 * Picks the dev or live host only when the host is null. A zone change after the first call
	 * has no effect until setUrl(null) clears the host.
	 */
	private static String getUrl() {
		if (NMSLOG_HOST == null) {
			if (Utility.isDevZone())
				NMSLOG_HOST = "http://dev-iaplog.example";
			else
				NMSLOG_HOST = "http://iaplog.example";
		}
		IAP.logIAP(TAG, "NMSLOG_HOST : " + NMSLOG_HOST);
		return NMSLOG_HOST;
	}

	/**
	 * Overrides the lazily chosen host; passing null makes the next getUrl call choose again by
	 * zone.
	 */
	public static void setUrl(String url) {
		NMSLOG_HOST = url;
	}
	
	public static void setUsed(boolean value) {
		isUsed = value;
	}

	/**
	 * Sends a kit's version only when it changes. It compares the version stored in the
	 * iapversions preferences with kitVersion; if they differ or nothing is stored, it posts the
	 * log and stores the new version. isSendeds is checked before the task finishes, so calls made
	 * while a send is still pending each start another send.
	 */
	public static void sendVersionLog(final Context context, final String kitName, final String kitVersion) {
		if (!isSendeds.containsKey(kitName)) {
			try {
				String version = PreferencesManager.read(context, VERSION_STORE_NAME, kitName);

				// The match ignores case, so a stored "1.0.A" and a kitVersion of "1.0.a" count as
				// unchanged and nothing is sent.
				if (version != null && version.equalsIgnoreCase(kitVersion)) {
					IAP.logIAP(TAG, "sdk version not changed : " + kitName + " > " + kitVersion);
					isSendeds.put(kitName, true);
					return;
				}
			} catch (Exception e) {
				// A failed read is treated like a changed version and falls through to sending.
				e.printStackTrace();
			}

			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						JSONObject bodyObj = setBaseInData(NMS_LOG_VERSION_ID, NMS_DETAIL_ID__VERSION);
						String gameCode = NmsUtility.getGameCode();
						
						JSONObject data = new JSONObject();
						data.put("kitName", kitName);
						data.put("version", kitVersion);
						
						// Falls back to the app package name when the game code is empty.
						if (Utility.isEmpty(gameCode))
							gameCode = context.getPackageName();
						data.put("gameCode", gameCode);

						// Unlike the other logs, the version log's I_LogDes is a single object
						// rather than an array.
						bodyObj.put("I_LogDes", data);
						Network network = new Network();

						network.sendNmsLog(getUrl(), bodyObj.toString());
						IAP.logIAP(TAG, "version stored : " + kitName + " > " + kitVersion);
						// Storing the version lets later process starts skip the send through the
						// preference check above. It runs only when sendNmsLog returned without
						// throwing.
						PreferencesManager.update(context, VERSION_STORE_NAME, kitName, kitVersion);
						isSendeds.put(kitName, true);
					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}
			};
			task.execute();
		}
	}

	/**
	 * Posts one I_LogDes entry combining device info, the result code and message, and the
	 * purchase fields. A null purchase yields blank purchase fields through setPurchaseData.
	 */
	public static void sendPurchaseLog(final Context context, final IAPResult result, final Purchase purchase) {
		if (isUsed) {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						JSONObject bodyObj = setBaseInData(NMS_LOG_IAP_ID, NMS_DETAIL_ID__PURCHASE);

						DeviceInfo info = DeviceManager.getDeviceInfo(IAP.getStoreType(), context);
						JSONObject descObj = info.getJSONObject();
						descObj.put("resultCode", result.getResponse());
						descObj.put("resultMessage", result.getMessage());
						setPurchaseData(context, descObj, purchase);

						JSONArray data = new JSONArray();
						data.put(descObj);
						bodyObj.put("I_LogDes", data);
						Network network = new Network();

						network.sendNmsLog(getUrl(), bodyObj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}
			};
			task.execute();
		}
	}

	public static void sendGetRemainLog(final Context context, final IAPResult result, final List<Purchase> purchases) {
		if (isUsed) {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						JSONObject bodyObj = setBaseInData(NMS_LOG_IAP_ID, NMS_DETAIL_ID__REMAIN);
						DeviceInfo info = DeviceManager.getDeviceInfo(IAP.getStoreType(), context);

						JSONArray data = new JSONArray();
						// There is one entry per purchase only on success with a non-empty list;
						// otherwise a single entry with blank purchase fields carries the result.
						// For example, success with 3 purchases sends 3 entries, while a failure
						// or an empty list sends 1.
						if (result.isSuccess() && purchases != null && purchases.size() > 0) {
							for (Purchase purchase : purchases) {
								JSONObject descObj = info.getJSONObject();
								descObj.put("resultCode", result.getResponse());
								descObj.put("resultMessage", result.getMessage());
								setPurchaseData(context, descObj, purchase);

								data.put(descObj);
							}
						} else {
							JSONObject descObj = info.getJSONObject();
							descObj.put("resultCode", result.getResponse());
							descObj.put("resultMessage", result.getMessage());
							setPurchaseData(context, descObj, null);

							data.put(descObj);
						}

						bodyObj.put("I_LogDes", data);
						Network network = new Network();

						network.sendNmsLog(getUrl(), bodyObj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}
			};
			task.execute();
		}
	}

	/**
	 * Uses the same entry layout as sendGetRemainLog, tagged with the consume detail id instead of
	 * the remain one.
	 */
	public static void sendConsumeLog(final Context context, final IAPResult result, final List<Purchase> purchases) {
		if (isUsed) {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						JSONObject bodyObj = setBaseInData(NMS_LOG_IAP_ID, NMS_DETAIL_ID__CONSUME);
						DeviceInfo info = DeviceManager.getDeviceInfo(IAP.getStoreType(), context);

						JSONArray data = new JSONArray();
						if (result.isSuccess() && purchases != null && purchases.size() > 0) {
							for (Purchase purchase : purchases) {
								JSONObject descObj = info.getJSONObject();
								descObj.put("resultCode", result.getResponse());
								descObj.put("resultMessage", result.getMessage());
								setPurchaseData(context, descObj, purchase);

								data.put(descObj);
							}
						} else {
							JSONObject descObj = info.getJSONObject();
							descObj.put("resultCode", result.getResponse());
							descObj.put("resultMessage", result.getMessage());
							setPurchaseData(context, descObj, null);

							data.put(descObj);
						}

						bodyObj.put("I_LogDes", data);
						Network network = new Network();
						
						network.sendNmsLog(getUrl(), bodyObj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}
			};
			task.execute();
		}
	}

	public static void sendSkuLog(final Context context, final String source, final IAPResult result, final List<IAPSku> skuList) {
		if (isUsed) {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						JSONObject bodyObj = setBaseInData(NMS_LOG_IAP_ID, NMS_DETAIL_ID__SKULIST);
						DeviceInfo info = DeviceManager.getDeviceInfo(IAP.getStoreType(), context);

						JSONObject descObj = info.getJSONObject();
						descObj.put("resultCode", result.getResponse());
						descObj.put("resultMessage", result.getMessage());
						descObj.put("reqSource", source);
						descObj.put("adid", Utility.getADID());
						descObj.put("sdkVer", IAP.getVersion());

						// list holds the SKU array as JSON text, not as a nested array. On failure
						// or an empty list, count is 0 and list is an empty string, so both keys
						// are present either way.
						if (result.isSuccess() && skuList != null && skuList.size() > 0) {
							JSONArray list = new JSONArray();
							for (IAPSku s : skuList) {
								list.put(s.getJSONObject());
							}

							descObj.put("count", skuList.size());
							descObj.put("list", list.toString());
						} else {
							descObj.put("count", 0);
							descObj.put("list", "");
						}

						JSONArray data = new JSONArray();
						data.put(descObj);

						bodyObj.put("I_LogDes", data);
						Network network = new Network();

						network.sendNmsLog(getUrl(), bodyObj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}
			};
			task.execute();
		}
	}
	
	/**
	 * Carries only device info and the transaction fields, with no result code and no purchase
	 * fields.
	 */
	public static void sendAntiFraudLog(final Context context, final TransactionData transactionData) {
		if (isUsed) {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						JSONObject bodyObj = setBaseInData(NMS_LOG_IAP_ID, NMS_DETAIL_ID__FRAUD);
						DeviceInfo info = DeviceManager.getDeviceInfo(IAP.getStoreType(), context);
						
						JSONObject descObj = info.getJSONObject();
						descObj.put("gameCode", transactionData.getGameCode());
						descObj.put("storeType", transactionData.getStoreType());
						descObj.put("platformId", transactionData.getPlatformId());
						descObj.put("platformCode", transactionData.getPlatformCode());
						descObj.put("modeFlag", transactionData.getModeFlag());
						
						JSONArray data = new JSONArray();
						data.put(descObj);
						
						bodyObj.put("I_LogDes", data);
						Network network = new Network();
						
						network.sendNmsLog(getUrl(), bodyObj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					return null;
				}
			};
			task.execute();
		}
	}

	/**
	 * Header shared by every record: the log and detail ids, a fixed game code, the player id, the
	 * local IP and a fixed OS value of "1". A JSONException from put reaches the caller's catch
	 * and drops the record.
	 */
	private static JSONObject setBaseInData(int logId, int logDetailId) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("I_LogId", logId);
		o.put("I_LogDetailId", logDetailId);
		o.put("I_GameCode", "sampleplatform");
		o.put("I_PID", NmsUtility.getPlayerID());
		o.put("I_ConnectIP", DeviceManager.getLocalIpAddress());
		o.put("I_OS", "1");

		return o;
	}

	/**
	 * Adds the purchase fields to o in place and returns the same object. packageName comes from
	 * the context rather than the purchase.
	 */
	private static JSONObject setPurchaseData(Context context, JSONObject o, Purchase purchase) throws JSONException {
		// 구매 정보가 없으면 빈 값으로 채운다
		if (purchase == null)
			purchase = new PurchaseImpl(IAP.getStoreType(), "", 0L, "", "");

		o.put("transactionId", purchase.getTransactionId());
		o.put("transactionIdOnMarket", purchase.getTransactionIdOnMarket());
		o.put("productId", purchase.getProductId());
		o.put("storeType", purchase.getStoreType());
		o.put("amount", purchase.getAmountMicrosOnMarket());
		o.put("currencyCode", purchase.getCurrencyCodeOnMarket());
		o.put("applicationId", purchase.getApplicationId());
		o.put("adid", purchase.getAdid());
		o.put("packageName", context.getPackageName());
		o.put("platformId", purchase.getPlatformId());
		o.put("sdkVer", purchase.getSdkVersion());

		return o;
	}
}
