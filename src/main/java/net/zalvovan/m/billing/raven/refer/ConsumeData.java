/*
 * Parses a JSON server response into the purchases to consume, and keeps every per-transaction
 * result beside them. The constructor stores the purchase flag and runs parseResponse. That method
 * reads the top-level resCode through getResultCode and the "results" array through getResultData.
 * Which entries become Purchase objects depends on both that top-level code and each entry's own
 * code. IAP.consumeItems later hands only the Purchase list to the store layer.
 */
package net.zalvovan.m.billing.raven.refer;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeData {
	public static final String TAG = "ConsumeData";

	/**
	 * When true, only entries that pass the result-code filter become purchases; when false, every
	 * returned entry does, even when the top-level code is not 0.
	 */
	private boolean isPurchase = true;
	private List<Purchase> mPurchases = null;
	private List<Result> mResults = null;
    /**
     * Stays -1 when resCode is absent or the response is null or empty, becomes -999 after a
     * JSONException, and otherwise holds the server's resCode.
     */
    private int result = -1;
    
	public ConsumeData(boolean isPurchase, String serverResponse) {
		if (Utility.isEmpty(serverResponse)) {
			IAP.logIAP(TAG, "serverResponse : " + serverResponse);
		}

		mPurchases = new ArrayList<Purchase>();
		mResults = new ArrayList<Result>();
		this.isPurchase = isPurchase;

		parseResponse(serverResponse);
	}

	public int getResult() {
		return result;
	}

	public List<Purchase> getConsumeData() {
		return mPurchases;
	}

	public List<Result> getResults() {
		return mResults;
	}

	/**
	 * Refills the existing list instead of swapping the reference, so a list already returned by
	 * getConsumeData shows the new contents.
	 */
	public void setConsumeData(List<Purchase> mPurchases) {
		this.mPurchases.clear();
		this.mPurchases.addAll(mPurchases);
	}

	private void parseResponse(String response) {
		try {    		
			// getResultCode returns -1 for a null or empty response without parsing it, so in
			// purchase mode such a response leaves both lists empty.
			this.result = getResultCode(response);
			if(this.result == 0) {
				List<ConsumeData.Result> results = getResultData(response);
				if(results.size() > 0) {
					for(ConsumeData.Result result : results) {
						// Example: in purchase mode an entry with code 805 becomes a purchase,
						// while one with code 3 is kept only in mResults.
						if(result.result == 0 || result.result == 2
							|| (800 <= result.result && 810 >= result.result) || !isPurchase) {
							PurchaseImpl purchase = new PurchaseImpl();
							purchase.setTransactionId(result.transactionId);
							purchase.setExpiryTimeMillis(result.expiryDatetime);
							purchase.setPaymentState(result.paymentState);
							this.mPurchases.add(purchase);
						}
						// Every entry is recorded here, whether or not it passed the filter above.
						this.mResults.add(result);
					}
				}
				
			} else {
				// On failure, non-purchase requests still consume every returned transaction
				if(this.result != 0 && !isPurchase) {
					// If the body is malformed, getResultData sets result to -999, which replaces
					// the server's code.
					List<ConsumeData.Result> results = getResultData(response);
					if(results.size() > 0) {
						for(ConsumeData.Result result : results) {
							PurchaseImpl purchase = new PurchaseImpl();
							purchase.setTransactionId(result.transactionId);
							purchase.setExpiryTimeMillis(result.expiryDatetime);
							purchase.setPaymentState(result.paymentState);
							this.mPurchases.add(purchase);
							this.mResults.add(result);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			this.result = -999;
		}
	}

	/**
	 * Builds one Result per element of "results". On a JSONException it sets this.result to -999
	 * and returns the entries parsed before the failure.
	 */
	private List<Result> getResultData(String response) {
		List<Result> mResult = new ArrayList<Result>();
		try {
			JSONObject resObj = new JSONObject(response);

			JSONArray results = resObj.getJSONArray("results");
			for (int i=0; i<results.length(); i++) {
				JSONObject obj = results.getJSONObject(i);

				long transactionId = 0;
				int rtcd = -1;
				String expiryDatetime= "";
				int paymentState = -1;
				// originTransactionId takes precedence over transactionId; when neither is present
				// the id stays 0.
				if (obj.has("originTransactionId")) {
					transactionId = Long.parseLong(obj.optString("originTransactionId", "0"));
				} else if (obj.has("transactionId")) {
					transactionId = Long.parseLong(obj.optString("transactionId", "0"));
				}

				if (obj.has("result")) {
					rtcd = obj.optInt("result", -1);
				}

				// The expiry is kept as the raw string; it stays empty when the key is absent.
				if (obj.has("expiryTimeMillis")) {
					expiryDatetime = obj.optString("expiryTimeMillis", "0");
				}
                if (obj.has("paymentState")) {
                    paymentState = obj.optInt("paymentState", -1);
                }

				Result result = new Result(transactionId, rtcd, expiryDatetime, paymentState);
				mResult.add(result);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			this.result = -999;
		}

		return mResult;
	}

	/**
	 * Throws JSONException when the text is not a JSON object; parseResponse turns that into -999.
	 */
	private int getResultCode(String response) throws JSONException {
		int resCode = -1;
		if(response == null || response.length() <= 0) {
			return resCode;
		}
		
		JSONObject resObj = new JSONObject(response);
		if (resObj.has("resCode")) {
			resCode = resObj.optInt("resCode", -1);
		}
		
		return resCode;
	}
	
	/**
	 * Holds one element of the "results" array. It is an inner class, so each instance belongs to
	 * an enclosing ConsumeData.
	 */
	public class Result {
		public long transactionId;
		public int result;
		public String expiryDatetime = "";
		public int paymentState = -1;

		public Result(long transactionId, int result, String expiryDatetime, int paymentState) {
			this.transactionId = transactionId;
			this.result = result;
			this.expiryDatetime = expiryDatetime;
			this.paymentState = paymentState;
		}
	}
	
	/**
	 * optBoolean defaults to false, so a wrapper without isPurchased yields non-purchase mode.
	 * optString defaults to an empty string, so a missing serverResponse leaves result at -1.
	 */
	public static ConsumeData getObject(String object) throws JSONException {
		JSONObject jo = new JSONObject(object);
		boolean isPurchased = jo.optBoolean("isPurchased");
		String serverResp = jo.optString("serverResponse");
		ConsumeData data = new ConsumeData(isPurchased, serverResp);
		
		return data;
	}
}
