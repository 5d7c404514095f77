/*
 * Robolectric tests of the channel link flow driven through ZalvovanS: connecting channel 1 stores
 * the Facebook user as the channel id, a later sign-in reconnects by itself, a Facebook id already
 * linked to another player offers options, and disconnecting clears the id and closes the session.
 * Each test starts from startSignedIn, and FacebookTest reuses it. The tests compare the callback
 * text that Host.call returns with the expected text.
 */
package com.zalvovan.revolutionjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.provider.Settings;

import com.epicgames.ue4.GameActivity;
import com.facebook.StandInGraph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.Channel;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

	/** Fresh Facebook and channel stand-ins, no stored channel ids; the game signed in. */
	static GameActivity startSignedIn() throws Exception {
		// Both resets run before sign-in, so the sign-in finds no channel link left by an earlier
		// test.
		StandInGraph.reset();
		Channel.reset();
		return Host.signIn();
	}

	@Before
	public void signIn() throws Exception {
		startSignedIn();
	}

	@Test
	public void connectLinksFreeIdAndNextSignInConnectsByItself() throws Exception {
		// The Facebook id is free, so the second value is 0 and the option list is empty.
		// GetChannelId then returns that Facebook id.
		assertEquals("OnConnectToChannel(1, 0, [])", Host.call(() -> ZalvovanS.ConnectToChannel(1), "OnConnectToChannel"));
		assertEquals(StandInGraph.meId, ZalvovanS.GetChannelId(1));

		// With the link stored, signing in again must connect channel 1 with no ConnectToChannel
		// call, so the test only waits for the callback.
		Host.call(ZalvovanS::SignIn, "OnSignInSuccess");
		assertEquals("OnConnectToChannel(1, 0, [])", Host.await("OnConnectToChannel"));
	}

	@Test
	public void idOfAnotherPlayerOffersOptionsAndLoadsThatPlayer() throws Exception {
		String holder = ZalvovanS.GetPlayerId();
		Host.call(() -> ZalvovanS.ConnectToChannel(1), "OnConnectToChannel(1, 0");
		Host.call(() -> ZalvovanS.DisconnectFromChannel(1), "OnDisconnectFromChannelSuccess");

		// A new Android id makes the next sign-in a different player, which assertNotEquals
		// checks. The Facebook user is still tied to holder, so connecting answers 2 with three
		// options.
		Settings.Secure.putString(GameActivity.Get().getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
		Host.call(ZalvovanS::SignIn, "OnSignInSuccess");
		assertNotEquals(holder, ZalvovanS.GetPlayerId());
		assertEquals("OnConnectToChannel(1, 2, [LOAD_CHANNEL_PLAYER, CONNECT_CURRENT_PLAYER, CANCEL])",
				Host.call(() -> ZalvovanS.ConnectToChannel(1), "OnConnectToChannel"));

		// Choosing option 1 switches the session to holder, as GetPlayerId shows. After that,
		// connecting channel 1 needs no choice.
		assertEquals("OnSelectChannelConnectOption(true)",
				Host.call(() -> ZalvovanS.SelectChannelConnectOption(1), "OnSelectChannelConnectOption"));
		assertEquals(holder, ZalvovanS.GetPlayerId());
		assertEquals("OnConnectToChannel(1, 0, [])", Host.call(() -> ZalvovanS.ConnectToChannel(1), "OnConnectToChannel"));
	}

	@Test
	public void disconnectForgetsChannelIdAndClosesFacebook() throws Exception {
		Host.call(() -> ZalvovanS.ConnectToChannel(1), "OnConnectToChannel(1, 0");

		// Disconnect must clear both the stored channel id and the Facebook session.
		assertEquals("OnDisconnectFromChannelSuccess(1)", Host.call(() -> ZalvovanS.DisconnectFromChannel(1), "OnDisconnectFromChannelSuccess"));
		assertNull(ZalvovanS.GetChannelId(1));
		assertFalse(com.facebook.Session.getActiveSession().isOpened());
	}
}
