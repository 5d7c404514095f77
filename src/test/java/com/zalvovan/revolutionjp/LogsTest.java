/*
 * Checks that logs built by the SDK reach LogServer carrying the session's common fields and this
 * test's character id. Before each test, the session's country code and client IP are cleared, a
 * session is created, a random character id is set and linked channels are forgotten. awaitRecord
 * then polls LogServer for records of one kind that carry that id, so records sent by other tests
 * are ignored. elements reads the common log's element set through its callback-based getter. The
 * tests cover game logs, a game log sent with no session, channel type following connect and
 * disconnect, cache changes reaching the listener, and the kit version log being sent once per
 * version.
 */
package com.zalvovan.revolutionjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.epicgames.ue4.GameActivity;
import com.facebook.StandInGraph;
import com.zalvovan.Session;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.CommonLog;
import com.zalvovan.log.impl.LogDataManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import standin.server.Channel;
import standin.server.LogServer;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

	/** This test's character id: the records built in this test carry it as I_NMCharacterID. */
	private String characterId;
	private GameActivity activity;

	@Before
	public void createSession() throws Exception {
		// Emptied before the session exists, so each test's records come from that test alone. The
		// character id filter in awaitRecord also separates them.
		LogServer.clear();
		// A fresh process: the session knows no country code or client IP before it is created.
		Host.setField(SessionImpl.getInstance(), "countryCode", null);
		Host.setField(SessionImpl.getInstance(), "clientIP", null);
		activity = Host.createSession();
		// "c" plus the first 8 characters of a random UUID gives a 9-character id, which is
		// distinct for each test.
		characterId = "c" + UUID.randomUUID().toString().substring(0, 8);
		ZalvovanS.SetCharacterId(characterId);
		// With no channel linked, the next sign-in starts with channel type "100", which
		// commonLogElements… asserts first.
		Host.forgetChannels(activity);
	}

	/** This test's records of a kind, after idling until one has field=value (10 s at most). */
	private List<JSONObject> awaitRecord(String kind, String field, Object value) throws Exception {
		// The lambda returns null until a matching record is present, so until keeps idling. Once
		// one is found, it returns all of this test's records of that kind, not only the match, so
		// callers filter again.
		List<JSONObject> mine = Host.until(() -> {
			List<JSONObject> records = new ArrayList<>();
			boolean found = false;
			for (LogServer.Record record : LogServer.records(kind)) {
				if (characterId.equals(record.fields.optString("I_NMCharacterID"))) {
					records.add(record.fields);
					// Both sides go through String.valueOf, so the Integer 1001 matches a JSON
					// 1001 or "1001". A missing field reads as "null".
					found |= String.valueOf(value).equals(String.valueOf(field(record.fields, field)));
				}
			}
			return found ? records : null;
		});
		if (mine == null) throw new AssertionError("no " + kind + " record with " + field + "=" + value);
		return mine;
	}

	/** A field, "a.b" reading b inside the object a. */
	private static Object field(JSONObject json, String path) {
		// Only the first dot splits, so "logDesc.kitName" reads kitName inside logDesc. A missing
		// or non-object outer field gives null.
		int dot = path.indexOf('.');
		if (dot < 0) return json.opt(path);
		JSONObject inner = json.optJSONObject(path.substring(0, dot));
		return (inner == null) ? null : inner.opt(path.substring(dot + 1));
	}

	private static JSONObject elements() throws Exception {
		// The callback may answer later and a captured local must stay effectively final, so the
		// answer goes into a one-slot array that until polls.
		final String[] answer = new String[1];
		CommonLog.getElements(elements -> answer[0] = elements);
		return new JSONObject(Host.until(() -> answer[0]));
	}

	@Test
	public void gameLogArrivesWithCommonFieldsAndParams() throws Exception {
		Host.call(ZalvovanS::SignIn, "OnSignInSuccess");
		HashMap<String, Object> params = new HashMap<>();
		params.put("itemId", "sword");
		params.put("count", 3);
		// The params map's entries show up as top-level fields of the record, beside logDetailId
		// and pcSeq.
		ZalvovanS.SendGameLog(1001, 2, "pc7", params);

		JSONObject record = awaitRecord("game", "logId", 1001).get(0);
		assertEquals(2, record.getInt("logDetailId"));
		assertEquals("pc7", record.getString("pcSeq"));
		assertEquals("sword", record.getString("itemId"));
		assertEquals(3, record.getInt("count"));
		assertEquals(ZalvovanS.GetPlayerId(), record.getString("I_PID"));
		// Country code and IP were nulled before the session was created, so these values must
		// have been filled in by the session and sign-in.
		assertEquals("US", record.getString("I_CountryCD"));
		assertEquals("127.0.0.1", record.getString("I_ConnectIP"));
		assertEquals("revolutionjp", record.getString("I_GameCode"));
		assertEquals(32, record.getString("I_LogKey").length());
		assertEquals(characterId, NetworkExtensionCache.getInstance().get("NMCharacterID"));
	}

	@Test
	public void gameLogWithoutSessionIsDropped() throws Exception {
		Host.call(ZalvovanS::SignIn, "OnSignInSuccess");
		// The state before CreateSession: neither the bridge nor the SDK holds a session.
		Session session = Session.getInstance();
		// Both references are nulled because the bridge and the SDK each hold the session. The
		// same object is put back in finally so later steps and tests still have it, even if the
		// send throws.
		Host.setField(ZalvovanS.class, "ms_session", null);
		Host.setField(Session.class, "instance", null);
		try {
			ZalvovanS.SendGameLog(2001, 1, "pc1", new HashMap<String, Object>());
		} finally {
			Host.setField(ZalvovanS.class, "ms_session", session);
			Host.setField(Session.class, "instance", session);
		}

		// Once log 2002, sent with the session restored, has arrived, none of this test's game
		// records may be log 2001.
		ZalvovanS.SendGameLog(2002, 1, "pc2", new HashMap<String, Object>());
		for (JSONObject record : awaitRecord("game", "logId", 2002)) {
			assertTrue(record.getInt("logId") != 2001);
		}
	}

	@Test
	public void commonLogElementsCarryTheSessionAfterSignInAndFollowItsChannels() throws Exception {
		// Clears the Graph and channel server state so no channel stays linked from another test.
		StandInGraph.reset();
		Channel.reset();
		Host.call(ZalvovanS::SignIn, "OnSignInSuccess");
		JSONObject elements = elements();
		assertEquals("US", ZalvovanS.GetCommonLog().get("I_CountryCD"));
		assertEquals(ZalvovanS.GetCommonLog().get("I_CountryCD"), elements.getString("I_CountryCD"));
		assertEquals("127.0.0.1", elements.getString("I_ConnectIP"));
		assertEquals(ZalvovanS.GetPlayerId(), elements.getString("I_PID"));
		assertEquals("revolutionjp", elements.getString("I_GameCode"));
		assertEquals("real", elements.getString("I_Region"));
		assertEquals("100", elements.getString("I_ChannelType"));
		assertEquals(characterId, elements.getString("I_NMCharacterID"));
		// The failure message is the I_TID itself, which must be 32 uppercase hex digits.
		assertTrue(elements.getString("I_TID"), elements.getString("I_TID").matches("[0-9A-F]{32}"));

		// The prefix matches the connect callback for channel 1 whose second argument starts with
		// 0. Afterwards, I_ChannelType reads "1" in both the bridge's copy and the elements.
		Host.call(() -> ZalvovanS.ConnectToChannel(1), "OnConnectToChannel(1, 0");
		assertEquals("1", ZalvovanS.GetCommonLog().get("I_ChannelType"));
		assertEquals("1", elements().getString("I_ChannelType"));
		// A sign-in with the channel linked keeps it, also in the kit version log sent on the way.
		LogServer.clear();
		// Clearing the stored version makes this sign-in send the kit version log again, so the
		// channel type can be checked in a log built during sign-in.
		LogDataManager.setVersion(activity.getApplicationContext(), null);
		Host.call(ZalvovanS::SignIn, "OnSignInSuccess");
		for (JSONObject record : awaitRecord("platform", "logDesc.kitName", "Log")) {
			if ("Log".equals(field(record, "logDesc.kitName"))) assertEquals("1", record.getString("I_ChannelType"));
		}
		Host.call(() -> ZalvovanS.DisconnectFromChannel(1), "OnDisconnectFromChannelSuccess");
		assertEquals("100", ZalvovanS.GetCommonLog().get("I_ChannelType"));
		assertEquals("100", elements().getString("I_ChannelType"));
	}

	@Test
	public void logExtensionCacheChangesReachTheListener() throws Exception {
		Host.call(ZalvovanS::SignIn, "OnSignInSuccess"); // the gate has answered: the common log was told the session was created
		elements(); // answered after the session's common log has registered with the cache
		final int[] updates = new int[1];
		// Registered only after the first elements() call, so the count covers just the three
		// changes below: put, put and remove give exactly 3.
		CommonLog.setCommonLogEventListener(() -> updates[0]++);
		try {
			LogExtensionCache cache = LogExtensionCache.getInstance();
			// The key includes the character id so it cannot clash with a key from another test.
			String key = "I_Test" + characterId;
			cache.put(key, "a");
			assertEquals("a", elements().getString(key));
			cache.put(key, "b");
			assertEquals("b", elements().getString(key));
			cache.remove(key);
			assertFalse(elements().has(key));
			assertEquals(3, updates[0]);
		} finally {
			// Removed in finally so later tests are not counted by this listener.
			CommonLog.setCommonLogEventListener(null);
		}
	}

	@Test
	public void kitVersionLogIsSentOncePerVersion() throws Exception {
		LogDataManager.setVersion(activity.getApplicationContext(), null); // an install without this version yet
		Host.call(ZalvovanS::SignIn, "OnSignInSuccess");
		List<JSONObject> versions = awaitRecord("platform", "logDesc.kitName", "Log");
		JSONObject record = versions.get(0);
		assertEquals(1, record.getInt("logType"));
		assertEquals(6, record.getInt("sdkVersion"));
		assertEquals("revolutionjp", record.getJSONObject("logDesc").getString("gameCode"));
		assertEquals("1.0.0.4100", record.getJSONObject("logDesc").getString("version"));

		// A second sign-in with the version already stored. Game log 3001 is awaited before
		// counting, so the sign-in's own sending has had time to run, and exactly one Log kit
		// record must remain.
		Host.call(ZalvovanS::SignIn, "OnSignInSuccess");
		ZalvovanS.SendGameLog(3001, 1, "pc3", new HashMap<String, Object>());
		awaitRecord("game", "logId", 3001);
		int logKit = 0;
		for (JSONObject platform : awaitRecord("platform", "logDesc.kitName", "Log")) {
			if ("Log".equals(field(platform, "logDesc.kitName"))) logKit++;
		}
		assertEquals(1, logKit);
	}
}
