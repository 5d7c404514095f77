/*
 * Turns a deep link's query parameters into a SkuData request and runs a SKU-list query for it.
 * convertQueryToObject works on a copy of the parameters: it removes the required keys storeType,
 * gameCode, playerId and storedKey and the optional kindType, worldId and NMCharacterID, then
 * passes any leftover keys on as extra params. execute uses storedKey two ways: as the
 * SkuManagerFactory key that refuses a second query while one is running, and as the preferences
 * key under which the product list is saved as JSON. Once a manager has been requested, the
 * factory entry is released before the result is reported, whether the query succeeds, fails or
 * throws.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.sku.SkuManager;
import net.zalvovan.m.billing.raven.sku.SkuManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkuListSegment extends BaseSegment implements ISegment {

    private static final String TAG = "SkuListSegment";

    @Override
    public Map<String, String> getQueryParameters(Uri uri) {
        return super.getQueryParameters(uri);
    }

    @Override
    public Object convertQueryToObject(Map<String, String> params) {
        // Stays null when any required key is missing or empty, and the caller then treats the
        // link as invalid.
        SkuData skuData = null;
        params = new HashMap<String, String>(params); // the caller still reads the link's params
        // sku list query check : must storeType, gameCode, playerId, storedKey
        if (params.containsKey("storeType") &&
            params.containsKey("gameCode") &&
            params.containsKey("playerId") &&
            params.containsKey("storedKey")) {
            // Each remove takes the key out of the copy, so only unrecognised keys are left for
            // setParam. storedKey is checked here but never put into SkuData; execute reads it
            // from the caller's params.
            String storeType = params.remove("storeType");
            String gameCode = params.remove("gameCode");
            String platformId = params.remove("playerId");
            String storeKey = params.remove("storedKey");
            String kindType = params.remove("kindType");
            String worldId = params.remove("worldId"); // optional
            String characterId = params.remove("NMCharacterID"); // optional

            // containsKey also accepts a key with an empty value, so the values are checked again
            // here; for example "storeType=" leaves skuData null.
            if (!Utility.isEmpty(storeType) && !Utility.isEmpty(gameCode)
                && !Utility.isEmpty(platformId) && !Utility.isEmpty(storeKey)) {
                skuData = new SkuData(storeType, gameCode, platformId);

                // An absent or empty kindType falls back to "C".
                if (!Utility.isEmpty(kindType))
                    skuData.setKindType(kindType);
                else
                    skuData.setKindType("C");   // default kind type

                if (!Utility.isEmpty(worldId))
                    skuData.setWorldId(worldId);

                if (!Utility.isEmpty(characterId))
                    skuData.setCharacterId(characterId);

                // For example, a link with the four required keys plus foo=1 leaves {foo=1} here.
                if (params.size() > 0)
                    skuData.setParam(params);
            }
        }

        return skuData;
    }

    @Override
    public void execute(Object objectParam, Object objectData, final Map<String, String> params, final OnSegmentCallback callback) {
        // Anything other than a SkuData, null included, is answered with INITIALIZE_FAIL in the
        // else branch.
        if (objectData != null && objectData instanceof SkuData) {
            // objectParam is cast to Context; DeepLinkProxy passes the application context for
            // hosts other than "purchase".
            final Context context = (Context) objectParam;
            final String storedKey = params.get("storedKey");
            // A storedKey still held by the factory means an earlier query for the same key has
            // not released it yet, so this request is refused instead of sharing that manager.
            if (SkuManagerFactory.containKey(storedKey)) {
                IAP.logIAP(TAG, "still in progress some skulist request. : " + storedKey);
                callback.onSegment(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "still in progress some skulist request."), null);
                return;
            }

            final SkuData skuData = (SkuData) objectData;
            try {
                SkuManager skuManager = SkuManagerFactory.getInstance(context, storedKey);
                // The request goes out as SkuData's JSON string, and the result comes back only
                // through this listener.
                skuManager.querySkuList(skuData.toJSONString(), new OnSkuListener() {
                    @Override
                    public void onSkuList(IAPResult iapResult, List<IAPSku> list) {
                        // Only a successful, non-empty result is stored; otherwise whatever was
                        // saved earlier under storedKey stays as it was.
                        if (iapResult.isSuccess() && list.size() > 0) {
                            try {
                                JSONArray jsonArray = new JSONArray();
                                for (IAPSku product : list) {
                                    // Each product is reduced to productCode and dispAmount, and
                                    // the whole array overwrites the entry under storedKey.
                                    JSONObject productJson = new JSONObject();
                                    productJson.put("productCode", product.getItemId());
                                    productJson.put("dispAmount", product.getDispAmount());
                                    jsonArray.put(productJson);
                                    IAP.logIAP(TAG, product.getItemId() + " : " + product.getDispAmount());
                                }

                                // save to product info
                                if (jsonArray.length() > 0) {
                                    PreferencesManager.update(context, null, storedKey, jsonArray.toString());
                                    IAP.logIAP(TAG, "skulist stored > " + storedKey + " : " + PreferencesManager.read(context, null, storedKey));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Returning storedKey lets the caller know which preferences entry holds
                        // the list.
                        Map<String, String> extra = new HashMap<String, String>();
                        extra.put("storedKey", storedKey);

                        // Releasing before the callback means a follow-up request with the same
                        // key, made from inside the callback, is already accepted.
                        SkuManagerFactory.release(storedKey);
                        callback.onSegment(iapResult, extra);
                    }
                });
            } catch (Exception e) {
                // Covers failures from getInstance or querySkuList; the key is released so later
                // queries with it are not refused forever.
                e.printStackTrace();
                SkuManagerFactory.release(storedKey);
                callback.onSegment(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
            }
        } else {
            callback.onSegment(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "unknown objectData, need SkuData object."), null);
        }
    }
}
