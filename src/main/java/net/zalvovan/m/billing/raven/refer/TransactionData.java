package net.zalvovan.m.billing.raven.refer;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.NmsUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One transaction of the player for the anti-fraud page. The game code is the session's; the
 * account is the SDK's own player account, whose platform code is "NM" (as PurchaseData maps it).
 */
public class TransactionData {
	private static final String PLATFORM_CODE = "NM";

	private final String storeType;
	private final String gameCode;
	private final String platformId;
	private final String itemId;
	private String modeFlag = "";
	private final Map<String, String> params = new HashMap<String, String>();

	public TransactionData(String storeType, String platformId, String itemId, String purchaseState) {
		this.storeType = storeType;
		this.gameCode = NmsUtility.getGameCode();
		this.platformId = platformId;
		this.itemId = itemId;
		if (purchaseState != null)
			params.put("purchaseState", purchaseState);
	}

	public String getStoreType() { return storeType; }
	public String getGameCode() { return gameCode; }
	public String getPlatformId() { return platformId; }
	public String getPlatformCode() { return PLATFORM_CODE; }
	public String getItemId() { return itemId; }
	public String getModeFlag() { return modeFlag; }

	public void setModeFlag(String modeFlag) {
		this.modeFlag = modeFlag;
	}

	/** Null when the parameter is absent. */
	public String getParam(String key) {
		return params.get(key);
	}

	/** Flat: the parameters sit beside the fields. */
	public String toJSONString() {
		JSONObject jo = new JSONObject();
		try {
			for (String key : params.keySet())
				jo.put(key, params.get(key));
			jo.put("storeType", storeType);
			jo.put("gameCode", gameCode);
			jo.put("platformId", platformId);
			jo.put("platformCode", PLATFORM_CODE);
			jo.put("itemId", itemId);
			jo.put("modeFlag", modeFlag);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
}
