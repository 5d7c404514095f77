/*
 * Checks that CreateSession on a started game registers the SDK's channels, UI views, request
 * handlers and deep links in the session, and answers the native side with OnSessionCreated. The
 * URL table is emptied first, so the test also shows that a view asked for right after creation
 * still opens once the gate answers.
 */
package com.zalvovan.revolutionjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.facebook.FacebookImpl;
import com.zalvovan.forum.view.ForumWebView;
import com.zalvovan.googleplus.GooglePlusImpl;
import com.zalvovan.log.impl.CommonLogManager;
import com.zalvovan.uiview.CustomerSupport;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Test
	public void createSessionRegistersTheKitsAndAnswersOnSessionCreated() throws Exception {
		GameActivity activity = Host.startGame();
		Host.setField(SessionImpl.getInstance(), "urls", new HashMap<String, String>()); // a fresh process: no URL table yet
		ZalvovanS.SetZone("real");
		ZalvovanS.SetUseLog(true);
		ZalvovanS.CreateSession(activity);
		assertEquals("OnSessionCreated()", Host.await("OnSessionCreated"));
		// Shown at once, the terms of service open when the gate has given the session its URL table.
		ZalvovanS.ShowTermsOfServiceView();
		// The callback names the view type constant of the terms of service.
		assertEquals("OnShowViewOpened(" + ZalvovanS.UI_VIEW_TYPE_TERMS_OF_SERVICE + ")", Host.await("OnShowView"));
		assertNotNull(Session.getInstance());
		SessionImpl session = SessionImpl.getInstance();
		assertTrue(session.getChannels().contains(FacebookImpl.getInstance()));
		assertTrue(session.getChannels().contains(GooglePlusImpl.getInstance()));
		// assertSame: each lookup returns the kit's own singleton, not a copy.
		assertSame(CustomerSupport.getInstance(), session.getUIView(CustomerSupport.HOME));
		assertSame(ForumWebView.getInstance(), session.getUIView(ForumWebView.FORUM_WEBVIEW));
		assertTrue(session.getRequests().contains(CommonLogManager.getInstance()));
		assertTrue(session.getDeepLinks().contains(ForumWebView.getInstance()));
	}
}
