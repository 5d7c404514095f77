/*
 * Connects a game session to Facebook through the Facebook Android SDK and runs the game's
 * Facebook features. Sign-in opens the SDK's active session, then resolves the user's app-scoped
 * ID from /me/ids_for_business, falling back to /me. That ID and the access token are stored in
 * ChannelDataManager, and the game-server player lookup is handed to ChannelManager. The friend,
 * inviter, invite, profile and posting methods each check for an activity, the SDK class and an
 * open active session, and some also check for a game token, before sending Graph requests or
 * calling the auth server through ChannelNetwork. Results usually reach listeners via
 * runOnUiThread. A separate path fetches deferred app-link data into static fields and sends it as
 * a log.
 */
package com.zalvovan.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AppLinkData;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.zalvovan.Configuration;
import com.zalvovan.Facebook;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.storage.UtilsDataManager;
import com.zalvovan.util.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton plugin for the Facebook channel, reached through getInstance. The private constructor
 * stops other code from creating instances. All per-user state lives in the SDK's active session
 * and in ChannelDataManager, not in instance fields.
 */
public class FacebookImpl implements IChannel {
	/**
	 * A class name, not a package. Utils.containsClass checks for it so that code touching
	 * com.facebook types runs only when the SDK is on the classpath. signIn, signOut, autoSignIn
	 * and facebookChannelLogout check the same string written out as a literal.
	 */
	private static final String PACKAGE_NAME = "com.facebook.Settings";
	/**
	 * Plugin version string. The constructor logs it, isNewVersion compares it with the stored
	 * value, and sendNewVersion reports it when it changes.
	 */
	private static final String VERSION = "1.0.1.4000";

	/**
	 * Deep-link attribution values are static, so every caller shares them.
	 * fetchDeferredAppLinkData writes them and sendLog reads them. Each stays null until a fetched
	 * target URI supplies it.
	 */
	private static String adName;
	private static String adSetName;
	private static String campaignName;
	private static String deepLink;

	private static final String TAG = FacebookImpl.class.getName();

	@Override
	public String getName() {
		return "Facebook";
	}

	@Override
	public String getCode() {
		// Channel code sent to the auth server by setChannel and the requestProfiles overloads,
		// and passed to every ZalvovanLog call here.
		return "1";
	}

	@Override
	public String getIdKey() {
		// This is the same key that the requestProfiles overloads read from each player object in
		// the auth server's reply.
		return "facebookKey";
	}

	@Override
	public boolean provideOption() {
		return true;
	}

	@Override
	public boolean provideCancelOption() {
		return true;
	}

	@Override
	public boolean checkConfiguration() { return true; }

	@Override
	public void print() {
		// The SDK version is read only after the class check passes. Touching Settings without the
		// SDK on the classpath would fail when the class is resolved.
		boolean isExistPackage = Utils.containsClass(PACKAGE_NAME);
		if (false == isExistPackage) {
			Log.i(TAG, "Not found Facebook SDK");
		} else {
			android.util.Log.i(TAG, "Facebook SDK version " + Settings.getSdkVersion());
		}
	}

	@Override
	public void initialize() {
	}

	@Override
	public void signIn(final Session.ConnectToChannelListener connectToChannelListener) {
		// The class check runs first, but the version report below does not depend on it. That
		// report goes out even when the SDK is missing.
		boolean isExistFacebookSDK = Utils.containsClass("com.facebook.Settings");
		if (ActivityManager.getInstance().getActivity() != null) {
			// isNewVersion stores VERSION as a side effect, so sendNewVersion fires at most once
			// for each change of the stored version.
			if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
				String channelName = "Facebook";
				String channelVersion = VERSION;
				String gameCode = ConfigurationImpl.getInstance().getGameCode();
				FacebookLog.sendNewVersion(channelName, channelVersion, gameCode);
			}
		}

		// This return keeps the session code below from running without the SDK. Without it,
		// loading com.facebook.Session would fail.
		if (false == isExistFacebookSDK) {
			String message = "Facebook SDK not found";
			Log.e(TAG, message);
			Result result = new Result(196611, message);
			connectToChannelListener.onConnect(result, new ArrayList<>());
			return;
		}

		com.facebook.Session session = com.facebook.Session.getActiveSession();
		// A session that exists but is not opened goes through openActiveSession again. Only an
		// opened session skips the login UI.
		if (session == null || false == session.isOpened()) {
			// The SDK can call this callback several times as the session moves through states. It
			// is removed only after an error or once the session is open. Intermediate states are
			// just logged, so the listener hears exactly once from this callback.
			com.facebook.Session.StatusCallback statusCallback = new com.facebook.Session.StatusCallback() {

				@Override
				public void call(com.facebook.Session session, SessionState state, Exception exception) {
					Log.v(TAG, "session : " + session);
					Log.v(TAG, "state : " + state);
					Log.v(TAG, "exception : " + exception);

					if (exception != null) {
						// An explicit cancel and service error 4201 both produce the same 131073
						// cancel result. Any other service error code is reported under
						// FACEBOOK_DOMAIN with the code itself.
						if (exception instanceof FacebookOperationCanceledException) {
							Result result = new Result(
									131073,
									"Try facebook login. but user canceled"
							);
							connectToChannelListener.onConnect(result, new ArrayList<>());
						} else if (exception instanceof FacebookServiceException) {
							FacebookServiceException facebookServiceException = ((FacebookServiceException) exception);
							// getRequestError is dereferenced without a null check. A service
							// exception with no request error would throw here instead of
							// reporting.
							int errorCode = facebookServiceException.getRequestError().getErrorCode();
							if (4201 == errorCode) {
								Result result = new Result(
										131073,
										"Try facebook login. but user canceled"
								);
								connectToChannelListener.onConnect(result, new ArrayList<>());
							} else {
								Result result = new Result(
										"FACEBOOK_DOMAIN",
										errorCode,
										"Facebook service error:" + errorCode
								);
								connectToChannelListener.onConnect(result, new ArrayList<>());
							}
						} else {
							// Every exception that is neither a cancel nor a service exception,
							// network failures included, maps to code 65539.
							Result result = new Result(65539, "Facebook network Error");
							connectToChannelListener.onConnect(result, new ArrayList<>());
						}

						// Removing the callback stops later state changes of the same active
						// session from calling onConnect a second time.
						session.removeCallback(this);
						return;
					}

					if (session != null && session.isOpened()) {
						// The callback is removed only after the business-ID request has been
						// started. Both steps are needed so that the reopening state change cannot
						// repeat the request.
						requestIDsForBusiness(session, connectToChannelListener);
						session.removeCallback(this);
					} else {
						Log.v(TAG, "facebookChannelLogin facebook state : " + state);
					}
				}
			};

			final Activity activity = ActivityManager.getInstance().getActivity();
			// The session is opened on the UI thread because openActiveSession may launch the
			// login activity.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// This is the shared Facebook.facebookPermissions list itself, not a copy.
					// user_friends and email are added to it permanently. The contains checks keep
					// repeated sign-ins from adding duplicates.
					List<String> permissions = Facebook.facebookPermissions;
					if (permissions != null) {
						if (permissions.contains("user_friends") == false) {
							permissions.add("user_friends");
						} else {
							Log.v(TAG, "user_friends already included");
						}
						if (permissions.contains("email") == false) {
							permissions.add("email");
						} else {
							Log.v(TAG, "email already included");
						}
					} else {
						Log.v(TAG, "facebookPermissions is null");

						// With no configured list, a local list holds just the two required
						// permissions. The shared field stays null.
						permissions = new ArrayList<String>();
						permissions.add("user_friends");
						permissions.add("email");
					}

					Log.v(TAG, "permissions : " + permissions);
					// Passing true lets the SDK show the login UI. Its result comes back through
					// onActivityResult, which forwards it to the session.
					com.facebook.Session.openActiveSession(activity, true, permissions, statusCallback);
				}
			});
		} else {
			// An already open session goes straight to ID resolution without touching the UI
			// thread.
			requestIDsForBusiness(session, connectToChannelListener);
		}
	}

	@Override
	public void autoSignIn(final Session.ChannelSignInListener channelSignInListener) {
		// The SDK is checked before any com.facebook call, as in signIn.
		if (false == Utils.containsClass("com.facebook.Settings")) {
			String message = "Facebook SDK not found";
			Log.e(TAG, message);
			channelSignInListener.onChannelSignIn(new Result(196611, message), getName());
			return;
		}

		com.facebook.Session session = com.facebook.Session.getActiveSession();
		Log.v(TAG, "try to facebook autoSignIn : " + session);

		// The version report happens here only when an activity exists, the same rule signIn
		// follows.
		if (ActivityManager.getInstance().getActivity() != null) {
			if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
				String channelName = "Facebook";
				String channelVersion = VERSION;
				String gameCode = ConfigurationImpl.getInstance().getGameCode();
				FacebookLog.sendNewVersion(channelName, channelVersion, gameCode);
			}
		}

		// As in signIn, only an opened session skips openActiveSession. A session that exists but
		// is closed is reopened.
		if (session == null || false == session.isOpened()) {
			final Activity activity = ActivityManager.getInstance().getActivity();
			com.facebook.Session.StatusCallback statusCallback = new com.facebook.Session.StatusCallback() {

				@Override
				public void call(com.facebook.Session session, SessionState state, Exception exception) {
					Log.v(TAG, "facebook autoSignIn call. state : " + state + ", exception : " + exception);

					if (exception != null) {
						// The error mapping is the same as in signIn: cancel or 4201 gives 131073,
						// other service errors give FACEBOOK_DOMAIN with the code, and the rest
						// give 65539. The only difference is that the result is collected into one
						// variable and reported once.
						Result result;
						if (exception instanceof FacebookOperationCanceledException) {
							result = new Result(
									131073,
									"Try facebook login. but user canceled"
							);
						} else if (exception instanceof FacebookServiceException) {
							FacebookServiceException facebookServiceException = ((FacebookServiceException) exception);
							int errorCode = facebookServiceException.getRequestError().getErrorCode();
							if (4201 == errorCode) {
								result = new Result(
										131073,
										"Try facebook login. but user canceled"
								);
							} else {
								result = new Result(
										"FACEBOOK_DOMAIN",
										errorCode,
										"Facebook service error:" + errorCode
								);
							}
						} else {
							result = new Result(65539, "Facebook network Error");
						}

						channelSignInListener.onChannelSignIn(result, getName());
						// The callback is removed after the listener call so that later session
						// state changes do not report again.
						session.removeCallback(this);
						return;
					}

					if (session != null && session.isOpened()) {
						facebookAutoSignInCheckAccessToken(session, channelSignInListener);
						session.removeCallback(this);
					} else {
						Log.v(TAG, "facebookAutoSignIn facebook state : " + state);
					}
				}
			};
			// With false, the SDK opens the session only from a cached token and does not show the
			// login UI.
			com.facebook.Session.openActiveSession(activity, false, statusCallback);
		} else {
			facebookAutoSignInCheckAccessToken(session, channelSignInListener);
		}
	}

	@Override
	public void signOut(Session.DisconnectFromChannelListener listener) {
		boolean isExistFacebookSDK = Utils.containsClass("com.facebook.Settings");
		if (false == isExistFacebookSDK) {
			if (listener != null) {
				Result result = new Result(196611, "Facebook SDK not found");
				listener.onDisconnect(result);
			}
			return;
		}

		Context context = ActivityManager.getInstance().getApplicationContext();
		// Both values are cleared first, so the stored channel state is empty even if closing the
		// session below has no effect.
		ChannelDataManager.setConnectedChannelID(context, getName(), null);
		ChannelDataManager.setChannelToken(context, getName(), null);

		com.facebook.Session session = com.facebook.Session.getActiveSession();
		if (session != null) {
			if (session.isOpened()) {
				// closeAndClearTokenInformation also clears the SDK's cached token, so a later
				// autoSignIn has nothing to reopen from.
				session.closeAndClearTokenInformation();
				Log.d(TAG, "Facebook logout success");
			} else {
				Log.d(TAG, "Facebook session is closed");
			}
		} else {
			Log.d(TAG, "Facebook session is null");
		}

		if (listener != null) {
			Result result = new Result(Result.SUCCESS, "Success");
			listener.onDisconnect(result);
		}
	}

	@Override
	public void setChannel(String playerID, String targetPlayerID, String gameToken, final Session.ConnectToChannelListener connectToChannelListener) {
		Context context = ActivityManager.getInstance().getApplicationContext();
		// The token is null after signOut or before any sign-in. The map then carries a null value
		// for channelAccessToken.
		String channelAccessToken = ChannelDataManager.getChannelToken(context, getName());
		Map<String, String> additionalParams = new HashMap<String, String>();
		additionalParams.put("channelAccessToken", channelAccessToken);

		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String resultData) {
				// A transport failure skips parsing, and the result from HttpAsyncTask reaches the
				// listener unchanged.
				if (result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(resultData);
						// getInt and getString throw when a key is missing, so a reply without
						// resultCode, resultMessage or errorCode becomes code 196613 with the JSON
						// message.
						int resultCode = jsonObject.getInt("resultCode");
						String resultMessage = jsonObject.getString("resultMessage");
						int errorCode = jsonObject.getInt("errorCode");

						// Only resultCode 200 counts as success. Any other value becomes 65538,
						// with all three server fields in the message for diagnosis.
						if (200 == resultCode) {
							result = new Result(Result.SUCCESS, "Success");
						} else {
							result = new Result(
									65538,
									"Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + resultMessage
							);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						result = new Result(196613, e.getMessage());
					}
				}

				connectToChannelListener.onConnect(result, new ArrayList<>());
			}
		};

		String authUrl = SessionImpl.getInstance().getUrl("authUrl");
		String gameCode = Configuration.getGameCode();
		String deviceKey = SessionImpl.getInstance().getDeviceKey();
		// Two device identifiers go to the server: the session's device key and the Android ID
		// from Utils.getAndroidID.
		String nmDeviceKey = Utils.getAndroidID(context);

		ChannelNetwork.setChannel(
				additionalParams,
				authUrl,
				getCode(),
				gameToken,
				gameCode,
				playerID,
				deviceKey,
				targetPlayerID,
				nmDeviceKey,
				httpAsyncTaskListener
		);
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean isExistFacebookSDK = Utils.containsClass(PACKAGE_NAME);
		if (isExistFacebookSDK) {
			// request code used by the Facebook SDK login flow
			if (requestCode == 0xFACE) {
				com.facebook.Session session = com.facebook.Session.getActiveSession();
				// A null active session means there is no pending login flow to complete, so the
				// result is dropped.
				if (session != null) {
					final Activity activity = ActivityManager.getInstance().getActivity();
					session.onActivityResult(activity, requestCode, resultCode, data);
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	/**
	 * Package-private. It returns true exactly when the stored version string differs from
	 * VERSION, and stores VERSION at the same time. The first call after an upgrade returns true
	 * and every later call returns false.
	 */
	boolean isNewVersion(Context context) {
		String savedVersion = FacebookDataManager.getVersion(context);

		boolean isNew = false;
		// savedVersion is dereferenced directly, so this relies on FacebookDataManager.getVersion
		// returning a non-null string.
		if (false == savedVersion.equals(VERSION)) {
			FacebookDataManager.setVersion(context, VERSION);
			isNew = true;
		}

		return isNew;
	}

	/**
	 * Checks the token during silent sign-in by calling /me/ids_for_business with the session. On
	 * a matching app entry it stores the channel ID and token and reports success. There is no /me
	 * fallback and no player lookup here, unlike the interactive path. Each exit calls
	 * onChannelSignIn once.
	 */
	private void facebookAutoSignInCheckAccessToken(final com.facebook.Session session, final Session.ChannelSignInListener channelSignInListener) {
		final Activity activity = ActivityManager.getInstance().getActivity();
		Request.Callback callback = new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "/me/ids_for_business callback " + response);

				// Each early return below hands the listener a 65538 result with a message that
				// names the missing part.
				if (response == null) {
					Log.d(TAG, "facebook autoSignIn fail");
					Result result = new Result(
							65538,
							"Facebook(/me/ids_for_business) response is null"
					);
					channelSignInListener.onChannelSignIn(result, getName());
					return;
				}

				GraphObject graphObject = response.getGraphObject();
				FacebookRequestError facebookRequestError = response.getError();
				// Three cases are possible: neither a graph object nor an error, an error (whether
				// or not a graph object is present), or a graph object with no error, which falls
				// through to parsing.
				if (graphObject == null && facebookRequestError == null) {
					Log.d(TAG, "facebook autoSignIn fail");
					Result result = new Result(
							65538,
							"Facebook(/me/ids_for_business) GraphObject &  FacebookRequestError is null"
					);
					channelSignInListener.onChannelSignIn(result, getName());
					return;
				} else if (facebookRequestError != null) {
					int facebookErrorCode = facebookRequestError.getErrorCode();
					// Error 190 is named invalid token in the log. The stored channel ID and token
					// are cleared and the session closed, so the next autoSignIn does not keep
					// reusing the rejected token.
					if (190 == facebookErrorCode) {
						Log.v(TAG, "facebook errorCode is EC_INVALID_TOKEN(190). facebook logout");
						facebookChannelLogout(null);
					}
					Log.d(TAG, "facebook autoSignIn fail");
					Result result = new Result(
							65538,
							response.getError().toString()
					);
					// This builds the message from response.getError() again. It is the same
					// object held in facebookRequestError.
					channelSignInListener.onChannelSignIn(result, getName());
					return;
				}

				GraphObject responseGraphObject = response.getGraphObject();
				JSONObject jsonObject = responseGraphObject.getInnerJSONObject();
				if (jsonObject == null) {
					Log.d(TAG, "facebook autoSignIn fail");
					Result result = new Result(
							65538,
							"Facebook(/me/ids_for_business) innerJSONObject is null"
					);
					channelSignInListener.onChannelSignIn(result, getName());
					return;
				}

				// The app ID is compared with each data entry's app.id. The user's ID for this app
				// is the id of the entry that matches.
				String applicationId = session.getApplicationId();
				try {
					if (jsonObject.has("data")) {
						JSONArray dataJsonArray = jsonObject.getJSONArray("data");
						boolean isGetMyId = false;
						// Only the first matching entry is used, and break stops the loop there.
						// Entries for other apps sharing the business are skipped.
						for (int i=0; i<dataJsonArray.length(); i++) {
							JSONObject infoJsonObject = dataJsonArray.getJSONObject(i);
							// getJSONObject and getString throw when app or its id is missing. One
							// malformed entry fails the whole sign-in with code 196613.
							JSONObject appJObject = infoJsonObject.getJSONObject("app");
							String appId = appJObject.getString("id");
							if (applicationId.equals(appId)) {
								isGetMyId = true;

								String id = infoJsonObject.getString("id");
								String accessToken = session.getAccessToken();

								StringBuffer stringBuffer = new StringBuffer();
								stringBuffer.append("Facebook\n");
								stringBuffer.append("channelID : ");
								stringBuffer.append(id);

								Log.d(TAG, stringBuffer.toString());

								// The activity is used as the Context for storage. The ID and
								// token are written before success is reported, so listeners can
								// read them at once.
								ChannelDataManager.setConnectedChannelID(activity, getName(), id);
								ChannelDataManager.setChannelToken(activity, getName(), accessToken);

								Log.d(TAG, "facebook autoSignIn success");
								Result result = new Result(Result.SUCCESS, "Success");
								channelSignInListener.onChannelSignIn(result, getName());
								break;
							}
						}

						// Reaching this point means the data array held no entry for this app,
						// which can include an empty array.
						if (isGetMyId == false) {
							String errorMessage = "Your application is not set 'Business API'\ncheck 'App-Scoped User ID Sharing'";
							Log.e(TAG, errorMessage);
							Result result = new Result(65538, errorMessage);
							channelSignInListener.onChannelSignIn(result, getName());
						}
					} else {
						String errorMessage = "Facebook error \"data\" is empty";
						Log.e(TAG, errorMessage);
						Result result = new Result(65538, errorMessage);
						channelSignInListener.onChannelSignIn(result, getName());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Result result = new Result(196613, e.getMessage());
					channelSignInListener.onChannelSignIn(result, getName());
				}
			}
		};

		// The Graph request is built and run from the UI thread. The timeout is given in seconds
		// and converted to milliseconds, so a setting of 30 becomes 30000 ms.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RequestBatch requestBatch = new RequestBatch();

				int httpTimeOutSec = Configuration.getHttpTimeOutSec();
				requestBatch.setTimeout(httpTimeOutSec * 1000);
				Request request = new Request(session, "/me/ids_for_business", null, HttpMethod.GET, callback);
				requestBatch.add(request);
				requestBatch.executeAsync();
			}
		});
	}


	/**
	 * Same steps as signOut. It is used internally, with a null listener, when the Graph API
	 * rejects the token during silent sign-in.
	 */
	private void facebookChannelLogout(Session.DisconnectFromChannelListener listener) {
		boolean isExistFacebookSDK = Utils.containsClass("com.facebook.Settings");
		if (false == isExistFacebookSDK) {
			if (listener != null) {
				Result result = new Result(196611, "Facebook SDK not found");
				listener.onDisconnect(result);
			}
			return;
		}

		Context context = ActivityManager.getInstance().getApplicationContext();
		ChannelDataManager.setConnectedChannelID(context, getName(), null);
		ChannelDataManager.setChannelToken(context, getName(), null);

		com.facebook.Session session = com.facebook.Session.getActiveSession();
		if (session != null) {
			if (session.isOpened()) {
				session.closeAndClearTokenInformation();
				Log.d(TAG, "Facebook logout success");
			} else {
				Log.d(TAG, "Facebook session is closed");
			}
		} else {
			Log.d(TAG, "Facebook session is null");
		}

		if (listener != null) {
			Result result = new Result(Result.SUCCESS, "Success");
			listener.onDisconnect(result);
		}
	}

	/**
	 * Interactive-sign-in step that resolves the app-scoped user ID. On a match it stores the ID
	 * and token and passes connectToChannelListener to
	 * ChannelManager.requestPlayerInfoByChannelID. With no match it falls back to
	 * requestFacebookMe. Other failures call onConnect here with an empty list.
	 */
	private void requestIDsForBusiness(final com.facebook.Session session, final Session.ConnectToChannelListener connectToChannelListener) {
		final Activity activity = ActivityManager.getInstance().getActivity();

		Request.Callback callback = new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "/me/ids_for_business callback " + response);

				// Missing responses and responses without a graph object, including Graph error
				// responses, all collapse into one 65538 result. The Facebook error detail is not
				// passed on.
				if (response == null || response.getGraphObject() == null) {
					Result result = new Result(65538, "Facebook response is null");
					connectToChannelListener.onConnect(result, new ArrayList<>());
					return;
				}

				GraphObject responseGraphObject = response.getGraphObject();
				JSONObject jsonObject = responseGraphObject.getInnerJSONObject();
				if (jsonObject == null) {
					Result result = new Result(65538, "Facebook response is null");
					connectToChannelListener.onConnect(result, new ArrayList<>());
					return;
				}

				// The ID is taken from the session that was passed in, so the match is checked
				// against the app this session was opened for.
				final String applicationId = session.getApplicationId();

				try {
					if (jsonObject.has("data")) {
						JSONArray dataJsonArray = jsonObject.getJSONArray("data");
						boolean isGetMyId = false;
						for (int i=0; i<dataJsonArray.length(); i++) {
							JSONObject infoJsonObject = dataJsonArray.getJSONObject(i);
							JSONObject appJOject = infoJsonObject.getJSONObject("app");
							String appId = appJOject.getString("id");
							// The first entry whose app ID matches is used, and break ends the
							// loop so the listener is handed on only once.
							if (applicationId.equals(appId)) {
								isGetMyId = true;

								String id = infoJsonObject.getString("id");
								String accessToken = session.getAccessToken();

								StringBuffer stringBuffer = new StringBuffer();
								stringBuffer.append("Facebook\n");
								stringBuffer.append("channelID : ");
								stringBuffer.append(id);

								Log.d(TAG, stringBuffer.toString());

								// Storage happens before the player lookup, so ChannelManager and
								// later setChannel calls can read the stored token.
								ChannelDataManager.setConnectedChannelID(activity, getName(), id);
								ChannelDataManager.setChannelToken(activity, getName(), accessToken);

								ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), id, connectToChannelListener);
								break;
							}
						}

						if (isGetMyId == false) {
							// No app-scoped ID for this app: fall back to /me
							Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");
							Log.e(TAG, "//                                  ERROR                                   //");
							Log.e(TAG, "// Your application is not set 'Business API'.                            //");
							Log.e(TAG, "// Go to the Facebook developer center, check 'App-Scoped User ID Sharing'. //");
							Log.e(TAG, "//////////////////////////////////////////////////////////////////////////////");

							// The fallback makes a second Graph call. From here on,
							// requestFacebookMe owns the listener.
							requestFacebookMe(session, connectToChannelListener);
						}
					} else {
						// A reply with no data key fails immediately. Only a present but
						// non-matching array triggers the /me fallback.
						Result result = new Result(65538, "Facebook error \"data\" is empty");
						connectToChannelListener.onConnect(result, new ArrayList<>());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Result result = new Result(196613, "Fail to JSONException");
					connectToChannelListener.onConnect(result, new ArrayList<>());
				}
			}
		};

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RequestBatch requestBatch = new RequestBatch();

				int httpTimeOutSec = Configuration.getHttpTimeOutSec();
				requestBatch.setTimeout(httpTimeOutSec * 1000);
				Request request = new Request(session, "/me/ids_for_business", null, HttpMethod.GET, callback);
				requestBatch.add(request);
				requestBatch.executeAsync();
			}
		});
	}

	/**
	 * Fallback ID resolution. It takes the id from /me as the channel ID, stores it with the
	 * session token, and continues to the player lookup just as the business-ID path does.
	 */
	private void requestFacebookMe(final com.facebook.Session session, final Session.ConnectToChannelListener connectToChannelListener) {
		final Activity activity = ActivityManager.getInstance().getActivity();

		Request.Callback callback = new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "/me callback :" + response);

				if (response == null || response.getGraphObject() == null) {
					Result result = new Result(65538, "Facebook response is null");
					connectToChannelListener.onConnect(result, new ArrayList<>());
					return;
				}

				// A graph object was checked above, but its inner JSON object is used without a
				// null check.
				JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
				try {
					// Without an id key the listener gets 65538. An id that is present but not a
					// string can still reach the JSONException branch.
					if (jsonObject.has("id")) {
						String id = jsonObject.getString("id");
						String accessToken = session.getAccessToken();

						ChannelDataManager.setConnectedChannelID(activity, getName(), id);
						ChannelDataManager.setChannelToken(activity, getName(), accessToken);

						ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), id, connectToChannelListener);
					} else {
						Result result = new Result(65538, "Facebook error \"id\" is empty");
						connectToChannelListener.onConnect(result, new ArrayList<>());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Result result = new Result(196613, "Fail to JSONException");
					connectToChannelListener.onConnect(result, new ArrayList<>());
				}
			}
		};

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RequestBatch requestBatch = new RequestBatch();

				int httpTimeOutSec = Configuration.getHttpTimeOutSec();
				requestBatch.setTimeout(httpTimeOutSec * 1000);
				Request request = new Request(session, "/me", null, HttpMethod.GET, callback);
				requestBatch.add(request);
				requestBatch.executeAsync();
			}
		});
	}

	/**
	 * Reads the Facebook user's id and name from /me and combines them with the current game
	 * player ID into a FacebookProfile. The listener is called once with either the profile or
	 * null.
	 */
	public void requestMyProfile(final Facebook.RequestMyProfileListener requestMyProfileListener) {
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = ActivityManager.getInstance().getActivity();
		// With no activity there is no UI thread to post to, so this failure is reported
		// synchronously on the caller's thread. Every later path posts through runOnUiThread.
		if (activity == null) {
			String message = "Session is not created. call API\nboolean session.createSession(Activity activity)";
			Log.e(TAG, message);
			Result result = new Result(Result.NOT_READY, message);
			requestMyProfileListener.onReceived(result, null);
			return;
		}

		String gameToken = sessionImpl.getGameToken();
		// The game token is checked before the SDK. Without a game sign-in, the error is NOT_READY
		// even when the SDK is missing.
		if (TextUtils.isEmpty(gameToken)) {
			String message = "GameToken is null. call API\n" +
					"void session.SignIn(SignInListener listener);";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(Result.NOT_READY, message);
					requestMyProfileListener.onReceived(result, null);
				}
			});
			return;
		}

		boolean isExistFacebookSDK = Utils.containsClass(PACKAGE_NAME);
		if (false == isExistFacebookSDK) {
			String message = "Facebook SDK not found";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(196611, "Facebook SDK not found");
					requestMyProfileListener.onReceived(result, null);
				}
			});
			return;
		}

		com.facebook.Session session = com.facebook.Session.getActiveSession();
		if (session == null || false == session.isOpened()) {
			String message = "Facebook session is null or not opened";
			Log.w(TAG, message);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(Result.NOT_READY, "Facebook session is null or not opened");
					requestMyProfileListener.onReceived(result, null);
				}
			});
			return;
		}

		Request.Callback callback = new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "facebook /me callback" + response);

				// A Graph error response has no graph object. In that case its text is appended to
				// the 65538 message.
				if (response.getGraphObject() == null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Result result = new Result(65538, "facebook error" + String.valueOf(response));
							requestMyProfileListener.onReceived(result, null);
						}
					});
					return;
				}

				JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
				// optString returns an empty string for a missing key, so the profile may carry an
				// empty id or name instead of failing.
				String id = jsonObject.optString("id");
				String name = jsonObject.optString("name");

				// The player ID is read when the response arrives, not when the request was made.
				// A sign-in change in between shows up here.
				final String playerID = sessionImpl.getPlayerID();
				final Facebook.FacebookProfile facebookProfile = new Facebook.FacebookProfile(playerID, id, name);

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The profile-fetch log is sent on the UI thread, just before success is
						// reported.
						ZalvovanLog.getMyProfile(getCode());

						Result result = new Result(Result.SUCCESS, "Success");
						requestMyProfileListener.onReceived(result, facebookProfile);
					}
				});
			}
		};

		// The session is copied into a final local so the Runnable can capture it.
		final com.facebook.Session finalSession = session;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RequestBatch requestBatch = new RequestBatch();

				int httpTimeOutSec = Configuration.getHttpTimeOutSec();
				requestBatch.setTimeout(httpTimeOutSec * 1000);
				Request request = new Request(finalSession, "/me", null, HttpMethod.GET, callback);
				requestBatch.add(request);
				requestBatch.executeAsync();
			}
		});
	}

	/**
	 * Central delivery point for friend results. A null listener is only logged. With no activity,
	 * the listener is called directly on the current thread; otherwise the call is posted to the
	 * UI thread.
	 */
	private void responseRequestFriends(
			final Facebook.RequestFriendsListener requestFriendsListener,
			final Result result,
			final List<Facebook.FacebookProfile> facebookProfileList
	) {
		Activity activity = ActivityManager.getInstance().getActivity();
		if (requestFriendsListener == null) {
			Log.v(TAG, "listener is null");
		} else if (activity == null) {
			Log.w(TAG, "activity is null");
			requestFriendsListener.onReceived(result, facebookProfileList);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					requestFriendsListener.onReceived(result, facebookProfileList);
				}
			});
		}
	}

	/**
	 * Second step of requestFBFriends. It sends the friends' Facebook IDs to the auth server,
	 * which answers with the subset that are game players. Each returned player becomes a
	 * FacebookProfile named from facebookNameMap. Every outcome goes through
	 * responseRequestFriends.
	 */
	private void requestProfiles(
			final List<String> facebookIDList,
			final Map<String, String> facebookNameMap,
			final Facebook.RequestFriendsListener requestFriendsListener
	) {
		SessionImpl sessionImpl = SessionImpl.getInstance();
		String authURL = sessionImpl.getUrl("authUrl");
		String playerID = sessionImpl.getPlayerID();
		String channelCode = getCode();
		String gameCode = Configuration.getGameCode();
		String gameToken = sessionImpl.getGameToken();

		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String resultData) {
				if (result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(resultData);
						// A missing resultCode defaults to -1 and so takes the error branch. A
						// missing resultMessage throws and becomes 196613.
						int resultCode = jsonObject.optInt("resultCode", -1);
						String resultMessage = jsonObject.getString("resultMessage");

						if (200 != resultCode) {
							Result response = new Result(
									65538,
									"auth server error. resultCode : " + resultCode + ", resultMessage : " + resultMessage
							);

							responseRequestFriends(requestFriendsListener, response, null);
						} else {
							JSONObject resultJsonObject = jsonObject.getJSONObject("resultData");
							// count is only logged. The list is built from the players array
							// itself, whatever count says.
							int count = resultJsonObject.optInt("count", -1);
							Log.v(TAG, "player count : " + count);
							JSONArray playersJsonArray = resultJsonObject.getJSONArray("players");

							List<Facebook.FacebookProfile> facebookProfileList = new ArrayList<Facebook.FacebookProfile>();
							for (int i=0; i<playersJsonArray.length(); i++) {
								JSONObject playerJsonObject = playersJsonArray.getJSONObject(i);
								String playerID = playerJsonObject.optString("playerId");
								String facebookID = playerJsonObject.optString("facebookKey");

								// Players that lack either ID are dropped from the result without
								// any error.
								if (TextUtils.isEmpty(playerID) || TextUtils.isEmpty(facebookID)) {
									continue;
								}

								// The name comes from the /me/friends reply. A key the friends
								// call did not return gets a null name.
								String name = null;
								if (facebookNameMap.containsKey(facebookID)) {
									name = facebookNameMap.get(facebookID);
								}

								Facebook.FacebookProfile facebookProfile = new Facebook.FacebookProfile(playerID, facebookID, name);
								facebookProfileList.add(facebookProfile);
							}

							Log.v(TAG, "facebookProfileList : " + facebookProfileList);

							// Logs the number of profiles returned. The second argument is always
							// 0 here.
							ZalvovanLog.getBuddyList(facebookProfileList.size(), 0, getCode());

							Result response = new Result(Result.SUCCESS, "Success");
							responseRequestFriends(requestFriendsListener, response, facebookProfileList);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result response = new Result(196613, e.getMessage());
						responseRequestFriends(requestFriendsListener, response, null);
					}
				} else {
					// A transport-level failure reaches the listener with the HttpAsyncTask result
					// unchanged.
					responseRequestFriends(requestFriendsListener, result, null);
				}
			}
		};

		ChannelNetwork.profiles(
				authURL,
				playerID,
				channelCode,
				gameCode,
				facebookIDList,
				gameToken,
				httpAsyncTaskListener
		);
	}

	/**
	 * Lists the user's Facebook friends who also play the game. It first reads /me/friends, then
	 * asks the auth server through requestProfiles which of those IDs are players. Each outcome
	 * reaches the listener once through responseRequestFriends.
	 */
	public void requestFBFriends(final Facebook.RequestFriendsListener requestFriendsListener) {
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			String message = "Session is not created. call API\nboolean session.createSession(Activity activity)";
			Log.e(TAG, message);
			Result result = new Result(Result.NOT_READY, message);
			responseRequestFriends(requestFriendsListener, result, null);
			return;
		}

		String gameToken = sessionImpl.getGameToken();
		if (TextUtils.isEmpty(gameToken)) {
			String message = "GameToken is null. call API\n" +
					"void session.SignIn(SignInListener listener);";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(Result.NOT_READY, message);
					responseRequestFriends(requestFriendsListener, result, null);
				}
			});
			return;
		}

		boolean isExistFacebookSDK = Utils.containsClass(PACKAGE_NAME);
		if (false == isExistFacebookSDK) {
			String message = "Facebook SDK not found";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(196611, "Facebook SDK not found");
					responseRequestFriends(requestFriendsListener, result, null);
				}
			});
			return;
		}

		com.facebook.Session session = com.facebook.Session.getActiveSession();
		if (session == null || false == session.isOpened()) {
			String message = "Facebook session is null or not opened";
			Log.w(TAG, message);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(Result.NOT_READY, "Facebook session is null or not opened");
					responseRequestFriends(requestFriendsListener, result, null);
				}
			});
			return;
		}

		Request.Callback callback = new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "facebook /me/friends callback" + response);

				if (response.getGraphObject() == null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Result result = new Result(65538, "facebook error" + String.valueOf(response));
							responseRequestFriends(requestFriendsListener, result, null);
						}
					});
					return;
				}

				JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
				try {
					// A reply without data throws and yields 196613. The List plus contains check
					// removes duplicate IDs while keeping first-seen order, and only the first
					// name seen for an ID is kept.
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					List<String> facebookIdList = new ArrayList<String>();
					Map<String, String> facebookNameMap = new HashMap<String, String>();
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject dataJsonObject = jsonArray.getJSONObject(i);
						String id = dataJsonObject.getString("id");
						if (false == facebookIdList.contains(id)) {
							facebookIdList.add(id);

							String name = dataJsonObject.optString("name");
							facebookNameMap.put(id, name);
						}
					}
					Log.v(TAG, "facebookIdList : " + facebookIdList);
					// No friends means success with an empty list, without any auth server call.
					if (0 == facebookIdList.size()) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ZalvovanLog.getBuddyList(0, 0,	getCode());

								Result result = new Result(Result.SUCCESS, "Success");
								responseRequestFriends(requestFriendsListener, result, new ArrayList<Facebook.FacebookProfile>());
							}
						});

						return;
					}

					// The callback's own thread makes the auth server call. No UI-thread hop is
					// needed because responseRequestFriends does that itself.
					requestProfiles(facebookIdList, facebookNameMap, requestFriendsListener);
				} catch (JSONException e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Result result = new Result(196613, e.getMessage());
							responseRequestFriends(requestFriendsListener, result, null);
						}
					});
				}
			}
		};

		final com.facebook.Session finalSession = session;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Bundle parameter = new Bundle();
				// One request asks for up to 5000 friends. The callback reads only this reply's
				// data array and does not follow further pages.
				parameter.putString("limit", "5000");

				RequestBatch requestBatch = new RequestBatch();

				int httpTimeOutSec = Configuration.getHttpTimeOutSec();
				requestBatch.setTimeout(httpTimeOutSec * 1000);
				Request request = new Request(finalSession, "/me/friends", parameter, HttpMethod.GET, callback);
				requestBatch.add(request);
				requestBatch.executeAsync();
			}
		});
	}

	/**
	 * Shows the Facebook requests dialog, limited to friends not yet using the app. On completion
	 * it reports the recipient IDs read from the dialog result. A game token is not required here.
	 */
	public void inviteFriends(final String inviteMessage, final String title, final Facebook.InviteFriendsListener inviteFriendsListener) {
		SessionImpl.getInstance();

		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			String message = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
			Log.e(TAG, message);
			Result result = new Result(Result.NOT_READY, message);
			inviteFriendsListener.onInvite(result, new ArrayList<String>());
			return;
		}

		boolean isExistFacebookSDK = Utils.containsClass(PACKAGE_NAME);
		if (false == isExistFacebookSDK) {
			String message = "Facebook SDK not found";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(196611, "Facebook SDK not found");
					inviteFriendsListener.onInvite(result, new ArrayList<String>());
				}
			});
			return;
		}

		// The message is required. An empty or null message fails with 196610 before the session
		// check.
		if (TextUtils.isEmpty(inviteMessage)) {
			String message = "message is null or empty";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(196610, "message is null or empty");
					inviteFriendsListener.onInvite(result, new ArrayList<String>());
				}
			});
			return;
		}

		com.facebook.Session session = com.facebook.Session.getActiveSession();
		if (session == null || false == session.isOpened()) {
			Log.d(TAG, "Facebook session is null or not opened");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(Result.NOT_READY, "Facebook session is null or not opened");
					inviteFriendsListener.onInvite(result, new ArrayList<String>());
				}
			});
			return;
		}

		final com.facebook.Session finalSession = session;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Bundle parameters = new Bundle();
				// A title is added only when non-empty, so the dialog uses its default otherwise.
				if (false == TextUtils.isEmpty(title)) {
					parameters.putString("title", title);
				}
				parameters.putString("message", inviteMessage);
				// app_non_users limits the dialog's friend list to people who have not used the
				// app.
				parameters.putString("filters", "app_non_users");

				// The dialog is built and shown inside the UI-thread Runnable, since WebDialog is
				// a view-based dialog.
				WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder(activity, finalSession, parameters).setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						Log.d(TAG, "values : " + values);
						if (error != null) {
							Log.d(TAG, "error : " + error);

							if (error instanceof FacebookOperationCanceledException) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Result result = new Result(131073, "Request cancelled");
										inviteFriendsListener.onInvite(result, new ArrayList<String>());
									}
								});
							} else if (error instanceof FacebookServiceException) {
								FacebookServiceException facebookServiceException = ((FacebookServiceException) error);
								final int errorCode = facebookServiceException.getRequestError().getErrorCode();
								// Here 4201 is reported under FACEBOOK_DOMAIN together with its
								// code. Every other service error code becomes 65539.
								if (4201 == errorCode) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Result result = new Result(
													"FACEBOOK_DOMAIN",
													errorCode,
													"Facebook service error:" + errorCode
											);
											inviteFriendsListener.onInvite(result, new ArrayList<String>());
										}
									});
								} else {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Result result = new Result(65539, "Facebook network Error");
											inviteFriendsListener.onInvite(result, new ArrayList<String>());
										}
									});
								}
							} else {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Result result = new Result(65539, "Facebook network Error");
										inviteFriendsListener.onInvite(result, new ArrayList<String>());
									}
								});
							}
						} else {
							// A completion with no request id is reported as a cancel (131073),
							// just as when the user closes the dialog.
							final String requestId = values.getString("request");
							if (requestId != null) {
								final Result result = new Result(Result.SUCCESS, "Success");
								List<String> invitedFacebookIDList = new ArrayList<String>();
								int index = 0;

								// Recipients arrive as keys to[0], to[1] and so on, read until the
								// first missing index. With to[0] and to[1] present and to[2]
								// absent, the list holds two IDs.
								while (true) {
									String key = "to[" + index + "]";
									if (values.containsKey(key)) {
										String facebookID = values.getString(key);
										invitedFacebookIDList.add(facebookID);
										index++;
									} else {
										break;
									}
								}
								Log.v(TAG, "invitedFacebookIDList : " + invitedFacebookIDList);
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										inviteFriendsListener.onInvite(result, invitedFacebookIDList);
									}
								});

								Log.v(TAG, "invitedFacebookIDList.size() : " + invitedFacebookIDList.size());
								// The invite log is sent only when at least one recipient was
								// returned. It runs on the dialog's callback thread, not in the
								// posted Runnable.
								if (0 < invitedFacebookIDList.size()) {
									ZalvovanLog.getInviteList(getCode(), invitedFacebookIDList.size());
								}
							} else {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Result result = new Result(131073, "Request cancelled");
										inviteFriendsListener.onInvite(result, new ArrayList<String>());
									}
								});
							}
						}
					}
				}).build();

				requestsDialog.show();
			}
		});
	}

	/**
	 * Inviter variant of the profile lookup. The parsing is the same as the friends overload, but
	 * the listener is called directly on whichever thread HttpAsyncTask delivers on, not through
	 * responseRequestFriends. Success also logs the inviter list.
	 */
	private void requestProfiles(
			final List<String> facebookIDList,
			final Map<String, String> facebookNameMap,
			final Facebook.RequestInvitersListener requestInvitersListener
	) {
		SessionImpl sessionImpl = SessionImpl.getInstance();
		String gameToken = sessionImpl.getGameToken();
		String authURL = sessionImpl.getUrl("authUrl");
		String playerID = sessionImpl.getPlayerID();
		String channelCode = getCode();
		String gameCode = Configuration.getGameCode();

		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String resultData) {
				if (result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(resultData);
						// As in the friends overload, a missing resultCode becomes -1 and fails as
						// a server error.
						int resultCode = jsonObject.optInt("resultCode", -1);
						String resultMessage = jsonObject.getString("resultMessage");

						if (200 != resultCode) {
							Result response = new Result(
									65538,
									"auth server error. resultCode : " + resultCode + ", resultMessage : " + resultMessage
							);
							requestInvitersListener.onReceived(response, null);
						} else {
							JSONObject resultJsonObject = jsonObject.getJSONObject("resultData");
							int count = resultJsonObject.optInt("count", -1);
							Log.v(TAG, "player count : " + count);
							JSONArray playersJsonArray = resultJsonObject.getJSONArray("players");

							List<Facebook.FacebookProfile> facebookProfileList = new ArrayList<Facebook.FacebookProfile>();
							for (int i=0; i<playersJsonArray.length(); i++) {
								JSONObject playerJsonObject = playersJsonArray.getJSONObject(i);
								String playerID = playerJsonObject.optString("playerId");
								String facebookID = playerJsonObject.optString("facebookKey");

								if (TextUtils.isEmpty(playerID) || TextUtils.isEmpty(facebookID)) {
									continue;
								}

								String name = null;
								if (facebookNameMap.containsKey(facebookID)) {
									name = facebookNameMap.get(facebookID);
								}

								Facebook.FacebookProfile facebookProfile = new Facebook.FacebookProfile(playerID, facebookID, name);
								facebookProfileList.add(facebookProfile);
							}

							Log.v(TAG, "facebookProfileList : " + facebookProfileList);

							ZalvovanLog.getInviterList(getCode());

							Result response = new Result(Result.SUCCESS, "Success");
							requestInvitersListener.onReceived(response, facebookProfileList);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Result response = new Result(196613, e.getMessage());
						requestInvitersListener.onReceived(response, null);
					}
				} else {
					requestInvitersListener.onReceived(result, null);
				}
			}
		};

		ChannelNetwork.profiles(
				authURL,
				playerID,
				channelCode,
				gameCode,
				facebookIDList,
				gameToken,
				httpAsyncTaskListener
		);
	}

	/**
	 * Lists the game players who sent the user app requests. It reads /me/apprequests, gathers
	 * each sender's ID and name, and then resolves those IDs to players with requestProfiles. Here
	 * the SDK check comes before the game token check.
	 */
	public void requestInviters(final Facebook.RequestInvitersListener requestInvitersListener) {
		final SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			String message = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
			Log.e(TAG, message);
			Result result = new Result(Result.NOT_READY, message);
			requestInvitersListener.onReceived(result, null);
			return;
		}

		boolean isExistFacebookSDK = Utils.containsClass(PACKAGE_NAME);
		if (false == isExistFacebookSDK) {
			String message = "Facebook SDK not found";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(196611, "Facebook SDK not found");
					requestInvitersListener.onReceived(result, null);
				}
			});
			return;
		}

		String gameToken = sessionImpl.getGameToken();
		if (TextUtils.isEmpty(gameToken)) {
			String message = "GameToken is null. call API\n" +
					"void session.SignIn(SignInListener listener);";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(Result.NOT_READY, message);
					requestInvitersListener.onReceived(result, null);
				}
			});
			return;
		}

		com.facebook.Session session = com.facebook.Session.getActiveSession();
		if (session == null || false == session.isOpened()) {
			String message = "Facebook session is null or not opened";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(Result.NOT_READY, "Facebook session is null or not opened");
					requestInvitersListener.onReceived(result, null);
				}
			});
			return;
		}

		Request.Callback callback = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "facebook /me/apprequests callback" + response);
				// A response with no graph object is reported directly on the callback thread,
				// with no UI-thread hop.
				if (response.getGraphObject() == null) {
					Result result = new Result(65538, "facebook error" + response);
					requestInvitersListener.onReceived(result, null);
					return;
				}
				JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
				List<String> inviterFacebbokIDList = new ArrayList<String>();
				Map<String, String> facebookNameMap = new HashMap<String, String>();
				try {
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject dataJsonObject = jsonArray.getJSONObject(i);
						// Each request must have a from object with an id. A request without one
						// throws, and the whole call fails with 196613.
						JSONObject fromJsonObject = dataJsonObject.getJSONObject("from");

						String id = fromJsonObject.getString("id");
						// A sender with several pending requests is listed once, and the name from
						// that sender's first request is kept.
						if (false == inviterFacebbokIDList.contains(id)) {
							inviterFacebbokIDList.add(id);

							String name = fromJsonObject.optString("name");
							facebookNameMap.put(id, name);
						}
					}
					Log.v(TAG, "inviterFacebbokIDList : " + inviterFacebbokIDList);
					// No requests at all gives success with an empty list and still sends the
					// inviter log.
					if (0 == inviterFacebbokIDList.size()) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ZalvovanLog.getInviterList(getCode());

								Result result = new Result(Result.SUCCESS, "Success");
								requestInvitersListener.onReceived(result, new ArrayList<Facebook.FacebookProfile>());
							}
						});
						return;
					}
					requestProfiles(inviterFacebbokIDList, facebookNameMap, requestInvitersListener);
				} catch (JSONException e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Result result = new Result(196613, e.getMessage());
							requestInvitersListener.onReceived(result, null);
						}
					});
				}
			}
		};

		final com.facebook.Session finalSession = session;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RequestBatch requestBatch = new RequestBatch();

				int httpTimeOutSec = Configuration.getHttpTimeOutSec();
				requestBatch.setTimeout(httpTimeOutSec * 1000);
				Request request = new Request(finalSession, "/me/apprequests", null, HttpMethod.GET, callback);
				requestBatch.add(request);
				requestBatch.executeAsync();
			}
		});
	}

	/**
	 * Last step of deleteInviters. It reads all app requests, keeps those whose sender is in
	 * facebookKeyList, and deletes each kept request by its id in one batch. The listener may be
	 * null.
	 */
	private void requestAppRequests(List<String> facebookKeyList, Facebook.DeleteInvitersListener deleteInvitersListener) {
		SessionImpl.getInstance();
		final Activity activity = ActivityManager.getInstance().getActivity();
		// The session is re-read here without an open check. deleteInviters already checked it
		// before the asynchronous profile lookup.
		final com.facebook.Session session = com.facebook.Session.getActiveSession();
		final List<String> finalFacebookKeyList = facebookKeyList;
		Request.Callback callback = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "facebook /me/apprequests callback " + response);
				if (response.getGraphObject() == null) {
					if (deleteInvitersListener != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Result result = new Result(65538, "facebook error " + String.valueOf(response));
								deleteInvitersListener.onDelete(result);
							}
						});
					}
					return;
				}
				JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
				try {
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					List<String> idList = new ArrayList<String>();
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject dataJsonObject = jsonArray.getJSONObject(i);
						JSONObject fromJsonObject = dataJsonObject.getJSONObject("from");
						String fromId = fromJsonObject.getString("id");
						// Requests from senders outside the resolved keys are left untouched.
						if (false == finalFacebookKeyList.contains(fromId)) {
							continue;
						}

						String id = dataJsonObject.getString("id");
						// The request id, not the sender id, is the Graph object that gets
						// deleted. Duplicate ids are collected only once.
						if (false == idList.contains(id)) {
							idList.add(id);
						}
					}

					Log.v(TAG, "count : " + idList.size() + ", idList : " + idList);
					// When no request matched, the delete log is still sent and success reported
					// without any DELETE call.
					if (0 == idList.size()) {
						ZalvovanLog.deleteInviters(getCode());

						if (deleteInvitersListener != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Result result = new Result(Result.SUCCESS, "Success");
									deleteInvitersListener.onDelete(result);
								}
							});
						}
						return;
					}

					RequestBatch requestBatch = new RequestBatch();
					int httpTimeOutSec = Configuration.getHttpTimeOutSec();
					requestBatch.setTimeout(httpTimeOutSec * 1000);
					// One DELETE request per request id. Each callback only logs its response, so
					// a failed delete does not change the reported result.
					for (final String id : idList) {
						Request.Callback deleteCallback = new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								Log.d(TAG, "facebook " + id + " delete callback" + response);
							}
						};
						Request request = new Request(session, id, null, HttpMethod.DELETE, deleteCallback);
						requestBatch.add(request);
					}
					// executeAsync only queues the batch. The success below is reported without
					// waiting for the delete responses.
					requestBatch.executeAsync();

					ZalvovanLog.deleteInviters(getCode());

					if (deleteInvitersListener != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Result result = new Result(Result.SUCCESS, "Success");
								deleteInvitersListener.onDelete(result);
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (deleteInvitersListener != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Result result = new Result(196613, e.getMessage());
								deleteInvitersListener.onDelete(result);
							}
						});
					}
				}
			}
		};

		// Only the first GET is started from the UI thread. The DELETE batch is built inside the
		// callback, on whatever thread delivers it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RequestBatch requestBatch = new RequestBatch();

				int httpTimeOutSec = Configuration.getHttpTimeOutSec();
				requestBatch.setTimeout(httpTimeOutSec * 1000);
				Request request = new Request(session, "/me/apprequests", null, HttpMethod.GET, callback);
				requestBatch.add(request);
				requestBatch.executeAsync();
			}
		});
	}

	/**
	 * First step of deleteInviters. It sends inviterPlayerIDList to the auth server profiles
	 * endpoint, collects each returned player's facebookKey, and then passes those keys on to
	 * requestAppRequests. Listener calls are posted to the UI thread.
	 */
	private void requestProfiles(final List<String> inviterPlayerIDList, final Facebook.DeleteInvitersListener deleteInvitersListener) {
		SessionImpl sessionImpl = SessionImpl.getInstance();
		final Activity activity = ActivityManager.getInstance().getActivity();

		String authURL = sessionImpl.getUrl("authUrl");
		String playerID = sessionImpl.getPlayerID();
		String channelCode = getCode();
		String gameCode = Configuration.getGameCode();
		String gameToken = sessionImpl.getGameToken();

		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String resultData) {
				if (result.isSuccess()) {
					try {
						JSONObject jsonObject = new JSONObject(resultData);
						final int resultCode = jsonObject.optInt("resultCode", -1);
						final String resultMessage = jsonObject.getString("resultMessage");

						if (200 != resultCode) {
							if (deleteInvitersListener != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Result result = new Result(
												65538,
												"auth server error. resultCode : " + resultCode + ", resultMessage : " + resultMessage
										);
										deleteInvitersListener.onDelete(result);
									}
								});
							}
						} else {
							JSONObject resultJsonObject = jsonObject.getJSONObject("resultData");
							int count = resultJsonObject.optInt("count", -1);
							Log.v(TAG, "player count : " + count);
							JSONArray playersJsonArray = resultJsonObject.getJSONArray("players");

							List<String> facebookKeyList = new ArrayList<String>();
							for (int i=0; i<playersJsonArray.length(); i++) {
								JSONObject playerJsonObject = playersJsonArray.getJSONObject(i);
								// Players without a facebookKey are skipped, so those inviters
								// cannot have their requests matched.
								if (false == playerJsonObject.has("facebookKey")) {
									continue;
								}
								String facebookKey = playerJsonObject.getString("facebookKey");
								facebookKeyList.add(facebookKey);
							}

							Log.v(TAG, "facebookKeyList : " + facebookKeyList);
							// No keys means nothing on Facebook to delete. The log is sent and
							// success reported without reading app requests.
							if (0 == facebookKeyList.size()) {
								ZalvovanLog.deleteInviters(getCode());

								if (deleteInvitersListener != null) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Result result = new Result(Result.SUCCESS, "Success");
											deleteInvitersListener.onDelete(result);
										}
									});
								}
								return;
							}
							requestAppRequests(facebookKeyList, deleteInvitersListener);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Result result = new Result(196613, e.getMessage());
								deleteInvitersListener.onDelete(result);
							}
						});
					}
				} else {
					if (deleteInvitersListener != null) {
						final Result finalResult = result;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								deleteInvitersListener.onDelete(finalResult);
							}
						});
					}
				}
			}
		};

		ChannelNetwork.profiles(
				authURL,
				playerID,
				channelCode,
				gameCode,
				inviterPlayerIDList,
				gameToken,
				httpAsyncTaskListener
		);
	}

	/**
	 * Removes the Facebook app requests sent by the given game players. After its checks it chains
	 * requestProfiles (player IDs to Facebook keys), then requestAppRequests (matching request
	 * ids), then a DELETE batch. The first two failures call the listener directly without a null
	 * check.
	 */
	public void deleteInviters(List<String> inviterPlayerIDList, final Facebook.DeleteInvitersListener deleteInvitersListener) {
		SessionImpl sessionImpl = SessionImpl.getInstance();

		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			String message = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
			Log.e(TAG, message);
			Result result = new Result(Result.NOT_READY, message);
			deleteInvitersListener.onDelete(result);
			return;
		}

		boolean isExistFacebookSDK = Utils.containsClass(PACKAGE_NAME);
		if (false == isExistFacebookSDK) {
			String message = "Facebook SDK not found";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(196611, "Facebook SDK not found");
					deleteInvitersListener.onDelete(result);
				}
			});
			return;
		}


		String gameToken = sessionImpl.getGameToken();
		if (TextUtils.isEmpty(gameToken)) {
			String message = "GameToken is null. call API\n" +
					"void session.SignIn(SignInListener listener);";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(Result.NOT_READY, message);
					deleteInvitersListener.onDelete(result);
				}
			});
			return;
		}

		// A null or empty list fails with 196610 before the session check, so nothing goes over
		// the network.
		if (inviterPlayerIDList == null || 0 == inviterPlayerIDList.size()) {
			String message = "inviterPlayerIDList is null or size 0";
			Log.e(TAG, message);
			if (deleteInvitersListener != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Result result = new Result(196610, "inviterPlayerIDList is null or size 0");
						deleteInvitersListener.onDelete(result);
					}
				});
			}
			return;
		}

		com.facebook.Session session = com.facebook.Session.getActiveSession();
		if (session == null || false == session.isOpened()) {
			String message = "Facebook session is null or not opened";
			Log.w(TAG, message);
			if (deleteInvitersListener != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Result result = new Result(Result.NOT_READY, "Facebook session is null or not opened");
						deleteInvitersListener.onDelete(result);
					}
				});
			}
			return;
		}

		// Control passes to the asynchronous chain, and this method returns before anything is
		// deleted.
		requestProfiles(inviterPlayerIDList, deleteInvitersListener);
	}

	/**
	 * Posts directly to /me/feed with the message and any non-empty optional fields. Its callers
	 * have already confirmed publish_actions. The post counts as a success only if the reply has
	 * an id, and in that case the story log is sent.
	 */
	private void meFeed
		(final com.facebook.Session session,
			final String feedMessage,
			final String name,
			final String picture,
			final String link,
			final String caption,
			final String description,
			final Facebook.PostStatusUpdateListener postFeedListener
	) {
		SessionImpl.getInstance();
		final Activity activity = ActivityManager.getInstance().getActivity();

		Request.Callback callback = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "facebook /me/feed callback " + response);

				if (response.getGraphObject() == null) {
					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							Result result = new Result(65538, "facebook error " + String.valueOf(response));
							postFeedListener.onPost(result);
						}
					});
					return;
				}

				JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
				Log.d(TAG, jsonObject.toString());

				try {
					// getString throws when the reply has no id, so a reply without an id becomes
					// a 196613 result rather than success.
					String id = jsonObject.getString("id");
					Log.d(TAG, "id : " + id);

					ZalvovanLog.postStory(getCode());

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Result result = new Result(Result.SUCCESS, "Success");
							postFeedListener.onPost(result);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Result result = new Result(196613, e.getMessage());
							postFeedListener.onPost(result);
						}
					});
				}
			}
		};

		// The parameters are built on the caller's thread and captured by the Runnable.
		// feedMessage goes in even when empty, while the other fields are added only when
		// non-empty.
		Bundle paramters = new Bundle();
		paramters.putString("message", feedMessage);
		if (false == TextUtils.isEmpty(name)) {
			paramters.putString("name", name);
		}
		if (false == TextUtils.isEmpty(picture)) {
			paramters.putString("picture", picture);
		}
		if (false == TextUtils.isEmpty(link)) {
			paramters.putString("link", link);
		}
		if (false == TextUtils.isEmpty(caption)) {
			paramters.putString("caption", caption);
		}
		if (false == TextUtils.isEmpty(description)) {
			paramters.putString("description", description);
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RequestBatch requestBatch = new RequestBatch();

				int httpTimeOutSec = Configuration.getHttpTimeOutSec();
				requestBatch.setTimeout(httpTimeOutSec * 1000);
				Request request = new Request(session, "/me/feed", paramters, HttpMethod.POST, callback);
				requestBatch.add(request);
				requestBatch.executeAsync();
			}
		});
	}

	/**
	 * Dialog-based feed post. It needs no publish permission because the user confirms the post in
	 * the Feed dialog. Named fields are added only when non-empty, and the extras are applied
	 * after them.
	 */
	public void postStatusUpdate
		(String name,
			String picture,
			String link,
			String caption,
			String description,
			Map<String, String> extras,
			Facebook.PostStatusUpdateListener postStatusUpdateListener
	) {
		SessionImpl.getInstance();

		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			String message = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
			Log.e(TAG, message);
			Result result = new Result(Result.NOT_READY, message);
			postStatusUpdateListener.onPost(result);
			return;
		}

		boolean isExistFacebookSDK = Utils.containsClass(PACKAGE_NAME);
		if (false == isExistFacebookSDK) {
			String message = "Facebook SDK not found";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Result result = new Result(196611, "Facebook SDK not found");
					postStatusUpdateListener.onPost(result);
				}

			});
			return;
		}

		com.facebook.Session session = com.facebook.Session.getActiveSession();
		if (session == null || false == session.isOpened()) {
			String message = "Facebook session is null or not opened";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Result result = new Result(Result.NOT_READY, "Facebook session is null or not opened");
					postStatusUpdateListener.onPost(result);
				}

			});
			return;
		}

		Bundle parameters = new Bundle();
		if (false == TextUtils.isEmpty(name)) {
			parameters.putString("name", name);
		}

		if (false == TextUtils.isEmpty(picture)) {
			parameters.putString("picture", picture);
		}

		if (false == TextUtils.isEmpty(link)) {
			parameters.putString("link", link);
		}

		if (false == TextUtils.isEmpty(caption)) {
			parameters.putString("caption", caption);
		}

		if (false == TextUtils.isEmpty(description)) {
			parameters.putString("description", description);
		}

		// Extras go in last, so an extras key equal to a named field replaces that field. For
		// example, extras with link set to another URL override the link argument.
		if (extras != null) {
			Set<String> keys = extras.keySet();
			for (String key : keys) {
				String value = extras.get(key);
				parameters.putString(key, value);
			}
		}

		// The builder is set up on the caller's thread, but build and show happen in the UI-thread
		// Runnable below.
		final WebDialog.FeedDialogBuilder feedDialogBuilder = new WebDialog.FeedDialogBuilder(activity, session, parameters);
		feedDialogBuilder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				Result result = null;
				if (error != null) {
					if (error instanceof FacebookOperationCanceledException) {
						result = new Result(131073, "Request cancelled");
					} else if (error instanceof FacebookServiceException) {
						FacebookServiceException facebookServiceException = ((FacebookServiceException) error);

						// errorCode stays 0 when the exception has no request error, so that case
						// falls through to 65539.
						int errorCode = 0;
						FacebookRequestError facebookRequestError = facebookServiceException.getRequestError();
						if (facebookRequestError != null) {
							errorCode = facebookRequestError.getErrorCode();
						}

						if (4201 == errorCode) {
							result = new Result(131073, "Request cancelled");
						} else {
							result = new Result(65539, "Network Error");
						}
					} else {
						result = new Result(65539, "Network Error");
					}
				} else {
					// A post_id in the result means the post was made. A completion without one is
					// reported as a cancel.
					final String postId = values.getString("post_id");
					if (postId != null) {
						result = new Result(Result.SUCCESS, "Success");
					} else {
						result = new Result(131073, "Request cancelled");
					}
				}

				final Result finalResult = result;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						postStatusUpdateListener.onPost(finalResult);
					}

				});
			}
		});

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebDialog feedDialog = feedDialogBuilder.build();
				feedDialog.show();
			}
		});
	}

	/**
	 * Direct feed post without a dialog. If the session lacks publish_actions, it first requests
	 * that permission, and meFeed runs only after the permission is granted. With the permission
	 * already present, it posts right away.
	 */
	public void postStatusUpdate
		(String feedMessage,
			String name,
			String picture,
			String link,
			String caption,
			String description,
			final Facebook.PostStatusUpdateListener postFeedListener
	) {
		SessionImpl.getInstance();
		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			String message = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
			Log.e(TAG, message);
			Result result = new Result(Result.NOT_READY, message);
			postFeedListener.onPost(result);
			return;
		}

		boolean isExistFacebookSDK = Utils.containsClass(PACKAGE_NAME);
		if (false == isExistFacebookSDK) {
			String message = "Facebook SDK not found";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(196611, "Facebook SDK not found");
					postFeedListener.onPost(result);
				}
			});
			return;
		}

		final com.facebook.Session session = com.facebook.Session.getActiveSession();
		if (session == null || false == session.isOpened()) {
			String message = "Facebook session is null or not opened";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Result result = new Result(Result.NOT_READY, "Facebook session is null or not opened");
					postFeedListener.onPost(result);
				}
			});
			return;
		}

		// Only the permission list of the current session is checked, and the request goes to the
		// same session.
		List<String> permissions = session.getPermissions();
		if (false == permissions.contains("publish_actions")) {
			Log.d(TAG, "permisssion check fail. request permmision : publish_actions");

			List<String> requestPermissions = new ArrayList<String>();
			requestPermissions.add("publish_actions");
			final com.facebook.Session.NewPermissionsRequest newPermissionsRequest = new com.facebook.Session.NewPermissionsRequest(
					activity,
					requestPermissions
			);
			// The one-shot callback is registered before requestNewPublishPermissions so it sees
			// the resulting state change. Removing itself first stops later state changes of the
			// shared session from triggering it again.
			session.addCallback(new com.facebook.Session.StatusCallback() {
				@Override
				public void call(com.facebook.Session session, SessionState state, Exception exception) {
					if (session != null) {
						session.removeCallback(this);
					}

					if (exception != null) {
						if (exception instanceof FacebookOperationCanceledException) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Result result = new Result(131073, "request permission. but user canceled");
									postFeedListener.onPost(result);
								}
							});
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Result result = new Result(65539, "Network Error");
									postFeedListener.onPost(result);
								}
							});
						}
					} else if (session != null && session.isOpened()) {
						// The session can reopen without the permission if the user declines it.
						// That case is reported as a cancel rather than attempting the post.
						List<String> permissions = session.getPermissions();
						if (false == permissions.contains("publish_actions")) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Result result = new Result(131073, "request permission. but user canceled");
									postFeedListener.onPost(result);
								}
							});
						} else {
							meFeed(session, feedMessage, name, picture, link, caption, description, postFeedListener);
						}
					} else {
						// Of the states that are neither an error nor open, only
						// CLOSED_LOGIN_FAILED reaches the listener. Any other state is only logged
						// and the listener is not called.
						if (SessionState.CLOSED_LOGIN_FAILED == state) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Result result = new Result(131073, "request permission. but user canceled");
									postFeedListener.onPost(result);
								}
							});
						}

						Log.v(TAG, "facebook state : " + state);
					}
				}
			});
			// The permission UI returns through onActivityResult, which forwards the result to the
			// session so this callback fires.
			session.requestNewPublishPermissions(newPermissionsRequest);
		} else {
			meFeed(session, feedMessage, name, picture, link, caption, description, postFeedListener);
		}
	}

	/**
	 * Uploads a bitmap to /me/photos with a caption. Its callers have already confirmed
	 * publish_actions. The message and image are checked only here, after any permission prompt
	 * has finished.
	 */
	private void mePhoto(final com.facebook.Session session, final String postPhotoMessage, final Bitmap image, final Facebook.PostPhotoListener postPhotoListener) {
		SessionImpl.getInstance();
		final Activity activity = ActivityManager.getInstance().getActivity();

		if (TextUtils.isEmpty(postPhotoMessage)) {
			Log.e(TAG, "message is null.");
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Result result = new Result(196610, "message is null.");
					postPhotoListener.onPost(result);
				}

			});
			return;
		}

		if (image == null) {
			Log.e(TAG, "image is null.");
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Result result = new Result(196610, "image is null.");
					postPhotoListener.onPost(result);
				}

			});
			return;
		}

		Request.Callback callback = new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				Log.d(TAG, "facebook /me/photos callback " + response);

				if (response.getGraphObject() == null) {
					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							Result result = new Result(65538, "facebook error " + String.valueOf(response));
							postPhotoListener.onPost(result);
						}
					});
					return;
				}

				JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
				Log.d(TAG, jsonObject.toString());

				try {
					String id = jsonObject.getString("id");
					Log.d(TAG, "id : " + id);

					ZalvovanLog.postStory(getCode());

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Result result = new Result(Result.SUCCESS, "Success");
							postPhotoListener.onPost(result);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Result result = new Result(196613, e.getMessage());
							postPhotoListener.onPost(result);
						}
					});
				}
			}
		};

		Bundle paramters = new Bundle();
		paramters.putString("message", postPhotoMessage);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect. The full bitmap is encoded into
		// memory before the request is made.
		image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
		// The encoded bytes go under the picture key, which the SDK request sends as the photo
		// data.
		paramters.putByteArray("picture", byteArrayOutputStream.toByteArray());

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RequestBatch requestBatch = new RequestBatch();

				int httpTimeOutSec = Configuration.getHttpTimeOutSec();
				requestBatch.setTimeout(httpTimeOutSec * 1000);
				Request request = new Request(session, "/me/photos", paramters, HttpMethod.POST, callback);
				requestBatch.add(request);
				requestBatch.executeAsync();
			}
		});
	}

	/**
	 * Photo counterpart of the direct postStatusUpdate. It uses the same checks and the same
	 * publish_actions request flow, and ends in mePhoto instead of meFeed.
	 */
	public void postPhoto(String postPhotoMessage, final Bitmap image, final Facebook.PostPhotoListener postPhotoListener) {
		SessionImpl.getInstance();

		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null) {
			String message = "Session is not created. call API\nboolean Session.createSession(Activity activity)";
			Log.e(TAG, message);
			Result result = new Result(Result.NOT_READY, message);
			postPhotoListener.onPost(result);
			return;
		}

		boolean isExistFacebookSDK = Utils.containsClass(PACKAGE_NAME);
		if (false == isExistFacebookSDK) {
			String message = "Facebook SDK not found";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Result result = new Result(196611, "Facebook SDK not found");
					postPhotoListener.onPost(result);
				}

			});
			return;
		}

		final com.facebook.Session session = com.facebook.Session.getActiveSession();
		if (session == null || false == session.isOpened()) {
			String message = "Facebook session is null or not opened";
			Log.e(TAG, message);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Result result = new Result(Result.NOT_READY, "Facebook session is null or not opened");
					postPhotoListener.onPost(result);
				}
			});
			return;
		}

		List<String> permissions = session.getPermissions();
		if (false == permissions.contains("publish_actions")) {
			Log.d(TAG, "permisssion check fail. request permmision : publish_actions");

			List<String> requestPermissions = new ArrayList<String>();
			requestPermissions.add("publish_actions");
			final com.facebook.Session.NewPermissionsRequest newPermissionsRequest = new com.facebook.Session.NewPermissionsRequest(
					activity,
					requestPermissions
			);
			session.addCallback(new com.facebook.Session.StatusCallback() {
				@Override
				public void call(com.facebook.Session session, SessionState state, Exception exception) {
					if (session != null) {
						session.removeCallback(this);
					}

					if (exception != null) {
						if (exception instanceof FacebookOperationCanceledException) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Result result = new Result(131073, "request permission. but user canceled");
									postPhotoListener.onPost(result);
								}
							});
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Result result = new Result(65539, "Network Error");
									postPhotoListener.onPost(result);
								}
							});
						}
					} else if (session != null && session.isOpened()) {
						List<String> permissions = session.getPermissions();
						if (false == permissions.contains("publish_actions")) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Result result = new Result(131073, "request permission. but user canceled");
									postPhotoListener.onPost(result);
								}

							});
						} else {
							mePhoto(session, postPhotoMessage, image, postPhotoListener);
						}
					} else {
						if (SessionState.CLOSED_LOGIN_FAILED == state) {
							activity.runOnUiThread(new Runnable() {
								@Override public void run() {
									Result result = new Result(131073, "request permission. but user canceled");
									postPhotoListener.onPost(result);
								}
							});
						}

						Log.v(TAG, "facebook state  : " + state);
					}
				}
			});
			session.requestNewPublishPermissions(newPermissionsRequest);
		} else {
			mePhoto(session, postPhotoMessage, image, postPhotoListener);
		}
	}

	/**
	 * Asks the SDK for deferred app-link data. When a target URI exists, it stores the URI and its
	 * campaign, ad set and ad query parameters in the static fields, then sends them with sendLog.
	 * No data, or no target URI, ends silently.
	 */
	public void fetchDeferredAppLinkData() {
		final Context context = ActivityManager.getInstance().getApplicationContext();

		if (context == null) {
			Log.e(TAG, "context is null");
			return;
		}

		AppLinkData.fetchDeferredAppLinkData(context,
				new AppLinkData.CompletionHandler() {
					@Override
					public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
						if (appLinkData == null) {
							return;
						}

						Uri targetUri = appLinkData.getTargetUri();
						if (targetUri == null) {
							return;
						}

						// deepLink is set before the query parsing, so it holds the new URI even
						// if parsing throws below.
						deepLink = targetUri.toString();

						// Uri.getQueryParameter throws UnsupportedOperationException for opaque
						// URIs. The parameters then keep their earlier values, and the log is
						// still sent. A missing parameter comes back as null.
						try {
							campaignName = targetUri.getQueryParameter("campaignName");
							adSetName = targetUri.getQueryParameter("adSetName");
							adName = targetUri.getQueryParameter("adName");
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}

						sendLog(context);
					}

				});
	}

	/**
	 * Builds the deep-link attribution log from the static fields plus app details, with
	 * google_ad_tracking set to 1 when the stored limit-ad-tracking flag is true and 0 otherwise.
	 * Values never fetched go in as null.
	 */
	private static void sendLog(Context context) {
		Map<String, Object> logDataMap = new HashMap<String, Object>();
		logDataMap.put("Campaign_Name", campaignName);
		logDataMap.put("ADSet_Name", adSetName);
		logDataMap.put("AD_Name", adName);
		logDataMap.put("match_type", "DeepLink");
		logDataMap.put("app_version", Utils.getAppVersion(context));
		logDataMap.put("app_name", context.getPackageName());
		logDataMap.put("DeepLink", deepLink);
		logDataMap.put("src_sdk", "Facebook");

		boolean limitAdTracking = UtilsDataManager.getIsLimitAdTrackingEnabled(context);
		if (limitAdTracking) {
			logDataMap.put("google_ad_tracking", 1);
		} else {
			logDataMap.put("google_ad_tracking", 0);
		}

		ZalvovanLog.sendFacebookDeepLinkLog(logDataMap);
	}

	/**
	 * Holder-class singleton. The JVM initializes FacebookImplHolder only on the first getInstance
	 * call, so the instance and its constructor log are created lazily and once.
	 */
	private static class FacebookImplHolder {
		static final FacebookImpl instance = new FacebookImpl();
	}

	/**
	 * Private, so getInstance is the only way to obtain the plugin. It logs the plugin version
	 * when the instance is created.
	 */
	private FacebookImpl() {
		android.util.Log.i(TAG, "[Plug-in Version] Facebook : " + VERSION);
	}

	public static FacebookImpl getInstance() {
		return FacebookImplHolder.instance;
	}
}
