/*
 * Turns a purchase link's query into a PurchaseStartData and returns it as GAME_CALLBACK, with the
 * item's JSON under "transactionData" in the extra map. execute expects the object from
 * convertQueryToObject; for anything else it answers PARAMETER_INVALIDATE with a null extra.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseStartData;

import org.json.JSONObject;

/**
 * nmiap://purchase?itemId=..&reserved=<json>: a purchase started outside the game (e.g. a web page).
 * The game starts it itself, so the answer is GAME_CALLBACK with the item for its start-purchase
 * listener.
 */
public class PurchaseSegment extends BaseSegment implements ISegment {
	@Override
	public Object convertQueryToObject(Map<String, String> params) {
		String itemId = params.get("itemId");
		if (Utility.isEmpty(itemId)) return null;
		try {
			JSONObject jo = new JSONObject();
			jo.put("itemId", itemId);
			// A missing reserved becomes an empty string, so both keys are always present;
			// itemId=gem100 alone gives itemId gem100 and an empty reserved.
			jo.put("reserved", params.containsKey("reserved") ? params.get("reserved") : "");
			return new PurchaseStartData(jo.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void execute(Object objectParam, Object objectData, Map<String, String> params, OnSegmentCallback callback) {
		// This also catches null, which convertQueryToObject returns for an empty or missing
		// itemId.
		if (!(objectData instanceof PurchaseStartData)) {
			callback.onSegment(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), null);
			return;
		}
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("transactionData", ((PurchaseStartData) objectData).toJSONString());
		callback.onSegment(new IAPResult(IAPResult.IAPResponse.GAME_CALLBACK), extra);
	}
}
