/*
 * Holds the parameters of one purchase and serializes them into the JSON that IAP.purchase passes
 * to the store. The caller supplies the platform id and code; the remaining fields come from a
 * server response. The constructor normalizes the platform code, uses platformId as the initial
 * accountSeq, and then runs parseResponse. That method records resCode in result and fills fields
 * only when it is 0. toJSONString returns null for any other result, so the parse outcome decides
 * whether a purchase can be sent.
 */
package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
	private String applicationId = "";
	private String applicationKey = "";
	private String productId = "";
	private String accessToken = "";
	private String platformId = "";
	private String platformCode = "";
	private String accountSeq = "";
	/**
	 * Defaults to "KR" until setCountryCode is called.
	 */
	private String countryCode = "KR";
	private String urlInfo = "";
	private String productTypeCd = "";
	private String provideTypeCd = "";
	
	private long transactionId = 0;
	private int amount = 0;
	/**
	 * -1 for an empty response or a missing resCode, -999 after a JSON parse failure, otherwise
	 * the server's resCode.
	 */
	private int result = -1;
	
	public PurchaseData(String platformId, String platformCode, String response) {
		// Known platform names map to short codes; anything else is passed through
		if(platformCode.equalsIgnoreCase("kakao")) {
			// Example: "Facebook" becomes "FB", while an unlisted name such as "line" is kept as
			// given.
			platformCode = "KK";
		} else if(platformCode.equalsIgnoreCase("zalvovan")) {
			platformCode = "NM";
		} else if(platformCode.equalsIgnoreCase("facebook")) {
			platformCode = "FB";
		} else if(platformCode.equalsIgnoreCase("band")) {
			platformCode = "BA";
        } else if(platformCode.equalsIgnoreCase("afreeca")) {
            platformCode = "AF";
		}
		
		// accountSeq starts equal to platformId until setAccountSeq replaces it.
		this.platformId = platformId;
		this.accountSeq = platformId;
		this.platformCode = platformCode;
		
		parseResponse(response);
	}

	public int getResult() {
		return result;
	}
	
	public String getApplicationId() {
		return applicationId;
	}
	
	public long getTransactionId() {
		return transactionId;
	}
	
	public String getPlatformId() {
		return platformId;
	}
	
	public String getPlatformCode() {
		return platformCode;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	
	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	public void setAccountSeq(String accountSeq) {
		this.accountSeq = accountSeq;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getProvideTypeCd() {
		return provideTypeCd;
	}

	/**
	 * The platform id is written under both userId and platformId. The method returns null when
	 * result is not 0 or when a put fails.
	 */
	public String toJSONString() {
		String jsonString = null;
		if(this.result != 0) return jsonString;
		
		JSONObject jo = new JSONObject();
		IAP.logIAP("purchaseData", "toJSONString");
		try {
            jo.put("applicationId", applicationId);
            jo.put("productId", productId);
            jo.put("accountSeq", accountSeq);
            jo.put("userId", platformId);
            jo.put("amount", amount);
            jo.put("applicationKey", applicationKey);
        	jo.put("accessToken", accessToken);
            jo.put("platformCode", platformCode);
        	jo.put("platformId", platformId);
            jo.put("CountryCD", countryCode);
            jo.put("urlInfo", urlInfo);
            jo.put("productTypeCd", productTypeCd);
			return jo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		return jsonString;
	}

	private void parseResponse(String response) {
		// A null or empty response leaves every field at its default and result at -1.
		if(response == null || response.length() == 0) {
			result = -1;
			return;
		}
		
		try {			
			JSONObject jsonObj = new JSONObject(response);
			result = jsonObj.optInt("resCode", -1);
			// Fields are read only on resCode 0, and a missing key keeps the field's default.
			if(result == 0) {
				if (jsonObj.has("transactionId")) {
					this.transactionId = Long.parseLong(jsonObj.optString("transactionId", "0"));
				}
				if (jsonObj.has("applicationId")) {
					this.applicationId = jsonObj.optString("applicationId");
				}
				if (jsonObj.has("productId")) {
					this.productId = jsonObj.optString("productId");
				}
				if (jsonObj.has("amount")) {
					this.amount = jsonObj.optInt("amount");
				}
				if (jsonObj.has("applicationKey")) {
					this.applicationKey = jsonObj.optString("applicationKey");
				}
				if (jsonObj.has("urlInfo")) {
					this.urlInfo = jsonObj.optString("urlInfo");
				}
				if (jsonObj.has("productTypeCd")) {
					this.productTypeCd = jsonObj.optString("productTypeCd");
				}
				
				if (jsonObj.has("provideTypeCd")) {
					this.provideTypeCd = jsonObj.optString("provideTypeCd");
				}
				
				// Within Etc01, strMac takes precedence over token for the access token. Its
				// string amount overrides the top-level one: a top-level 1000 with an Etc01 amount
				// of "1200" ends as 1200. If Etc01 is not an object, result becomes -999, though
				// fields read earlier keep their values.
				if (jsonObj.has("Etc01")) {
					JSONObject obj = jsonObj.getJSONObject("Etc01");
					if (obj.has("strMac")) {
						this.accessToken = obj.optString("strMac");
					} else if (obj.has("token")) {
						this.accessToken = obj.optString("token");
					}

					if (obj.has("amount")) {
						this.amount = Integer.parseInt(obj.optString("amount"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = -999;
		}
	}
	
	/**
	 * Missing keys come back as empty strings, so a wrapper without serverResponse gives result
	 * -1.
	 */
	public static PurchaseData getObject(String object) throws JSONException {
		JSONObject jo = new JSONObject(object);
		String platformId = jo.optString("platformId");
		String platformCode = jo.optString("platformCode");
		String serverResp = jo.optString("serverResponse");

		PurchaseData data = new PurchaseData(platformId, platformCode, serverResp);

		return data;
	}
}
