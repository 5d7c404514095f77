/*
 * Gathers the fields of a sku list request and serialises them to the JSON string that
 * SkuManager's query parses. Only the constructor's three values are required; the others default
 * to empty.
 */
package net.zalvovan.m.billing.raven.refer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a sku list request asks for: the store, game and player, and the kind of items
 * ("S" subscriptions, anything else in-app items).
 */
public class SkuData {
	private final String storeType;
	private final String gameCode;
	private final String platformId;
	private String kindType = "";
	private String worldId = "";
	private String characterId = "";
	/**
	 * Replaced as a whole by setParam; it starts as an empty map, so a new request serialises
	 * param as {}.
	 */
	private Map<String, String> param = new HashMap<String, String>();

	public SkuData(String storeType, String gameCode, String platformId) {
		this.storeType = storeType;
		this.gameCode = gameCode;
		this.platformId = platformId;
	}

	public void setKindType(String kindType) { this.kindType = kindType; }
	public void setWorldId(String worldId) { this.worldId = worldId; }
	public void setCharacterId(String characterId) { this.characterId = characterId; }

	public void setParam(Map<String, String> param) {
		this.param = param;
	}

	public String toJSONString() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("storeType", storeType);
			jo.put("gameCode", gameCode);
			jo.put("platformId", platformId);
			jo.put("kindType", kindType);
			jo.put("worldId", worldId);
			jo.put("characterId", characterId);
			// Nested as its own object, unlike TransactionData, which puts its parameters beside
			// its fields.
			jo.put("param", new JSONObject(param));
		} catch (JSONException e) {
			// An exception stops serialising early; the returned string then holds only the keys
			// put before it.
			e.printStackTrace();
		}
		return jo.toString();
	}
}
