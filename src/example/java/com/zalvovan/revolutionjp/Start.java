/*
 * Plays the native game's part in a Robolectric test and prints what the SDK reports. It starts
 * the game activity, sets the zone and logging, and creates the session on that activity. It then
 * signs in and sets the world, and prints the player, token, country, language, device and channel
 * values.
 */
package com.zalvovan.revolutionjp;

import com.epicgames.ue4.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: does the native game's part (starts the activity, calls the bridge) and prints its callbacks. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		GameActivity activity = Host.startGame();
		ZalvovanS.SetZone("real");
		ZalvovanS.SetUseLog(true);
		ZalvovanS.CreateSession(activity);
		// Sign-in is called only after the OnSessionCreated callback, and the values are read only
		// after OnSignIn.
		Host.await("OnSessionCreated");
		ZalvovanS.SignIn();
		Host.await("OnSignIn");
		ZalvovanS.SetWorldId("1");
		// The Facebook id is channel 1, and the world is read back from the common log's I_World
		// field after SetWorldId("1").
		System.out.println("player " + ZalvovanS.GetPlayerId() + ", token " + ZalvovanS.GetGameToken()
				+ ", country " + ZalvovanS.GetCountryCode() + ", joined " + ZalvovanS.GetJoinedCountryCode()
				+ ", language " + ZalvovanS.GetLanguage() + ", device " + ZalvovanS.GetNMDeviceKey()
				+ ", Facebook id " + ZalvovanS.GetChannelId(1) + ", world " + ZalvovanS.GetCommonLog().get("I_World"));
	}
}
