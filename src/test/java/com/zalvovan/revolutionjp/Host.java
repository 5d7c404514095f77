package com.zalvovan.revolutionjp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.storage.ChannelDataManager;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import net.zalvovan.m.billing.raven.internal.LogManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.nativeside.NativeSide;
import standin.server.StandInServer;
import standin.server.Twitter;

/** The host's part in tests: the running GameActivity, the server stand-in and the native callbacks. */
public final class Host {
	private Host() {}

	/** The device's ANDROID_ID (Robolectric's device has none), which the SDK sends as its device key. */
	public static final String DEVICE_ID = "9774d56d682e549c";

	/** Starts GameActivity and the server stand-in at the manifest's gate address, with twitter4j and the billing log pointed at it; clears recorded callbacks. */
	public static GameActivity startGame() throws Exception {
		NativeSide.clear();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		String gate = activity.getPackageManager()
				.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
				.metaData.getString("com.zalvovan.gate.host");
		StandInServer.start(gate);
		// twitter4j's own configuration points it at the Twitter stand-in on the same server.
		String twitter = gate + Twitter.PREFIX;
		System.setProperty("twitter4j.restBaseURL", twitter + "/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", twitter + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", twitter + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", twitter + "/oauth/access_token");
		// The billing library's log goes to the billing log on the same server.
		LogManager.setUrl(gate + "/billing/log");
		return activity;
	}

	/** Idles the main looper until a native callback starting with prefix arrives (10 s at most). */
	public static String await(String prefix) throws InterruptedException {
		String call = until(() -> NativeSide.last(prefix));
		if (call == null) throw new AssertionError("no native callback " + prefix + " in " + NativeSide.calls());
		return call;
	}

	/** Clears the recorded callbacks, runs the bridge call and waits for the callback starting with prefix. */
	public static String call(Runnable bridgeCall, String prefix) throws InterruptedException {
		NativeSide.clear();
		bridgeCall.run();
		return await(prefix);
	}

	/** Idles the main looper until check gives a value other than null or false (10 s at most); that value or null. */
	public static <T> T until(Supplier<T> check) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = check.get();
			if (value != null && !Boolean.FALSE.equals(value)) return value;
			Thread.sleep(20);
		}
		return null;
	}

	/** Forgets the channel ids earlier tests linked on this device, so the next sign-in connects none. */
	public static void forgetChannels(Context context) {
		for (String name : ChannelManager.getInstance().getChannelKeys()) {
			ChannelDataManager.setConnectedChannelID(context, name, null);
		}
	}

	/** Sets a field that tests must reset: a static one when owner is its class, else owner's own. */
	public static void setField(Object owner, String name, Object value) throws ReflectiveOperationException {
		boolean isStatic = owner instanceof Class;
		Field field = (isStatic ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		field.set(isStatic ? null : owner, value);
	}

	/** The game's start up to its session: GameActivity started, zone "real", logs on, OnSessionCreated received. */
	public static GameActivity createSession() throws Exception {
		GameActivity activity = startGame();
		ZalvovanS.SetZone("real");
		ZalvovanS.SetUseLog(true);
		ZalvovanS.CreateSession(activity);
		await("OnSessionCreated");
		return activity;
	}

	/** The game's start: a session created, no channel linked by earlier tests, signed in; callbacks cleared. */
	public static GameActivity signIn() throws Exception {
		GameActivity activity = createSession();
		forgetChannels(activity);
		call(ZalvovanS::SignIn, "OnSignInSuccess");
		NativeSide.clear();
		return activity;
	}
}
