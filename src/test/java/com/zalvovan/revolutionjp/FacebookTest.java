/*
 * Robolectric tests of FacebookImpl's profile, friend, invite, app request, posting and deferred
 * deep link calls against StandInGraph and channel server state. Each test starts signed in with
 * channel 1 connected and three friends that differ in whether they play and whether they are
 * linked. This shows each query's filtering by which friends come back. Listeners write into
 * answer, and awaitAnswer waits for it and then idles the main looper before the test asserts.
 * text flattens a result and its profiles into one comparable line.
 */
package com.zalvovan.revolutionjp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.facebook.StandInGraph;
import com.zalvovan.Facebook;
import com.zalvovan.Result;
import com.zalvovan.facebook.FacebookImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.server.Channel;
import standin.server.LogServer;

/** FacebookImpl's social calls, with Facebook connected for the signed-in player. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private final FacebookImpl facebook = FacebookImpl.getInstance();
	/**
	 * Holds the latest listener answer as text. It stays null until a listener fires, and
	 * awaitAnswer waits on that.
	 */
	private final AtomicReference<String> answer = new AtomicReference<String>();

	@Before
	public void connectFacebook() throws Exception {
		// The prefix match accepts the connect only when its second value is 0.
		ChannelTest.startSignedIn();
		Host.call(() -> ZalvovanS.ConnectToChannel(1), "OnConnectToChannel(1, 0");
		// Friends: f1 plays and is linked to player p1, f2 plays but is linked to nobody, f3 does not play.
		StandInGraph.FRIENDS.add(friend("f1", "Friend One", true));
		StandInGraph.FRIENDS.add(friend("f2", "Friend Two", true));
		StandInGraph.FRIENDS.add(friend("f3", "Friend Three", false));
		// Links f1 to player p1 on channel 1. f2 stays unlinked, so the friend and inviter queries
		// can show that they leave it out.
		Channel.link("1", "f1", "p1");
	}

	private static JSONObject friend(String id, String name, boolean installed) throws Exception {
		return new JSONObject().put("id", id).put("name", name).put("installed", installed);
	}

	private static JSONObject appRequest(String id, String fromId) throws Exception {
		// Builds a request from fromId to the signed-in user. The sender's name is "n" plus its
		// id, so f1 reads as nf1 in text output.
		return new JSONObject().put("id", id).put("from", new JSONObject().put("id", fromId).put("name", "n" + fromId))
				.put("to", new JSONObject().put("id", StandInGraph.meId));
	}

	private static String text(Result result, List<Facebook.FacebookProfile> profiles) {
		// Starts with the result code, and each profile adds " player/facebook/name", for example
		// "0 p1/f1/Friend One". A null list gives the code alone.
		StringBuilder text = new StringBuilder(String.valueOf(result.getCode()));
		for (Facebook.FacebookProfile profile : profiles == null ? Collections.<Facebook.FacebookProfile>emptyList() : profiles) {
			text.append(' ').append(profile.getPlayerID()).append('/').append(profile.getFacebookID()).append('/').append(profile.getName());
		}
		return text.toString();
	}

	/** Idles the main looper until a listener has answered (10 s at most). */
	private String awaitAnswer() throws Exception {
		Host.until(answer::get);
		// Idling after the answer arrives lets any main-looper work queued by then run before the
		// value is read.
		shadowOf(Looper.getMainLooper()).idle();
		return answer.get();
	}

	private String lastPost(String field) throws Exception {
		// Takes the newest recorded post and throws if none exists. optString gives an empty
		// string when the field is absent.
		JSONObject post = StandInGraph.POSTS.get(StandInGraph.POSTS.size() - 1);
		return post.getString("path") + " " + post.optString(field);
	}

	@Test
	public void myProfileIsThePlayerAndFacebookUser() throws Exception {
		facebook.requestMyProfile((result, profile) -> answer.set(text(result, Collections.singletonList(profile))));
		assertEquals("0 " + ZalvovanS.GetPlayerId() + "/" + StandInGraph.meId + "/" + StandInGraph.meName, awaitAnswer());
	}

	@Test
	public void friendsAreThoseWhoPlayAndHaveAPlayer() throws Exception {
		facebook.requestFBFriends((result, profiles) -> answer.set(text(result, profiles)));
		// f2 plays but has no player and f3 does not play, so only f1 comes back, with its linked
		// player p1.
		assertEquals("0 p1/f1/Friend One", awaitAnswer());
	}

	@Test
	public void inviteSendsRequestsToFriendsWhoDoNotPlay() throws Exception {
		facebook.inviteFriends("come play", "Invite", (result, ids) -> answer.set(result.getCode() + " " + ids));
		// Only f3 lacks the game, so it alone is invited and receives the app request.
		assertEquals("0 [f3]", awaitAnswer());
		assertEquals("f3", StandInGraph.APP_REQUESTS.get(0).getJSONObject("to").getString("id"));
	}

	@Test
	public void invitersAreRequestSendersWithAPlayer() throws Exception {
		StandInGraph.APP_REQUESTS.add(appRequest("r1", "f1"));
		StandInGraph.APP_REQUESTS.add(appRequest("r2", "f9"));
		facebook.requestInviters((result, profiles) -> answer.set(text(result, profiles)));
		// r2's sender f9 has no linked player, so only f1's request becomes an inviter, named nf1.
		assertEquals("0 p1/f1/nf1", awaitAnswer());
	}

	@Test
	public void deleteInvitersDeletesTheRequestsOfThosePlayers() throws Exception {
		StandInGraph.APP_REQUESTS.add(appRequest("r1", "f1"));
		StandInGraph.APP_REQUESTS.add(appRequest("r2", "f9"));
		List<String> players = new ArrayList<String>();
		players.add("p1");
		// Deleting by player p1 finds r1 through f1's link, and r2 remains.
		facebook.deleteInviters(players, result -> answer.set(String.valueOf(result.getCode())));
		assertEquals("0", awaitAnswer());
		assertEquals(1, StandInGraph.APP_REQUESTS.size());
		assertEquals("r2", StandInGraph.APP_REQUESTS.get(0).getString("id"));
	}

	@Test
	public void feedDialogPostsFieldsWithExtrasLast() throws Exception {
		// This argument pattern goes through the feed dialog. The extras map's link value is what
		// the recorded feed_dialog post carries.
		facebook.postStatusUpdate("name", null, "a", null, null, Collections.singletonMap("link", "b"),
				result -> answer.set(String.valueOf(result.getCode())));
		assertEquals("0", awaitAnswer());
		assertEquals("feed_dialog b", lastPost("link"));
	}

	@Test
	public void directStatusUpdateAsksToPublishThenPosts() throws Exception {
		// With a message and no extras, the post goes to me/feed after the publish permission step
		// and carries "hello" as its message.
		facebook.postStatusUpdate("hello", "name", null, null, null, (String) null, result -> answer.set(String.valueOf(result.getCode())));
		assertEquals("0", awaitAnswer());
		assertEquals("me/feed hello", lastPost("message"));
	}

	@Test
	public void photoIsPostedWithItsMessage() throws Exception {
		Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		facebook.postPhoto("look", image, result -> answer.set(String.valueOf(result.getCode())));
		assertEquals("0", awaitAnswer());
		assertEquals("me/photos look", lastPost("message"));
	}

	@Test
	public void publishPermissionRequestWithoutNetworkAnswersPostAndPhoto() throws Exception {
		// Making me/permissions unreachable fails the publish permission request. The status post
		// and the photo post must both answer 65539.
		StandInGraph.UNREACHABLE.add("me/permissions");
		facebook.postStatusUpdate("hello", "name", null, null, null, (String) null, result -> answer.set(String.valueOf(result.getCode())));
		assertEquals("65539", awaitAnswer());
		// Cleared so awaitAnswer waits for the photo answer instead of returning the earlier one.
		answer.set(null);
		facebook.postPhoto("look", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), result -> answer.set(String.valueOf(result.getCode())));
		assertEquals("65539", awaitAnswer());
	}

	@Test
	public void connectWhoseMeFallbackFailsIsAnswered() throws Exception {
		// Disconnects first so the connect starts over. With app-scoped ids off and "me"
		// unreachable, the connect must end with code 1.
		Host.call(() -> ZalvovanS.DisconnectFromChannel(1), "OnDisconnectFromChannelSuccess");
		StandInGraph.appScopedIds = false;
		StandInGraph.UNREACHABLE.add("me");
		assertEquals("OnConnectToChannel(1, 1, [])", Host.call(() -> ZalvovanS.ConnectToChannel(1), "OnConnectToChannel"));
	}

	@Test
	public void deferredAppLinkIsSentAsDeepLinkLog() throws Exception {
		String campaign = "c" + System.nanoTime();
		// A unique campaign name lets the poll find this test's record among any other platform
		// log records.
		StandInGraph.deferredAppLink = Uri.parse("revolutionjp://open?campaignName=" + campaign + "&adSetName=set&adName=ad");
		facebook.fetchDeferredAppLinkData();
		// Polls the platform log until a record's logDesc carries this campaign.
		Host.until(() -> {
			for (LogServer.Record record : LogServer.records("platform")) {
				JSONObject desc = record.fields.optJSONObject("logDesc");
				if (desc != null && campaign.equals(desc.optString("Campaign_Name"))) answer.set(desc.toString());
			}
			return answer.get();
		});
		assertNotNull("no deep link log", answer.get());
		JSONObject desc = new JSONObject(answer.get());
		assertEquals("facebookDeepLink", desc.getString("api"));
		assertEquals(StandInGraph.deferredAppLink.toString(), desc.getString("DeepLink"));
		// The ad set and ad names come from the link's query, and src_sdk must read Facebook.
		assertEquals("set ad Facebook", desc.getString("ADSet_Name") + " " + desc.getString("AD_Name") + " " + desc.getString("src_sdk"));
	}
}
