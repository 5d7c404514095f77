/*
 * Carries the item id and a reserved string for a purchase-start event, the kind of data
 * IAP.onStartPurchase forwards to its listener. It can be built from a JSON string or from
 * TransactionData, and it can be serialized back to JSON.
 */
package net.zalvovan.m.billing.raven.refer;

import net.zalvovan.m.billing.raven.helper.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseStartData {
    private String itemId = "";
    private String reserved = "";

    /**
     * getString throws when a key is missing and the exception is caught. So {"itemId":"a"} leaves
     * itemId as "a" and reserved empty.
     */
    public PurchaseStartData(String str) {
        try {
            if(!Utility.isEmpty(str)) {
                JSONObject jsonObj = new JSONObject(str);
                itemId = jsonObj.getString("itemId");
                reserved = jsonObj.getString("reserved");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PurchaseStartData(TransactionData transactionData) {
        if(transactionData != null) {
            try {
                itemId = transactionData.getItemId();
                // The reserved parameter must parse as a JSON object. If it does not, itemId is
                // already set but reserved stays empty.
                JSONObject reservedJson = new JSONObject(transactionData.getParam("reserved"));
                reserved = reservedJson.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getItemId() {
        return itemId;
    }
    
    public String getReserved() {
        return reserved;
    }

    public String toJSONString() {
        JSONObject json = new JSONObject();
        IAP.logIAP("PurchaseStartData", "toJSONString");

        try {
            json.put("itemId", itemId);
            json.put("reserved", reserved);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
