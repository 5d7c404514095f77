package com.zalvovan.revolutionjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Test
	public void createSessionAnswersOnSessionCreated() throws Exception {
		Host.startGame();
		ZalvovanS.SetZone("real");
		ZalvovanS.SetUseLog(true);
		ZalvovanS.CreateSession(com.epicgames.ue4.GameActivity.Get());
		assertEquals("OnSessionCreated()", Host.await("OnSessionCreated"));
		assertTrue(Session.getInstance() != null);
	}
}
