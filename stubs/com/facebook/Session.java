// Stand-in for the Facebook SDK 3.x Session: logs in StandInGraph's user with the manifest's application id; no login screen.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}
	}

	private static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

	private static Session activeSession;
	// The SDK's token cache: token and permissions of the last login that was not cleared.
	private static String cachedToken;
	private static List<String> cachedPermissions;

	private final String applicationId;
	private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
	private volatile SessionState state = SessionState.CREATED;
	private String accessToken;
	private List<String> permissions = new ArrayList<String>();

	private Session(Context context) {
		applicationId = metaDataApplicationId(context);
		if (applicationId == null) {
			throw new FacebookException("Application ID must be specified in meta-data " + APPLICATION_ID_PROPERTY);
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		return openActiveSession(activity, allowLoginUI, new ArrayList<String>(), callback);
	}

	/**
	 * A cached token opens the session without login. Otherwise, with allowLoginUI, StandInGraph's
	 * user logs in (OPENING, then OPENED with the requested permissions); without it the login fails.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
		final Session session = new Session(activity);
		activeSession = session;
		session.addCallback(callback);

		if (cachedToken != null) {
			session.accessToken = cachedToken;
			session.permissions = new ArrayList<String>(cachedPermissions);
			session.post(SessionState.OPENED, null);
		} else if (false == allowLoginUI) {
			session.post(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("No cached access token and login UI not allowed"));
		} else {
			session.post(SessionState.OPENING, null);
			session.grant(permissions);
			session.accessToken = "EAA" + UUID.randomUUID().toString().replace("-", "");
			StandInGraph.TOKENS.put(session.accessToken, StandInGraph.meId);
			cachedToken = session.accessToken;
			cachedPermissions = new ArrayList<String>(session.permissions);
			session.post(SessionState.OPENED, null);
		}
		return session;
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public final String getApplicationId() {
		return applicationId;
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public final void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * The user grants the requested permissions; the callbacks then get OPENED_TOKEN_UPDATED with
	 * the session's new permission list. When "me/permissions" is unreachable the SDK cannot check
	 * the grant: the callbacks get the state unchanged with the error.
	 */
	public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		if (false == isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
		}
		if (StandInGraph.UNREACHABLE.contains("me/permissions")) {
			post(state, new FacebookException("Could not reach graph.facebook.com"));
			return;
		}
		grant(newPermissionsRequest.permissions);
		if (accessToken != null && accessToken.equals(cachedToken)) {
			cachedPermissions = new ArrayList<String>(permissions);
		}
		post(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	/**
	 * The stand-in's login starts no activity, so no result is ever pending here.
	 */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final void closeAndClearTokenInformation() {
		if (accessToken != null) {
			StandInGraph.TOKENS.remove(accessToken);
		}
		cachedToken = null;
		cachedPermissions = null;
		accessToken = null;
		state = SessionState.CLOSED;
		post(SessionState.CLOSED, null);
	}

	static void reset() {
		activeSession = null;
		cachedToken = null;
		cachedPermissions = null;
	}

	private void grant(List<String> requested) {
		for (String permission : requested) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
	}

	private void post(final SessionState newState, final Exception exception) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A close that came first wins over a login still on its way.
				if (state == SessionState.CLOSED && newState != SessionState.CLOSED) {
					return;
				}
				state = newState;
				for (StatusCallback callback : callbacks) {
					callback.call(Session.this, newState, exception);
				}
			}
		});
	}

	private static String metaDataApplicationId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object value = info.metaData == null ? null : info.metaData.get(APPLICATION_ID_PROPERTY);
			return value == null ? null : String.valueOf(value).trim();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return "{Session state:" + state + ", token:" + (accessToken == null ? "null" : "ACCESS_TOKEN_REMOVED") + ", appId:" + applicationId + "}";
	}
}
