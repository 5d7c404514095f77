/*
 * Robolectric tests that drive the game-facing calls (Purchase, GetRemainTransactions,
 * ConsumeItems, AntiFraud) and the library's public IAP calls from start to end. Before each test,
 * setUp resets the billing service, starts a session through Host, turns log posting off and
 * creates the GooglePlay IAP. Callbacks to the game come back as text such as "OnPurchase(0,
 * success, true, [...])", which Host.call and Host.await return and json parses. Work that
 * finishes on other threads is awaited with Host.until on a supplier that returns null until
 * ready. Broadcast delivery is made to happen by idling the main looper.
 */
package com.zalvovan.revolutionjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.epicgames.ue4.GameActivity;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.internal.SubsManager;
import net.zalvovan.m.billing.raven.pay.proxy.DeepLinkProxy;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.PurchaseStartData;
import net.zalvovan.m.billing.raven.refer.SkuData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.nativeside.NativeSide;
import standin.server.StandInServer;

/** In-app purchase through ZalvovanSIAP, and the billing library's calls through IAP and the nmiap:// link, against the store and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private GameActivity activity;

	@Before
	public void setUp() throws Exception {
		// Tests set static service state such as paid directly, so it is reset before each test.
		InAppBillingService.reset();
		activity = Host.createSession();
		// Log posting stays off unless a test turns it on, as the unpaid purchase test does.
		IAP.setUseNmsLog(false);
		ZalvovanSIAP.SetZone("real");
		// CreateIAP must succeed before any purchase call in these tests.
		assertTrue(ZalvovanSIAP.CreateIAP("GooglePlay", true));
		// Cleared so the sku list link test sees only the activity that its own link starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** The billing server's purchase answer the game hands to Purchase. */
	private static String order(long transactionId, String productId, String typeCode) {
		// Example: order(1001, "gem100", "I") gives resCode 0, transactionId "1001" as a string,
		// productId gem100 and productTypeCd I; the subscription tests pass "S".
		return "{\"resCode\":0,\"transactionId\":\"" + transactionId + "\",\"applicationId\":\"revolutionjp\",\"productId\":\""
				+ productId + "\",\"productTypeCd\":\"" + typeCode + "\"}";
	}

	private String buy(long transactionId, String productId, String typeCode) throws InterruptedException {
		// player1 is the platform id that the paid purchase test finds again in the answered
		// transaction.
		return Host.call(() -> ZalvovanSIAP.Purchase(activity, "player1", "zalvovan", order(transactionId, productId, typeCode)), "OnPurchase");
	}

	private String remain() throws InterruptedException {
		return Host.call(() -> ZalvovanSIAP.GetRemainTransactions(activity), "OnGetRemainTransactions");
	}

	/** The JSON argument at the end of a recorded callback. */
	private static JSONArray json(String call) throws Exception {
		// Takes from the first "[{" up to just before the closing parenthesis, so "OnPurchase(0,
		// success, true, [{...}])" gives "[{...}]". It throws when the text has no array, so it is
		// used only on answers that carry one.
		return new JSONArray(call.substring(call.indexOf("[{"), call.length() - 1));
	}

	@Test
	public void remainingTransactionsAreEmptyThenListTheUnconsumedPurchase() throws Exception {
		// Before any purchase the callback text has no arguments at all.
		assertEquals("OnGetRemainTransactions()", remain());
		// Without paid the purchase answers not paid, as the next test shows.
		InAppBillingService.paid = true;
		buy(1001, "gem100", "I");
		JSONObject p = json(remain()).getJSONObject(0);
		assertEquals(1001, p.getLong("transactionId"));
		assertEquals("gem100", p.getString("productId"));
	}

	@Test
	public void unpaidPurchaseAnswersNotPaidAndIsLogged() throws Exception {
		IAP.setUseNmsLog(true);
		// An unpaid purchase answers USER_CANCELED's code 1 and its message.
		assertEquals("OnPurchase(1, user canceled, not paid, false, )", buy(1002, "gem100", "I"));
		// Waits for the log record with detail id 23 and reads resultCode from the first entry of
		// its I_LogDes.
		String log = billingLog("\"I_LogDetailId\":23");
		assertEquals(1, new JSONObject(log).getJSONArray("I_LogDes").getJSONObject(0).getInt("resultCode"));
		// CreateIAP's version log went to the billing log that Host.startGame points at.
		assertEquals("revolutionjp", new JSONObject(billingLog("\"kitName\":\"IAP\"")).getJSONObject("I_LogDes").getString("gameCode"));
	}

	/** The first record the billing log stand-in received that contains part. */
	private static String billingLog(String part) throws InterruptedException {
		// Returns null until a matching body arrives, so Host.until keeps waiting; requests to
		// other paths are skipped.
		return Host.until(() -> {
			for (StandInServer.Request r : StandInServer.get().received()) {
				if (r.path.equals("/billing/log") && r.body.contains(part)) return r.body;
			}
			return null;
		});
	}

	@Test
	public void paidPurchaseAnswersTheTransaction() throws Exception {
		InAppBillingService.paid = true;
		String call = buy(1003, "gem100", "I");
		// The call text is passed as the assert message, so a failure shows the whole answer.
		assertTrue(call, call.startsWith("OnPurchase(0, success, true, [{"));
		JSONObject p = json(call).getJSONObject(0);
		assertEquals(1003, p.getLong("transactionId"));
		assertEquals("player1", p.getString("platformId"));
		assertEquals("GooglePlay", p.getString("storeType"));
	}

	@Test
	public void consumeItemsConsumesTheServerCheckedPurchase() throws Exception {
		InAppBillingService.paid = true;
		buy(1004, "gem100", "I");
		// The server's answer lists transaction 1004 with result 0; after consuming, nothing
		// remains.
		String server = "{\"resCode\":0,\"results\":[{\"transactionId\":\"1004\",\"result\":0}]}";
		assertEquals("OnConsumeItems(0, success, true)", Host.call(() -> ZalvovanSIAP.ConsumeItems(activity, true, server), "OnConsumeItems"));
		assertEquals("OnGetRemainTransactions()", remain());
	}

	@Test
	public void antiFraudOpensTheFraudPageAndAnswersItsResult() throws Exception {
		NativeSide.clear();
		// The last argument is the purchase state, which reaches the page as the purchaseState
		// parameter checked below.
		ZalvovanSIAP.AntiFraud(activity, "GooglePlay", "player1", "gem100", "2");
		Dialog page = ShadowDialog.getLatestDialog();
		// The web view is the first child of the dialog's content view, where setContentView
		// placed it.
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertEquals("revolutionjp", url.getQueryParameter("gameCode"));
		assertEquals("FR", url.getQueryParameter("modeFlag"));
		assertEquals("2", url.getQueryParameter("purchaseState"));
		// The web view's part: load the page from the server stand-in and follow the link its script goes to.
		String html = new String(new URL(url.toString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		// Looks for the first location.href target in the page's script.
		Matcher answer = Pattern.compile("location.href = \"([^\"]+)\"").matcher(html);
		assertTrue(html, answer.find());
		// Calls the client as a navigation would; handleUrl must claim the link, which sends the
		// answer.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, answer.group(1)));
		// The page's code 0 and its message reach the game through the pay callback.
		assertEquals("OnAntiFraud(0, no refunded purchase for player1 in revolutionjp)", Host.await("OnAntiFraud"));
		// answer dismissed the dialog.
		assertFalse(page.isShowing());
	}

	@Test
	public void antiFraudWithoutAccountIsInvalid() throws Exception {
		// An empty platform id is answered with PARAMETER_INVALIDATE.
		assertEquals("OnAntiFraud(9001, invalid parameter)",
				Host.call(() -> ZalvovanSIAP.AntiFraud(activity, "GooglePlay", "", "gem100", "0"), "OnAntiFraud"));
	}

	@Test
	public void skuListsGiveTheStoreItemsOfTheKind() throws Exception {
		// One in-app and one subscription product, so each kind of query must return only its own.
		InAppBillingService.addProduct("gem100", "inapp", "120 JPY", 120000000L, "JPY");
		InAppBillingService.addProduct("vip_month", "subs", "980 JPY", 980000000L, "JPY");
		SkuData items = new SkuData("GooglePlay", "revolutionjp", "player1");
		// "C" asks for in-app items, so only gem100 is listed.
		items.setKindType("C");
		// Filled from the main-thread callbacks; Host.until waits until each slot is no longer
		// null.
		Object[] got = new Object[2];
		// A failed query stores null here, so the wait is never satisfied.
		IAP.skuList(activity, items, (result, list) -> got[0] = result.isSuccess() ? list : null);
		List<?> list = (List<?>) Host.until(() -> got[0]);
		assertEquals(1, list.size());
		assertEquals("120 JPY", ((IAPSku) list.get(0)).getDispAmount());

		SkuData subs = new SkuData("GooglePlay", "revolutionjp", "player1");
		subs.setKindType("S");
		// The custom call returns the store's raw JSON, so its fields keep the store's names such
		// as productId.
		IAP.skuListCustom(activity, subs, (result, details) -> got[1] = details);
		JSONArray details = new JSONArray((String) Host.until(() -> got[1]));
		assertEquals(1, details.length());
		assertEquals("vip_month", details.getJSONObject(0).getString("productId"));
	}

	@Test
	public void consumedSubscriptionKeepsItsStateAndIsNotRemaining() throws Exception {
		InAppBillingService.paid = true;
		buy(2001, "vip_month", "S");
		// The expiry is one day (86400000 ms) ahead, so the subscription still counts as provided.
		long expiry = System.currentTimeMillis() + 86400000L;
		// ConsumeItems stores the paymentState and expiryTimeMillis from this answer for the
		// product.
		String server = "{\"resCode\":0,\"results\":[{\"transactionId\":\"2001\",\"result\":0,\"expiryTimeMillis\":\""
				+ expiry + "\",\"paymentState\":1}]}";
		assertEquals("OnConsumeItems(0, success, true)", Host.call(() -> ZalvovanSIAP.ConsumeItems(activity, true, server), "OnConsumeItems"));
		// Both values are read back by product id, not by transaction id.
		assertEquals(1, SubsManager.selectPaymentState(activity, "vip_month"));
		assertEquals(expiry, SubsManager.selectExpiryDatetime(activity, "vip_month"));
		assertEquals("OnGetRemainTransactions([])", remain()); // owned at the store, provided until its expiry
	}

	@Test
	public void replaceSubscriptionAnswersTheNewPurchase() throws Exception {
		InAppBillingService.paid = true;
		buy(2002, "vip_month", "S");
		Object[] got = new Object[2];
		// Replaces vip_month with vip_year; the callback receives the new purchase.
		IAP.replaceSubscription(activity, "vip_month", "vip_year", (result, purchase) -> { got[0] = result; got[1] = purchase; });
		// When the result is not a success, its text becomes the assert message.
		assertTrue(Host.until(() -> got[0]).toString(), ((IAPResult) got[0]).isSuccess());
		Purchase p = (Purchase) got[1];
		assertEquals("vip_year", p.getProductId());
		assertEquals("subs", p.getItemType());
	}

	@Test
	public void purchaseLinkReachesTheStartPurchaseListener() {
		PurchaseStartData[] got = new PurchaseStartData[1];
		// The listener must be set before the link arrives; the call must accept it.
		assertTrue(IAP.setStartPurchaseListener(data -> got[0] = data));
		// reserved holds JSON, so it is encoded to keep the link's query parseable.
		Uri link = Uri.parse("nmiap://purchase?itemId=gem100&reserved=" + Uri.encode("{\"event\":\"spring\"}"));
		// Setting up the proxy activity handles the link at once, so got is filled right after
		// this line.
		Robolectric.buildActivity(DeepLinkProxy.class, new Intent(Intent.ACTION_VIEW, link)).setup();
		assertEquals("gem100", got[0].getItemId());
		// reserved comes back decoded and unchanged.
		assertEquals("{\"event\":\"spring\"}", got[0].getReserved());
	}

	@Test
	public void promoListenerHearsPurchasesUpdatedUntilUnregistered() {
		int[] heard = new int[1];
		assertTrue(IAP.registerGooglePromoListener(activity, () -> heard[0]++));
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		// Broadcasts are delivered through the main looper, so it is idled before the count is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heard[0]);
		IAP.unregisterGooglePromoListener(activity);
		// After unregistering, the same broadcast must not reach the listener, so the count stays
		// at 1.
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heard[0]);
	}

	@Test
	public void skuListLinkStoresTheListAndAnswersWithAGameLink() throws Exception {
		InAppBillingService.addProduct("gem100", "inapp", "120 JPY", 120000000L, "JPY");
		// storedKey names where the list is saved, and callbackUri gives the path of the answer
		// link.
		Uri link = Uri.parse("nmiap://skulist?storeType=GooglePlay&gameCode=revolutionjp&playerId=player1&storedKey=shop&callbackUri=shop/items");
		Robolectric.buildActivity(DeepLinkProxy.class, new Intent(Intent.ACTION_VIEW, link)).setup();
		Intent answer = Host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The answer link uses the game's own scheme with callbackUri's path and appends the
		// result and storedKey.
		assertEquals("nmrevolutionjp://shop/items?resultCode=0&resultMsg=success&storedKey=shop", answer.getDataString());
		// The stored list names its fields productCode and dispAmount, unlike the itemId that
		// IAPSku's JSON uses.
		JSONObject stored = new JSONArray(PreferencesManager.read(activity, null, "shop")).getJSONObject(0);
		assertEquals("gem100", stored.getString("productCode"));
		assertEquals("120 JPY", stored.getString("dispAmount"));
	}
}
