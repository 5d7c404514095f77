/*
 * Tests sign-in through the bridge against the auth server: a repeated sign-in on one device, a
 * refused device, and OnDestroy closing an open forum dialog. Each test empties the refused-device
 * set and creates a fresh session.
 */
package com.zalvovan.revolutionjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.view.ForumWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.server.Auth;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void createSession() throws Exception {
		// Cleared first because refusedDeviceGetsSignInFailure adds this device's key, which would
		// make later sign-ins fail.
		Auth.REFUSED_DEVICES.clear();
		Host.createSession();
	}

	@Test
	public void sameDeviceSignsInAsSamePlayerWithNewToken() throws Exception {
		String first = Host.call(ZalvovanS::SignIn, "OnSignInSuccess");
		String token = ZalvovanS.GetGameToken();
		String player = ZalvovanS.GetPlayerId();
		// The success callback begins with the game token and includes I_PID set to the player id.
		assertTrue(first, first.startsWith("OnSignInSuccess(" + token + ", "));
		assertTrue(first, first.contains("I_PID=" + player));

		Host.call(ZalvovanS::SignIn, "OnSignInSuccess");
		assertEquals(player, ZalvovanS.GetPlayerId());
		// The second sign-in keeps the player id but issues a new game token.
		assertNotEquals(token, ZalvovanS.GetGameToken());
		ZalvovanS.SetWorldId("w7");
		assertEquals("w7", ZalvovanS.GetCommonLog().get("I_World"));
	}

	@Test
	public void refusedDeviceGetsSignInFailure() throws Exception {
		Auth.REFUSED_DEVICES.add(ZalvovanS.GetNMDeviceKey());
		// The prefix "OnSignIn" matches both the success and the failure callback, so the
		// assertion sees which one came.
		assertEquals("OnSignInFailure()", Host.call(ZalvovanS::SignIn, "OnSignIn"));
	}

	@Test
	public void onDestroyClosesOpenForumDialog() throws Exception {
		Host.call(ZalvovanS::SignIn, "OnSignInSuccess");
		final List<String> events = new ArrayList<String>();
		ForumWebView.show(SessionImpl.getInstance().getUrl("forumWebViewUrl"), new UIView.UIViewListener() {
			public void onOpened() { events.add("opened"); }
			public void onClosed() { events.add("closed"); }
			public void onFailed() { events.add("failed"); }
			public void onRewarded() { events.add("rewarded"); }
		});
		// Idles the main looper so the dialog posted by show is actually displayed.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		ZalvovanS.OnDestroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// OnDestroy reports only onClosed after onOpened; neither failed nor rewarded is called.
		assertEquals("[opened, closed]", events.toString());
	}
}
