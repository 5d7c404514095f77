/*
 * Connects Google Play Games sign-in to the SDK's channel plug-in interface, from the first Google
 * login through linking the Google account to the game player on the SDK's auth server. The public
 * signIn and autoSignIn methods both go through the private signIn, which checks for the Play
 * Services library, a non-null activity and three manifest meta-data values. It then creates the
 * shared GoogleAuth on first use and hands off to doSignIn or doAutoSignIn. When a Google ID is
 * present and ADD_PLUS_SCOPE is set, those listeners register a Google-to-game mapping with the
 * auth server once per games player, then report through SignInCallback. After a successful
 * sign-in the channel ID, and for a manual sign-in the token, are stored in ChannelDataManager,
 * where setChannel and doAutoSignIn later read them. The single instance keeps googleAuth and
 * connectionHint for every flow, and onActivityResult passes activity results on to googleAuth.
 */
package com.zalvovan.googleplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;
import com.zalvovan.Configuration;
import com.zalvovan.GooglePlus;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance, reached through getInstance, implements the channel plug-in contract
 * and also the Google API client connection callbacks; those callbacks only write to the log.
 */
public class GooglePlusImpl
        implements IChannel, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Manifest meta-data key read by getClientID; if it is absent or empty, signIn stops with
     * error 65538 and logs the meta-data entry to add.
     */
    public static final String GOOGLE_CLIENT_ID = "google.client.id";
    /**
     * Manifest meta-data key read by getClientSecret; an empty value blocks signIn in the same way
     * as a missing client ID.
     */
    public static final String GOOGLE_CLIENT_SECRET = "google.client.secret";
    /**
     * Class name passed to Utils.containsClass to detect whether the Play Services auth library is
     * bundled; signIn, signOut, authenticate, checkConfiguration and print all test it first.
     */
    private static final String PACKAGE_NAME = "com.google.android.gms.auth.api.Auth";

    /**
     * Plug-in version string: it is logged by the constructor and compared with the stored version
     * in isNewVersion, so changing it causes one new-version report on the next sign-in.
     */
    private static final String VERSION = "1.1.1.4003.1";
    private static final String TAG = GooglePlusImpl.class.getName();

    /**
     * Callback for the private signOut, which reports success in every case.
     */
    public interface SignOutListener {
        void onSignOut(Result result);
    }

    public String getName() {
        return "GooglePlus";
    }

    /**
     * Channel code sent to the server by setChannel and passed to GooglePlusLog.getMyProfile.
     */
    public String getCode() {
        return "5";
    }

    public String getIdKey() {
        return "googleKey";
    }

    public boolean provideOption() {
        return true;
    }

    public boolean provideCancelOption() {
        return true;
    }

    /**
     * Returns true only when the library class is present and the Play Services version meta-data
     * reads as non-zero; in every other case it logs why and returns false.
     */
    public boolean checkConfiguration() {
        boolean isValid = false;
        boolean hasPlayServices = Utils.containsClass(GooglePlusImpl.PACKAGE_NAME);
        String strAndroidManifest = "please check your AndroidManifest.xml";

        if (!hasPlayServices) {
            Log.w(TAG, "google-play-services-library not included");
        } else {
            Context context = ActivityManager.getInstance().getApplicationContext();
            String name = "com.google.android.gms.version";
            int googleMobileServicesVersion = Utils.getMetaDataInteger(context, name);
            Log.v(TAG, name + " : " + googleMobileServicesVersion);

            // A value of 0 is taken to mean the meta-data entry is missing, and the error log
            // shows the exact manifest element to add.
            if (googleMobileServicesVersion == 0) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(name + " not found" + "\n");
                stringBuffer.append(strAndroidManifest + "\n");
                stringBuffer.append("<meta-data\n");
                stringBuffer.append("android:name=\"" + name + "\"\n");
                stringBuffer.append("android:value=\"@integer/google_play_services_version\"/>" + "\n");
                String errorMessage = stringBuffer.toString();
                Log.e(TAG, errorMessage);
            }
            else {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Logs the bundled Play Services SDK version from the integer resource; a resource ID of 0
     * means the resource was not found, so getInteger is skipped.
     */
    public void print() {
        boolean hasPlayServices = Utils.containsClass(GooglePlusImpl.PACKAGE_NAME);

        if (hasPlayServices) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            String type = "integer";
            String name = "google_play_services_version";
            int identifier = Utils.getResourceId(context, type, name);
            if (identifier != 0) {
                android.util.Log.i(TAG, "GooglePlayService SDK version "
                                            + context.getResources().getInteger(identifier));
            }
        }
    }

    public void initialize() {
    }

    /**
     * Manual sign-in: on success it stores the Google player ID and access token, asks
     * ChannelManager for the SDK players tied to that channel ID, and starts a player-stats load;
     * on failure the listener gets the error and an empty player list.
     */
    public void signIn(final Session.ConnectToChannelListener connectToChannelListener) {
        final Activity activity = ActivityManager.getInstance().getActivity();

        // isNewVersion stores VERSION as it compares, so this report goes out only once per
        // plug-in version rather than on every sign-in.
        if (activity != null && isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            GooglePlusLog.sendNewVersion("GooglePlus",
                                         VERSION,
                                         ConfigurationImpl.getInstance().getGameCode());
        }

        SignInCallback signInCallback = new SignInCallback() {
            public void onSignIn(Result result, String userKey, String accessToken) {
                if (result.isSuccess()) {
                    // 채널의 connect정보를 저장한다.
                    ChannelDataManager.setConnectedChannelID(activity, getName(), userKey);
                    // The token stored here is the accessToken from GoogleAuth; setChannel later
                    // reads it back and sends it as googleAuthCode.
                    ChannelDataManager.setChannelToken(activity, getName(), accessToken);

                    // player정보를 요청한다.
                    ChannelManager.getInstance()
                        .requestPlayerInfoByChannelID(getName(), userKey,
                                                      connectToChannelListener);

                    // GooglePlus 활동기록을 요청 처리함
                    checkPlayerStats();
                }
                else {
                    // Failure results carry null IDs, so nothing is stored and an empty list
                    // stands in for the players.
                    connectToChannelListener.onConnect(result, new ArrayList<>());
                }
            }
        };

        signIn(activity, false, signInCallback);
    }

    /**
     * Silent sign-in for returning users: doAutoSignIn requires the Google player ID to match the
     * stored channel ID, and only the ID is stored again here, not the token.
     */
    public void autoSignIn(final Session.ChannelSignInListener channelSignInListener) {
        Log.v(TAG, "googlePlusAutoSignIn");

        Activity activity = ActivityManager.getInstance().getActivity();

        if (activity != null && isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            GooglePlusLog.sendNewVersion("GooglePlus",
                                         VERSION,
                                         ConfigurationImpl.getInstance().getGameCode());
        }

        SignInCallback signInCallback = new SignInCallback() {
            public void onSignIn(Result result, String userKey, String accessToken) {
                if (true == result.isSuccess()) {
                    Log.d(TAG, "GooglePlus, autoSignIn is succeed.");

                    // The activity is looked up again at callback time, because the callback can
                    // run after the activity captured at the start has changed.
                    Activity activity = ActivityManager.getInstance().getActivity();
                    ChannelDataManager.setConnectedChannelID(activity, getName(), userKey);

                    // GooglePlus 활동기록을 요청 처리함
                    checkPlayerStats();
                }
                else {
                    Log.d(TAG, "GooglePlus, auto signIn is failed.");
                }

                // The listener is called in both the success and the failure branch, always with
                // this channel's name.
                channelSignInListener.onChannelSignIn(result,getName() );
            }
        };

        // 자동 로그인용으로 호출
        signIn(activity, true, signInCallback);
    }

    /**
     * Public sign-out: it clears the stored channel ID and token before disconnecting Google; when
     * the library is missing it reports error 196611 and leaves the stored data as it is.
     */
    public void signOut(final Session.DisconnectFromChannelListener disconnectFromChannelListener) {
        boolean hasPlayServices = Utils.containsClass(GooglePlusImpl.PACKAGE_NAME);
        if (!hasPlayServices) {
            String errorMessage = "GooglePlus SDK not found";
            Log.e(TAG, errorMessage);

            if (disconnectFromChannelListener != null) {
                Result result = new Result(196611, errorMessage);
                disconnectFromChannelListener.onDisconnect(result);
            }
        }
        else {
            Context context = ActivityManager.getInstance().getApplicationContext();
            // With the stored ID cleared, a later doAutoSignIn finds it empty and fails with
            // "channel user id is null" until a manual signIn stores a new one.
            ChannelDataManager.setConnectedChannelID(context, getName(), null);
            ChannelDataManager.setChannelToken(context, getName(), null);

            // The private signOut calls back synchronously with success, so the caller's listener
            // fires before this method returns.
            signOut(new SignOutListener() {
                @Override
                public void onSignOut(Result result) {
                    if (disconnectFromChannelListener != null) {
                        disconnectFromChannelListener.onDisconnect(result);
                    }
                }
            });
        }
    }

    /**
     * Links the Google channel to an SDK player on the auth server, using the token and Google ID
     * saved by signIn together with the client ID, secret and app ID from the manifest; the server
     * reply is turned into a Result for the listener.
     */
    public void setChannel(String nmPlayerId, String connetedNmPlayerId, String nmGameToken,
                           final Session.ConnectToChannelListener connectToChannelListener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        String token = ChannelDataManager.getChannelToken(context, getName());
        String googleId = ChannelDataManager.getConnectedChannelID(context, getName());

        Map<String, String> params = new HashMap<String, String>();
        // The parameter key strings, including their spelling, are sent exactly as written here.
        params.put("googleAuthCode", token);
        params.put("googleUserId",   googleId);
        params.put("googleClientId", this.getClientID(context));
        params.put("googleClientSercret", this.getClientSecret(context));
        params.put("googleAppId",    this.getAppID(context));


        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {

            // Transport failures are passed through unchanged; a body with resultCode 200 becomes
            // SUCCESS, and any other code becomes 65538 with a combined message, for example
            // resultCode 401 with errorCode 7 gives "...errorCode : 7, resultCode : 401,
            // resultMessage : ...".
            public void onReceive(Result result, String resultData) {
                Result resultDatas = null;

                if (result.isSuccess()) {
                    try {
                        JSONObject object = new JSONObject(resultData);
                        // getInt and getString throw if a field is missing, so a body without
                        // resultCode, resultMessage or errorCode ends in the 196613 branch below.
                        int resultCode = object.getInt("resultCode");
                        String resultMessage = object.getString("resultMessage");
                        int errorCode = object.getInt("errorCode");

                        switch (resultCode) {
                            case 200:
                                resultDatas = new Result(Result.SUCCESS, "Success");
                                break;

                            default:
                                resultMessage = "Zalvovan Auth Server errorCode : " + errorCode
                                                    + ", resultCode : " + resultCode
                                                    + ", resultMessage : " + resultMessage;
                                resultDatas = new Result(65538, resultMessage);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultDatas =  new Result(196613, e.getMessage());
                    }
                }
                else {
                    resultDatas = result;
                }

                // The listener always gets an empty player list here; only the Result differs.
                connectToChannelListener.onConnect(resultDatas, new ArrayList<>());
            }
        };

        String address = SessionImpl.getInstance().getUrl("authUrl");
        String gameCode = Configuration.getGameCode();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        // Two device identifiers are sent: the session's device key and the Android ID read from
        // the context.
        String clientDevicedKey = Utils.getAndroidID(context);

        ChannelNetwork.setChannel(params, address, getCode(), nmGameToken, gameCode,
                                  nmPlayerId, deviceKey, connetedNmPlayerId, clientDevicedKey,
                                  listener);
    }

    /**
     * The activity lifecycle hooks of the channel interface do nothing for this channel.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
    }

    /**
     * Activity results are forwarded to the shared GoogleAuth; before the first sign-in or
     * authenticate creates it, they are only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult. resultCode : " + resultCode);

        if (googleAuth != null) {
            googleAuth.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns null until a sign-in or authenticate call has created googleAuth.
     */
    @Nullable
    public GoogleApiClient getGooglePlusClient() {
        return (googleAuth == null ? null : googleAuth.getGoogleApiClient());
    }

    /**
     * Holds the hint stored by the last successful doSignIn or doAutoSignIn connection;
     * authenticate does not set it, so it stays null if only authenticate has run.
     */
    public Bundle getConnectionHint() {
        return connectionHint;
    }

    /**
     * Called only when googleAuth is null, so the activity from the first call stays with the
     * object for the rest of the process.
     */
    private void createGoogleAuth(Activity activity) {
        googleAuth = new GoogleAuth(activity, GooglePlus.ADD_PLUS_SCOPE);
    }

    /**
     * Standalone Google authentication for a player already logged into the SDK: it uses request
     * code AUTHENTICATE, and on success it stores no channel data and makes no mapping request.
     */
    public void authenticate(final Activity activity,
                             final GooglePlus.AuthenticateListener authenticateListener) {
        if (activity != null && isNewVersion(activity.getApplicationContext())) {
            GooglePlusLog.sendNewVersion("GooglePlus",
                                         VERSION,
                                         ConfigurationImpl.getInstance().getGameCode());
        }

        // An empty game token means no SDK login yet, so NOT_READY is returned before Google is
        // contacted at all.
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            int errorCode = Result.NOT_READY;
            String errorMessage = "not authenticated: playerId";
            Result result = new Result(errorCode, errorMessage);
            authenticateListener.onAuthenticated(result);
        }
        else if (!Utils.containsClass(GooglePlusImpl.PACKAGE_NAME)) {
            int errorCode = 196611;
            String errorMessage = "GooglePlayService is not included.";
            Result result = new Result(errorCode, errorMessage);
            authenticateListener.onAuthenticated(result);
        }
        else {
            if (googleAuth == null) {
                createGoogleAuth(activity);
            }

            GoogleAuth.GoogleAuthListener connectListener = new GoogleAuth.GoogleAuthListener() {
                @Override
                public void onConnected(int reqCode, final @Nullable Bundle connectionHint,
                                        final String playerId, final String accessToken,
                                        final String googleId) {

                    Result result = new Result(Result.SUCCESS, "Success");

                    authenticateListener.onAuthenticated(result);
                }

                @Override
                public void onConnectionFailed(int reqCode, int errorCode, String errorMessage) {
                    Result result = null;

                    // Error codes 131073 and 65537 keep the default domain of Result, and every
                    // other Google error is tagged with the GOOGLEPLUS_DOMAIN domain; doSignIn and
                    // doAutoSignIn map errors the same way.
                    if (errorCode == 131073) {
                        result = new Result(errorCode, errorMessage);
                    }
                    else if (errorCode == 65537) {
                        result = new Result(errorCode, errorMessage);
                    }
                    else {
                        result = new Result("GOOGLEPLUS_DOMAIN", errorCode, errorMessage);
                    }

                    authenticateListener.onAuthenticated(result);
                }
            };

            googleAuth.signIn(AUTHENTICATE, connectListener);
        }
    }

    /**
     * Returns the current Google Play Games player as a profile, after three gates: Play Services
     * must be available, googleAuth must exist, and its client must be connected. Each gate that
     * fails sends an error Result and a null profile.
     */
    public void requestMyProfile(final Context context,
                                 final GooglePlus.RequestMyProfileListener getUserCallback) {
        Log.v(TAG, "requestMyProfile");

        GoogleApiAvailability availabilityLib = GoogleApiAvailability.getInstance();
        int isPlayServicesAvailable = availabilityLib.isGooglePlayServicesAvailable(context);

        if (isPlayServicesAvailable != ConnectionResult.SUCCESS) {
            Log.e(TAG, "isGooglePlayServicesAvailable : " + isPlayServicesAvailable);
            // Besides the error result, the library's system notification is shown so the user can
            // resolve the availability problem.
            availabilityLib.showErrorNotification(context, isPlayServicesAvailable);

            // The message lists the library's availability constants next to the actual status
            // code, so the caller can match the returned code.
            StringBuffer buffer = new StringBuffer();
            buffer.append("SERVICE_MISSING 1");
            buffer.append("\nSERVICE_VERSION_UPDATE_REQUIRED 2");
            buffer.append("\nSERVICE_DISABLED 3");
            buffer.append("\nSERVICE_INVALID 9");
            buffer.append("\nGooglePlayServices is not available : " + isPlayServicesAvailable);
            String errMessage = buffer.toString();

            Result errResult = new Result("GOOGLEPLUS_DOMAIN", isPlayServicesAvailable,
                                          errMessage);
            getUserCallback.onReceived(errResult, null);
        }
        else {
            if (googleAuth == null) {
                Log.d(TAG, "google is not logined");

                Result errResult = new Result(Result.NOT_READY,
                                              "google is not logined");
                getUserCallback.onReceived(errResult, null);
            }
            else {
                GoogleApiClient mGoogleApiClient = googleAuth.getGoogleApiClient();

                // The player comes from the live client, so a client that has been created but is
                // not yet connected returns NOT_READY instead of a profile.
                if (mGoogleApiClient.isConnected()) {
                    Player player =  Games.Players.getCurrentPlayer(mGoogleApiClient);
                    Log.v(TAG, "player : " + player);

                    Result result = new Result(Result.SUCCESS, "Success");
                    GooglePlus.GooglePlusProfile profile = new GooglePlus.GooglePlusProfile(player);
                    // The profile joins the Google player data with the SDK's own player ID from
                    // the session.
                    profile.setPlayerID(SessionImpl.getInstance().getPlayerID());

                    GooglePlusLog.getMyProfile(getCode());

                    getUserCallback.onReceived(result, profile);
                }
                else {
                    Log.e(TAG, "googleAPIClient is not connected");

                    Result result = new Result(Result.NOT_READY,
                                               "googleAPIClient is not connected");
                    getUserCallback.onReceived(result, null);
                }
            }
        }
    }

    /**
     * Makes no request at all: the listener is called at once with error 196611 and two empty
     * lists.
     */
    @Deprecated
    public void requestFriends(final Context context,
                               final GooglePlus.RequestFriendsListener requestFriendsListener) {
        Log.v(TAG, "requestFriends");

        Result result = new Result(196611, "This api is deprecated.");
        requestFriendsListener.onReceived(result, new ArrayList<>(),
                                                    new ArrayList<>());
    }

    /**
     * Returns true and saves VERSION when the stored version differs; for example, a stored
     * "1.1.1.4002" gives true and stores "1.1.1.4003.1", and every later call returns false until
     * VERSION changes.
     */
    boolean isNewVersion(Context context) {
        String preVersion = GooglePlusDataManager.getVersion(context);
        String version = VERSION;
        boolean isNew = false;

        if (!preVersion.equals(version)) {
            GooglePlusDataManager.setVersion(context, VERSION);
            isNew = true;
        }

        return isNew;
    }

    /**
     * Never returns null: a null context or missing meta-data gives an empty string, which signIn
     * treats as not configured.
     */
    public String getClientID(Context context) {
        String clientId = "";

        if (context == null) {
            Log.e(TAG, "context is null");
        }
        else {
            clientId = Utils.getMetaDataString(context, GOOGLE_CLIENT_ID);

            if (null == clientId) {
                clientId = "";
            }
        }

        return clientId;
    }

    /**
     * Same empty-string fallback as getClientID, but no error is logged here when the value is
     * missing.
     */
    public String getClientSecret(Context context) {
        String cleintSecret = "";

        if (context == null) {
            Log.e(TAG, "context is null");
        }
        else {
            cleintSecret = Utils.getMetaDataString(context, GOOGLE_CLIENT_SECRET);

            if (null == cleintSecret) {
                // 없어도 에러처리하지 않음
                cleintSecret = "";
            }
        }

        return cleintSecret;
    }

    /**
     * Reads the Play Games app ID meta-data, falling back to an empty string just like the client
     * ID.
     */
    public String getAppID(Context context) {
        String appId = "";

        if (context == null) {
            Log.e(TAG, "context is null");
        }
        else {
            appId = Utils.getMetaDataString(context, "com.google.android.gms.games.APP_ID");

            if (null == appId) {
                appId = "";
            }
        }

        return appId;
    }

    /**
     * The Google API client callbacks below only write to the log; sign-in results reach callers
     * through the GoogleAuth listeners instead.
     */
    public void onConnected(@Nullable Bundle connectionHint) {
        Log.d(TAG, "Google connected");
    }

    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Google connection is suspended : " + cause);
    }

    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "Google connection failed. request connect " + connectionResult);
    }

    /**
     * Receives the result of requestGoogleMapping.
     */
    public interface GoogleMappingCallback {
        public void onReceived(Result result);
    }

    // With playerId
    public void requestGoogleMapping(final Context context, String googleId, final String gamesId,
                                     final GoogleMappingCallback callback) {
        // Registers that gamesId belongs to this SDK player by sending the session player ID, game
        // token and game code with the Google IDs; only a 200 reply that includes a resultData
        // object saves the mapping locally, so later sign-ins skip this request.
        SessionImpl session = SessionImpl.getInstance();

        String authUrl      = session.getUrl("authUrl");
        String zalvoVanID  = session.getPlayerID();
        String gameCode     = Configuration.getGameCode();
        String gameToken    = session.getGameToken();


        HttpAsyncTask.HttpAsyncTaskListener listener
                = new HttpAsyncTask.HttpAsyncTaskListener() {

            public void onReceive(Result result, String resultData) {
                if (result.isSuccess()) {
                    try {
                        JSONObject object = new JSONObject(resultData);
                        // optInt falls back to -1, so a missing resultCode becomes an auth-server
                        // error instead of a parse exception; resultMessage is still required and
                        // throws if absent.
                        int resultCode = object.optInt("resultCode", -1);
                        String resultMessage = object.getString("resultMessage");

                        if (200 != resultCode) {
                            Result errResult = new Result(65538,
                                                          "auth server error. resultCode : " + resultCode
                                                              + ", resultMessage : "+resultMessage);
                            callback.onReceived(errResult);

                        } else {
                            // The result is unused, but getJSONObject throws when resultData is
                            // missing or not an object, so such a reply ends as error 196613 and
                            // no mapping is saved.
                            object.getJSONObject("resultData");
                            GoogleMappingDataManager.saveMapping(context, gamesId);
                            // The auto-sign-in check flag is saved together with the mapping, so
                            // the two are always set as a pair after a successful request.
                            GoogleMappingDataManager.saveAutoSignCheck(context);
                            Result successResult = new Result(Result.SUCCESS, "Success");
                            callback.onReceived(successResult);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result errResult = new Result(196613, e.getMessage());
                        callback.onReceived(errResult);
                    }
                }
                else {
                    callback.onReceived(result);
                }
            }
        };

        GooglePlusNetworkManager.googleMapping(authUrl, zalvoVanID, gameCode, gameToken,
                                               googleId, gamesId, listener);
    }

    /**
     * The callback shared by both sign-in paths; userKey and accessToken are null on every failure
     * path.
     */
    public interface SignInCallback {
        void onSignIn(Result result, String userKey, String accessToken);
    }

    /**
     * Handles the result of an interactive Google connect: when a Google ID comes back and
     * ADD_PLUS_SCOPE is set, it makes sure the games player is mapped on the server before
     * reporting success; otherwise it reports success straight away.
     */
    private void doSignIn(final Activity activity, final SignInCallback signInCallback) {
        GoogleAuth.GoogleAuthListener connectListener = new GoogleAuth.GoogleAuthListener() {
            // reqCode : 4271
            @Override
            public void onConnected(int reqCode, final @Nullable Bundle connectionHint,
                                    final String playerId, final String accessToken,
                                    final String googleId) {
                // connect정보를 module객체에 저장
                GooglePlusImpl.this.connectionHint = connectionHint;
                Log.d(TAG, "set connectionHint : " + connectionHint);

                // Both conditions are needed for mapping; an empty googleId or ADD_PLUS_SCOPE
                // false skips the server round trip and goes to the plain success branch.
                if (!TextUtils.isEmpty(googleId) && GooglePlus.ADD_PLUS_SCOPE) {
                    // The local mapping record is keyed by the games player ID, so each Google
                    // games account on the device is registered only once.
                    boolean isMapped = GoogleMappingDataManager.loadMapping(activity.getApplicationContext(), playerId);

                    if (isMapped) {
                        Log.d(TAG, playerId + " is already mapped");

                        // 완료 여부 확인
                        boolean isCompleting = GoogleMappingDataManager.loadAutoSignCheck(activity.getApplicationContext());

                        // If the mapping is saved but the check flag is not, the flag is set here,
                        // so both are set after this branch runs.
                        if (!isCompleting) {
                            GoogleMappingDataManager.saveAutoSignCheck(activity.getApplicationContext());
                        }

                        Result result = new Result(Result.SUCCESS, "Success");
                        signInCallback.onSignIn(result, playerId, accessToken);
                    }
                    else {
                        requestGoogleMapping(activity, googleId, playerId,
                                             new GoogleMappingCallback() {
                            @Override
                            public void onReceived(Result result) {

                                if (result.isSuccess()) {
                                    Log.d(TAG, "requestGoogleMapping success");
                                    signInCallback.onSignIn(result, playerId, accessToken);
                                }
                                else {
                                    // A failed mapping drops the Google session, so the next
                                    // attempt starts from a fresh connect, and the caller then
                                    // gets the server error with null IDs.
                                    signOut(new SignOutListener() {
                                        @Override
                                        public void onSignOut(Result result) {
                                            // 기존 매핑 시도에서 실패했기에..
                                        }
                                    });
                                    signInCallback.onSignIn(result, null, null);
                                }
                            }
                        });
                    }
                }
                else {
                    Result result = new Result(Result.SUCCESS, "Success");
                    signInCallback.onSignIn(result, playerId, accessToken);
                }
            }

            @Override
            public void onConnectionFailed(int reqCode, int errorCode, String errorMessage) {
                Result result = null;

                if (errorCode == 131073) {
                    result = new Result(errorCode, errorMessage);
                }
                else if (errorCode == 65537) {
                    result = new Result(errorCode, errorMessage);
                }
                else {
                    result = new Result("GOOGLEPLUS_DOMAIN", errorCode, errorMessage);
                }

                // Any connection failure ends the flow here with null IDs, after the same
                // error-code mapping used in authenticate.
                signInCallback.onSignIn(result, null, null);
            }
        };

        // CONNECT_TO_CHANNEL (4271) is passed so that GoogleAuth can tell this flow apart, and it
        // comes back as reqCode.
        googleAuth.signIn(CONNECT_TO_CHANNEL, connectListener);
    }

    /**
     * Silent connect for auto sign-in: the Google player ID must equal the channel ID stored by an
     * earlier sign-in, or else Google is signed out and error 65537 is reported; after that check,
     * the mapping logic matches doSignIn.
     */
    private void doAutoSignIn(final Activity activity, final SignInCallback signInCallback) {
        GoogleAuth.GoogleAuthListener connectListener = new GoogleAuth.GoogleAuthListener() {
            // reqCode : 4272
            @Override
            public void onConnected(int reqCode, final @Nullable Bundle connectionHint,
                                    final String playerId, final String accessToken,
                                    final String googleId) {
                // connect정보를 module객체에 저장
                GooglePlusImpl.this.connectionHint = connectionHint;
                Log.d(TAG, "set connectionHint : " + connectionHint);

                // This is the ID stored by signIn or autoSignIn and cleared by the public signOut,
                // so it is empty after a sign-out or before the first manual sign-in.
                String connectedChannelID = ChannelDataManager.getConnectedChannelID(activity,
                                                                                     getName());


                if (TextUtils.isEmpty(connectedChannelID) || TextUtils.isEmpty(playerId)) {
                    signOut(new SignOutListener() {
                        @Override
                        public void onSignOut(Result result) {
                        }
                    });

                    int errorCode = 65537;
                    String errorMessage = getName() + " channel user id is null";

                    Result result = new Result(errorCode, errorMessage);
                    signInCallback.onSignIn(result, null, null);
                }
                else if (!connectedChannelID.equals(playerId)) {
                    signOut(new SignOutListener() {
                        @Override
                        public void onSignOut(Result result) {
                        }
                    });

                    int errorCode = 65537;
                    String errorMessage = getName() + " channel user id is not matched";

                    Result result = new Result(errorCode, errorMessage);
                    signInCallback.onSignIn(result, null, null);
                }
                else {

                    // From here on, the mapping handling matches doSignIn: an already mapped
                    // player succeeds at once, and otherwise a server mapping must succeed first.
                    if (!TextUtils.isEmpty(googleId) && GooglePlus.ADD_PLUS_SCOPE) {
                        boolean isMapped = GoogleMappingDataManager.loadMapping(
                                               activity.getApplicationContext(), playerId);

                        if (isMapped) {
                            Log.d(TAG, playerId + " is already mapped");

                            // 완료 여부 확인
                            boolean isCompleting = GoogleMappingDataManager.loadAutoSignCheck(
                                                       activity.getApplicationContext());

                            if (!isCompleting) {
                                GoogleMappingDataManager.saveAutoSignCheck(activity.getApplicationContext());
                            }

                            Result result = new Result(Result.SUCCESS, "Success");
                            signInCallback.onSignIn(result, playerId, accessToken);
                        }
                        else {
                            requestGoogleMapping(activity, googleId, playerId,
                                                 new GoogleMappingCallback()
                            {
                                @Override
                                public void onReceived(Result result) {
                                    if (result.isSuccess()) {
                                        Log.d(TAG, "requestGoogleMapping success");
                                        signInCallback.onSignIn(result, playerId, accessToken);
                                    }
                                    else {
                                        signOut(new SignOutListener() {
                                            @Override
                                            public void onSignOut(Result result) {
                                                // 기존 매핑 시도에서 실패했기에..
                                            }
                                        });
                                        signInCallback.onSignIn(result, null, null);
                                    }
                                }
                            });
                        }
                    }
                    else {
                        Result result = new Result(Result.SUCCESS, "Success");
                        signInCallback.onSignIn(result, playerId, accessToken);
                    }
                }
            }

            @Override
            public void onConnectionFailed(int reqCode, int errorCode, String errorMessage) {
                Result result = null;

                if (errorCode == 131073) {
                    result = new Result(errorCode, errorMessage);
                }
                else if (errorCode == 65537) {
                    result = new Result(errorCode, errorMessage);
                }
                else {
                    result = new Result("GOOGLEPLUS_DOMAIN", errorCode, errorMessage);
                }

                // The same failure mapping as in doSignIn; no stored channel data is changed when
                // the connection fails.
                signInCallback.onSignIn(result, null, null);
            }
        };

        // SILENT_SIGN_IN (4272) marks this as the non-interactive flow for GoogleAuth.
        googleAuth.signIn(SILENT_SIGN_IN, connectListener);
    }

    /**
     * Shared entry for both sign-in modes, with checks in a fixed order: library present, activity
     * non-null, then manifest values; each failure calls the callback synchronously with null IDs,
     * and only after all checks pass is googleAuth created and the flow chosen.
     */
    private void signIn(Activity activity, boolean isAutoSignIn, SignInCallback signInCallback) {
        boolean hasPlayServices = Utils.containsClass(GooglePlusImpl.PACKAGE_NAME);
        if (!hasPlayServices) {
            Result result = new Result(196611,
                                       "GooglePlus SDK is not included.");
            signInCallback.onSignIn(result, null, null);
        }
        else if (activity == null) {
            Result result = new Result(196610,
                                       "Activity is null");
            signInCallback.onSignIn(result, null, null);
        }
        else {
            String clientID = getClientID(activity);
            String clientSecret = getClientSecret(activity);
            String appID = getAppID(activity);

            boolean invalidClientID = TextUtils.isEmpty(clientID);
            boolean invalidClientSecret = TextUtils.isEmpty(clientSecret);
            boolean invalidAppID = TextUtils.isEmpty(appID);

            // All three values are required, and the message gets one manifest snippet for each
            // missing value; for example, a missing secret and app ID produce the header followed
            // by two meta-data blocks.
            if (invalidClientID || invalidClientSecret || invalidAppID) {
                String strAndroidManifest = "please check your AndroidManifest.xml";
                StringBuilder builder = new StringBuilder();
                builder.append(strAndroidManifest + "\n");

                if (invalidClientID) {
                    String name = GOOGLE_CLIENT_ID;
                    builder.append("clientID not found" + "\n\n");
                    builder.append("<meta-data\n");
                    builder.append("    android:name=\"" + name + "\"\n");
                    builder.append("    android:value=\"@string/GOOGLE_CLIENT_ID\" />" + "\n");
                }

                if (invalidClientSecret) {
                    String name = GOOGLE_CLIENT_SECRET;
                    builder.append("clientSecret not found"+"\n\n");
                    builder.append("<meta-data\n");
                    builder.append("    android:name=\"" + name + "\"\n");
                    builder.append("    android:value=\"@string/GOOGLE_CLIENT_SECRET\" />" + "\n");
                }

                if (invalidAppID) {
                    String name = "com.google.android.gms.games.APP_ID";
                    builder.append("appID not found"+"\n\n");
                    builder.append("<meta-data\n");
                    builder.append("    android:name=\"" + name + "\"\n");
                    builder.append("    android:value=\"@string/gms_app_id\" />" + "\n");
                }

                String message = builder.toString();
                Log.e(TAG, message);

                // This error uses its own domain string with code 65538, unlike the
                // GOOGLEPLUS_DOMAIN used for Google connection errors.
                Result result = new Result("NETMARBLES_DOMAIN", 65538, message);
                signInCallback.onSignIn(result, null, null);
            }
            else {
                // Created lazily with the first activity that reaches this point and reused by
                // later flows, including authenticate and requestMyProfile.
                if (googleAuth == null) {
                    createGoogleAuth(activity);
                }

                if (isAutoSignIn) {
                    // 자동로그인시 connect 요청
                    doAutoSignIn(activity, signInCallback);
                }
                else {
                    doSignIn(activity, signInCallback);
                }
            }
        }
    }

    /**
     * Disconnects the Google client if one exists and always reports success; unlike the public
     * signOut, it leaves the stored channel ID and token as they are.
     */
    private void signOut(SignOutListener listener) {
        if (googleAuth != null) {
            googleAuth.signOut();
        }

        if (listener != null) {
            Result result = new Result(Result.SUCCESS, "Success");
            listener.onSignOut(result);
        }
    }

    /**
     * Starts an asynchronous player-stats load on the shared client (false means no forced
     * reload); the callback only logs the stats and passes non-null stats to GooglePlusLog.
     */
    private void checkPlayerStats() {
        if (googleAuth == null) {
            Log.d(TAG, "getGoogleAPIClient is null");
        }
        else {
            PendingResult<Stats.LoadPlayerStatsResult> result
                    = Games.Stats.loadPlayerStats(googleAuth.getGoogleApiClient(), false);

            result.setResultCallback(new ResultCallback<Stats.LoadPlayerStatsResult>() {

                @Override
                public void onResult(@NonNull Stats.LoadPlayerStatsResult result) {

                    Status status = result.getStatus();

                    if (status.isSuccess()) {
                        PlayerStats stats = result.getPlayerStats();
                        Log.e(TAG, "stats " + stats);
                        if (stats != null) {
                            Log.d(TAG, "Player stats loaded " + stats.getDaysSinceLastPlayed());

                            // These thresholds (more than 7 days since last play, more than 1000
                            // sessions, churn probability exactly 1) only choose log messages and
                            // do not change any behaviour.
                            if (stats.getDaysSinceLastPlayed() > 7) {
                                Log.d(TAG, "It's been longer than a week");
                            }
                            if (stats.getNumberOfSessions() > 1000) {
                                Log.d(TAG, "Veteran player");
                            }
                            if (stats.getChurnProbability() == 1) {
                                Log.d(TAG, "Player is at high risk of churn");
                            }

                            // Stats are sent for logging only when the load succeeded and returned
                            // a non-null object.
                            GooglePlusLog.playerStats(stats);
                        }
                    }
                    else {
                        Log.d(TAG, "Failed to fetch Stats Data status: "
                                       + status.getStatusMessage());
                    }
                }
            });
        }
    }

    /**
     * Both fields are shared by every flow of the single instance: connectionHint is overwritten
     * by each successful connect, and googleAuth is never reset once created.
     */
    private Bundle connectionHint;
    private GoogleAuth googleAuth;

    /**
     * The private constructor keeps getInstance as the only way to get an instance, and it logs
     * the plug-in version when that instance is created.
     */
    private GooglePlusImpl() {
        android.util.Log.i(TAG, "[Plug-in Version] GooglePlus : " + VERSION);
    }

    /**
     * The holder class is initialized on the first call, so the instance is created lazily and
     * only once.
     */
    public static GooglePlusImpl getInstance() {
        return GooglePlusImplHolder.instance;
    }

    private static class GooglePlusImplHolder {
        static final GooglePlusImpl instance = new GooglePlusImpl();
    }

    /**
     * Request codes passed to GoogleAuth.signIn and returned as reqCode in its listeners, one for
     * each flow: authenticate, manual channel sign-in and silent sign-in.
     */
    public static final int AUTHENTICATE = 4270;
    public static final int CONNECT_TO_CHANNEL = 4271;
    public static final int SILENT_SIGN_IN = 4272;
}
