/*
 * Robolectric tests of Google sign-in, Play Games and Google mapping calls through ZalvovanS and
 * GooglePlusImpl, with Google as channel 2. Setup clears scores, achievements, mappings and
 * channel state, creates a session and forgets stored channels. It also ends any Google session
 * and drops googleAuth, so the next sign-in builds one for this activity. GoogleSignInApi flags
 * steer each test: signedIn false forces the sign-in screen, consentRequired shows a consent
 * screen, and signIns counts attempts. authenticate and requestMapping collect listener results
 * into a list, and await polls that list for its first entry.
 */
package com.zalvovan.revolutionjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;

import com.epicgames.ue4.GameActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.games.Games;
import com.zalvovan.GooglePlus;
import com.zalvovan.Result;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.googleplus.GoogleMappingDataManager;
import com.zalvovan.googleplus.GooglePlusImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import standin.nativeside.NativeSide;
import standin.server.Channel;
import standin.server.GoogleMapping;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusTest {
	private GameActivity activity;

	@Before
	public void createSession() throws Exception {
		Games.SUBMITTED_SCORES.clear();
		Games.UNLOCKED_ACHIEVEMENTS.clear();
		GoogleMapping.MAPPINGS.clear();
		Channel.reset();
		activity = Host.createSession();
		Host.forgetChannels(activity);
		// Ends a Google session another test left; GooglePlusImpl keeps its GoogleAuth (with the
		// activity it was made with) for the process, so this test's sign-in makes a new one.
		GooglePlusImpl.getInstance().signOut(null);
		Host.setField(GooglePlusImpl.getInstance(), "googleAuth", null);
		// Defaults are signed in, no consent and zero attempts. Tests change these before
		// connecting.
		GoogleSignInApi.signedIn = true;
		GoogleSignInApi.consentRequired = false;
		GoogleSignInApi.signIns = 0;
		NativeSide.clear();
	}

	private static <T> T await(List<T> answers) throws InterruptedException {
		// Returns the first answer and fails the test if none arrives.
		T answer = Host.until(() -> answers.isEmpty() ? null : answers.get(0));
		assertNotNull("no answer", answer);
		return answer;
	}

	private Result authenticate() throws Exception {
		final List<Result> answers = new ArrayList<Result>();
		GooglePlusImpl.getInstance().authenticate(activity, new GooglePlus.AuthenticateListener() {
			public void onAuthenticated(Result result) { answers.add(result); }
		});
		return await(answers);
	}

	private Result requestMapping(String googleId, String gamesId) throws Exception {
		final List<Result> answers = new ArrayList<Result>();
		GooglePlusImpl.getInstance().requestGoogleMapping(activity, googleId, gamesId, new GooglePlusImpl.GoogleMappingCallback() {
			public void onReceived(Result result) { answers.add(result); }
		});
		return await(answers);
	}

	@Test
	public void connectThroughSignInScreenLinksPlayerAndDisconnectForgetsIt() throws Exception {
		ZalvovanS.SignIn();
		Host.await("OnSignInSuccess");
		// Signed out on the Google side, so connecting must go through the sign-in screen.
		GoogleSignInApi.signedIn = false;

		ZalvovanS.ConnectToChannel(2);
		shadowOf(Looper.getMainLooper()).idle();
		// The screen's result is passed back through OnActivityResult with its own request code,
		// as the activity would pass it.
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		ZalvovanS.OnActivityResult(screen.requestCode, Activity.RESULT_OK, screen.intent);
		assertEquals("OnConnectToChannel(2, 0, [])", Host.await("OnConnectToChannel"));
		// The stored channel id is the Play Games player id, and the API client is connected.
		assertEquals(GoogleSignInApi.playerId, ZalvovanS.GetChannelId(2));
		assertTrue(GooglePlus.getGoogleAPIClient().isConnected());

		ZalvovanS.DisconnectFromChannel(2);
		assertEquals("OnDisconnectFromChannelSuccess(2)", Host.await("OnDisconnectFromChannelSuccess"));
		assertNull(ZalvovanS.GetChannelId(2));
		assertFalse(GooglePlus.getGoogleAPIClient().isConnected());
	}

	@Test
	public void connectAfterCancelledConsentAsksAgainAndConfirmedConsentConnects() throws Exception {
		ZalvovanS.SignIn();
		Host.await("OnSignInSuccess");
		GoogleSignInApi.consentRequired = true;

		ZalvovanS.ConnectToChannel(2);
		ShadowActivity.IntentForResult consent = Host.until(() -> shadowOf(activity).getNextStartedActivityForResult());
		// Cancelling consent ends the connect with code 1.
		assertEquals("OnConnectToChannel(2, 1, [])", Host.call(() -> ZalvovanS.OnActivityResult(consent.requestCode, Activity.RESULT_CANCELED, null), "OnConnectToChannel"));

		ZalvovanS.ConnectToChannel(2);
		ShadowActivity.IntentForResult again = Host.until(() -> shadowOf(activity).getNextStartedActivityForResult());
		assertNotNull("no consent screen", again);
		// Turned off before the result arrives, so the retry after the consent screen succeeds.
		GoogleSignInApi.consentRequired = false; // the user confirms
		assertEquals("OnConnectToChannel(2, 0, [])", Host.call(() -> ZalvovanS.OnActivityResult(again.requestCode, Activity.RESULT_OK, null), "OnConnectToChannel"));
		assertTrue(GooglePlus.getGoogleAPIClient().isConnected());
	}

	@Test
	public void connectedClientRecordsScoreAndAchievementAndOpensViews() throws Exception {
		ZalvovanS.SignIn();
		Host.await("OnSignInSuccess");
		assertTrue(authenticate().isSuccess());

		// With the client connected, the score and the achievement go straight to Games.
		ZalvovanS.SubmitScoreForGameCenter("leaderboard.stage", 4200L);
		ZalvovanS.UnlockAchievementForGameCenter("achievement.first");
		assertEquals(List.of(Pair.create("leaderboard.stage", 4200L)), Games.SUBMITTED_SCORES);
		assertEquals(List.of("achievement.first"), Games.UNLOCKED_ACHIEVEMENTS);

		ZalvovanS.ShowLeaderboardViewForGameCenter();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult leaderboard = shadowOf(activity).getNextStartedActivityForResult();
		ZalvovanS.ShowAchievementViewForGameCenter();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", leaderboard.intent.getAction());
		// Both views open under request code 10001.
		assertEquals(10001, leaderboard.requestCode);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.intent.getAction());
		assertEquals(10001, achievements.requestCode);

		// Result code 10001 for that request ends with the channel 2 disconnect callback.
		ZalvovanS.OnActivityResult(10001, 10001, null);
		assertEquals("OnDisconnectFromChannelSuccess(2)", Host.await("OnDisconnectFromChannelSuccess"));
	}

	@Test
	public void withoutConnectedClientScoreIsDroppedAndViewStartsConnect() throws Exception {
		ZalvovanS.SignIn();
		Host.await("OnSignInSuccess");
		// Without authenticate the client is not connected, so the score is dropped.
		ZalvovanS.SubmitScoreForGameCenter("leaderboard.stage", 4200L);
		assertTrue(Games.SUBMITTED_SCORES.isEmpty());

		// Opening the leaderboard then connects channel 2 instead of starting the view.
		ZalvovanS.ShowLeaderboardViewForGameCenter();
		assertEquals("OnConnectToChannel(2, 0, [])", Host.await("OnConnectToChannel"));
		assertTrue(GooglePlus.getGoogleAPIClient().isConnected());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void authenticateWithoutGameTokenFailsBeforeGoogle() throws Exception {
		// The session has no game token yet (SessionImpl is one per process; another test may have signed in).
		Host.setField(SessionImpl.getInstance(), "gameToken", null);

		// With no game token, authenticate answers 196609 without reaching Google: there is no
		// sign-in attempt and no connected client.
		assertEquals(196609, authenticate().getCode());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, GoogleSignInApi.signIns);
		assertTrue(GooglePlus.getGoogleAPIClient() == null || !GooglePlus.getGoogleAPIClient().isConnected());
	}

	@Test
	public void mappingIsSavedOnlyWhenServerAnswers200() throws Exception {
		ZalvovanS.SignIn();
		Host.await("OnSignInSuccess");
		String googleId = GoogleSignInApi.accountId;
		String gamesId = GoogleSignInApi.playerId;

		// An accepted mapping is saved locally and on the server under the Google account id.
		assertTrue(requestMapping(googleId, gamesId).isSuccess());
		assertTrue(GoogleMappingDataManager.loadMapping(activity, gamesId));
		assertEquals(gamesId, GoogleMapping.MAPPINGS.get(googleId));

		// A second games id for the same Google id is refused with 65538, and nothing is saved
		// locally for it.
		Result refused = requestMapping(googleId, "g-other-games-id");
		assertEquals(65538, refused.getCode());
		assertFalse(GoogleMappingDataManager.loadMapping(activity, "g-other-games-id"));
	}
}
