/*
 * Stores each subscription's payment state and expiry in the subscriptions preference store, keyed
 * by the current game code, player id and product id. Writes join the fields with colons through
 * makeData. The select methods split the stored value back apart and return -1 when it is missing,
 * too short or unparsable.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.content.SharedPreferences;

import net.zalvovan.m.billing.raven.helper.NmsUtility;
import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.refer.IAP;

public class SubsManager {
	public static final String SUBS = "subscriptions";
	private static SharedPreferences preference;

	/**
	 * For game code G1, player P9 and product sku1 the key is "G1:P9:sku1". For state 1 and expiry
	 * "12345" the value is "1:12345", and a later call for the same key overwrites it.
	 */
	public static void updateExpiryDatetime(Context context,
			String productId, String expiryDatetime, int paymentState) {
		String userId = NmsUtility.getPlayerID();
		String gameCd = NmsUtility.getGameCode();
		
		String key = makeData(gameCd, userId, productId);
		String value = makeData(Integer.toString(paymentState), expiryDatetime, null);
		
		PreferencesManager.update(context, SUBS, key, value);
		IAP.logIAP("SubsManager", "updateExpiryDatetime_ key : " + key + ", value : " + value);
	}
	
	public static void deleteSubsData(Context context, String productId){
		String userId = NmsUtility.getPlayerID();
		String gameCd = NmsUtility.getGameCode();
		
		String key = makeData(gameCd, userId, productId);
		IAP.logIAP("SubsManager", "deleteSubsData_ key : " + key);
		// An empty productId skips the clear; productId must not be null, since isEmpty is called
		// on it.
		if(!productId.isEmpty()){
			PreferencesManager.clear(context, SUBS, key);
		}
	}
	
	public static int selectPaymentState(Context context, String productId){
		String userId = NmsUtility.getPlayerID();
		String gameCd = NmsUtility.getGameCode();
		
		String key = makeData(gameCd, userId, productId);
		int paymentState = -1;
		
		try {
			if (!productId.isEmpty()) {
				String value = PreferencesManager.read(context, SUBS, key);
				// A value of three characters or fewer is treated as absent and leaves the result
				// at -1.
				if (value != null && value.length() > 3) {
					// Takes the first field, so "1:12345" gives 1; a non-numeric field throws and
					// the catch sets -1.
					paymentState = Integer.parseInt(value.split(":")[0]);
					// 0, 1 이외의 값은 유효하지 않은 상태로 처리
					if(paymentState != 0 && 
							paymentState != 1){
						paymentState = -1;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			paymentState = -1;
		}

		IAP.logIAP("SubsManager",
				"selectPaymentState_ key : " + key + ", paymentState : " + paymentState);
		
		return paymentState;
	}
	
	public static long selectExpiryDatetime(Context context, String productId) {
		String userId = NmsUtility.getPlayerID();
		String gameCd = NmsUtility.getGameCode();
		
		String key = makeData(gameCd, userId, productId);
		
		try {
			if (!productId.isEmpty()) {
				String value = PreferencesManager.read(context, SUBS, key);
				if (value != null && value.length() > 3) {
					IAP.logIAP("SubsManager",
							"selectExpiryDatetime_ key : " + key + ", ExpiryDatetime : " + Long.parseLong(value.split(":")[1]));
					// Parses the second field as a long, so "1:12345" gives 12345. A value without
					// a colon throws and falls through to -1.
					return Long.parseLong(value.split(":")[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		IAP.logIAP("SubsManager",
				"selectExpiryDatetime_ key : " + key + ", ExpiryDatetime : -1 (fail)");
		
		return -1;
	}

	/**
	 * Reports true for any non-empty stored value, even one the select methods would reject as too
	 * short or unparsable.
	 */
	public static boolean haveSubsData(Context context, String productId) {
		String userId = NmsUtility.getPlayerID();
		String gameCd = NmsUtility.getGameCode();
		
		String key = makeData(gameCd, userId, productId);
		
		try {
			String value = PreferencesManager.read(context, SUBS, key);
			
			if (value != null && value.length() > 0) {
				IAP.logIAP("SubsManager", "haveSubData - true : " + productId + ", " + value);
				return true;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		IAP.logIAP("SubsManager", "haveSubData - false : " + productId);
		return false;
	}

	/**
	 * Builds two fields when productId is null (the value form) and three otherwise (the key
	 * form).
	 */
	private static String makeData(String paymentStateOrGameCode, String expiryDatetimeOrPlayerId, String productId) {
		if( productId ==  null) {
			return paymentStateOrGameCode + ":" + expiryDatetimeOrPlayerId;
		} else {
			return paymentStateOrGameCode + ":" + expiryDatetimeOrPlayerId + ":" + productId;
		}
	}
}
