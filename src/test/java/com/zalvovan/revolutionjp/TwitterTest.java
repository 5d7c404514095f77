/*
 * Tests Twitter sign-in and posting through TwitterKit, with twitter4j sent to the server's
 * Twitter endpoints. setUp nulls TwitterKit's static client, tokens and queued text so each test
 * starts unauthorized. startSignIn begins OAuth, expects OnOAuthResult(false) while the browser is
 * opened, and returns the authorization URL. allow fetches that page and turns its link back to
 * the app into the intent given to the bridge's OnNewIntent.
 */
package com.zalvovan.revolutionjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.epicgames.ue4.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.nativeside.NativeSide;
import standin.server.Twitter;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	private GameActivity activity;

	@Before
	public void setUp() throws Exception {
		activity = Host.startGame();
		// TwitterKit keeps its client, tokens and queued text in static fields: start each test as a fresh app.
		for (String name : new String[] { "m_insTwitter", "m_insAccessToken", "m_insRequestToken", "ms_callbackURI" }) {
			Host.setField(TwitterKit.class, name, null);
		}
		Host.setField(TwitterKit.class, "ms_twitText", "");
		Host.setField(TwitterKit.class, "ms_urlParam", "");
		Host.setField(TwitterKit.class, "ms_tryOAuth", false);
	}

	/** Starts a sign-in and returns the authorization URL the browser was sent to. */
	private String startSignIn(String text) throws Exception {
		// null means signing in with no text queued for posting.
		if (text == null) TwitterKit.OAthAccess(activity, "consumer-key", "consumer-secret");
		else TwitterKit.OAthAccessWithTwitMsg(activity, "consumer-key", "consumer-secret", text);
		// False here means not yet authorized; the browser intent follows.
		assertEquals("OnOAuthResult(false)", Host.await("OnOAuthResult"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		return browser.getDataString();
	}

	/** The user allows the app on the authorization page; the intent of its link back to the app. */
	private static Intent allow(String authorization) throws Exception {
		String page;
		try (InputStream in = new URL(authorization).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Takes the first link with the app's callback scheme. On failure, the page text is the
		// assertion message.
		Matcher link = Pattern.compile("href=\"(nmrevolutionjp://twitter\\?[^\"]+)\"").matcher(page);
		assertTrue(page, link.find());
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1)));
	}

	@Test
	public void signInStoresTokenAndPostsQueuedTextAndSavedTokenSkipsBrowser() throws Exception {
		String authorization = startSignIn("first tweet");
		assertTrue(authorization, authorization.contains(Twitter.PREFIX + "/oauth/authorize?oauth_token="));

		Intent callback = allow(authorization);
		// Handling the callback finishes OAuth and posts the queued text, so waiting for
		// OnTweetResult covers both steps, and the OAuth result is read afterwards.
		assertEquals("OnTweetResult(true)", Host.call(() -> ZalvovanS.OnNewIntent(callback), "OnTweetResult"));
		assertEquals("OnOAuthResult(true)", NativeSide.last("OnOAuthResult"));
		List<String[]> statuses = Twitter.statuses();
		// Each status is a user and its text; the last entry is the newest.
		String user = statuses.get(statuses.size() - 1)[0];
		assertEquals("first tweet", statuses.get(statuses.size() - 1)[1]);

		NativeSide.clear();
		// With the token kept, no browser opens: OAuth answers true at once and the text is
		// posted.
		TwitterKit.OAthAccessWithTwitMsg(activity, "consumer-key", "consumer-secret", "second tweet");
		assertEquals("OnOAuthResult(true)", Host.await("OnOAuthResult"));
		assertEquals("OnTweetResult(true)", Host.await("OnTweetResult"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		statuses = Twitter.statuses();
		assertEquals(user + ": second tweet", String.join(": ", statuses.get(statuses.size() - 1)));
	}

	@Test
	public void postsTheServerRefusesReportFalse() throws Exception {
		ZalvovanS.OnNewIntent(allow(startSignIn(null)));
		// Waits until TwitterKit reports access before posting.
		Host.until(TwitterKit::IsOAthAccess);
		// The server refuses an empty text and a repeat of an earlier text, so only the first
		// "once" answers true.
		assertEquals("OnTweetResult(false)", Host.call(() -> TwitterKit.sendTwitMessage(""), "OnTweetResult"));
		assertEquals("OnTweetResult(true)", Host.call(() -> TwitterKit.sendTwitMessage("once"), "OnTweetResult"));
		assertEquals("OnTweetResult(false)", Host.call(() -> TwitterKit.sendTwitMessage("once"), "OnTweetResult"));
	}

	@Test
	public void returnsWithoutCallbackFailSignInAndPmLinkGoesToNative() throws Exception {
		startSignIn(null);
		NativeSide.clear();

		ZalvovanS.OnNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmrevolutionjp://twitter?pm=guild&id=7")));
		TwitterKit.ParsingURLParsing();
		// OnNewIntent and ParsingURLParsing each pass the pm query to native, so it appears
		// exactly twice.
		assertEquals(2, NativeSide.calls().stream().filter("OnRootListenOpenURL(pm=guild&id=7)"::equals).count());

		// An intent without the callback link ends the pending sign-in as failed, and nothing is
		// posted.
		ZalvovanS.OnNewIntent(new Intent(Intent.ACTION_MAIN));
		assertEquals("OnOAuthResult(false)", Host.await("OnOAuthResult"));
		assertNull(NativeSide.last("OnTweetResult"));
	}
}
