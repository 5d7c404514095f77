/*
 * Wraps a GoogleApiClient configured for the Games API and Google sign-in, and runs sign-in as a
 * small state machine (INIT, CONNECTING, CONNECTED). signIn starts a connect, and the client's
 * callbacks then try silent sign-in, launch the interactive sign-in intent or start a resolution
 * activity. The hosting activity must forward onActivityResult so that those results reach
 * handleSignInResult or handleResolutionResult. Ending paths report to the listener stored by the
 * latest non-deferred signIn, persist a signed flag in SharedPreferences and run the next deferred
 * request. Requests that arrive while CONNECTING are queued as runnables that call signIn again.
 */
package com.zalvovan.googleplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Players;
import com.zalvovan.util.Utils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class GoogleAuth implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * signIn moves the state to CONNECTING, only a successful handleSignInResult sets CONNECTED,
     * and failure and sign-out paths return it to INIT.
     */
    static final int INIT = 0;
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;

    static final String TAG = GoogleAuth.class.getSimpleName();
    /**
     * Manifest meta-data key that getClientID reads for the server client ID passed to
     * requestServerAuthCode.
     */
    static final String GOOGLE_CLIENT_ID = "google.client.id";
    /**
     * Preferences file and key for a boolean that records whether the last attempt ended in a
     * successful sign-in; onConnected reads it to choose between failing and launching the
     * interactive intent.
     */
    static final String GOOGLE_PREF_FILE_KEY = "ZalvovanS.Google.Auth";
    static final String GOOGLE_IS_SIGNED = "isSigned";
    /**
     * Request code for resolution activities started from a ConnectionResult or a sign-in Status.
     * onActivityResult checks the caller's request code first, so a caller that also uses this
     * value has its results treated as sign-in results.
     */
    static final int RC_SIGN_IN = 9001;

    /**
     * onConnected receives the cached identity values; onConnectionFailed receives either a
     * platform status or result code, or a fixed code chosen by this class.
     */
    public interface GoogleAuthListener {
        void onConnected(int requestCode, @Nullable Bundle bundle, String gamerId, String authCode, String googleUserId);
        void onConnectionFailed(int requestCode, int errorCode, String errorMessage);
    }

    /**
     * Serves as the context for the client and the preferences, and as the host for
     * startActivityForResult and resolutions.
     */
    Activity activity;

    // Sign-in requests made while a connection attempt is in progress are deferred here.
    volatile Queue<Runnable> queue;
    /**
     * signIn reads this to choose between deferring the request, replaying cached values and
     * starting a connect.
     */
    volatile int state = INIT;

    GoogleApiClient googleApiClient;
    GoogleAuthListener googleAuthListener;

    /**
     * Identity from the last successful sign-in, replayed to later signIn calls while CONNECTED;
     * cleared to empty strings whenever a new attempt starts or the user signs out.
     */
    String authCode = "";
    String googleUserId = "";
    String gamerId = "";
    Bundle bundle;
    /**
     * Request code of the most recent non-deferred signIn; it is the request code for the
     * interactive sign-in intent and is passed back in listener callbacks.
     */
    int requestCode;

    SharedPreferences sharedPref;

    /**
     * Builds the client but does not connect; the first signIn does that.
     */
    public GoogleAuth(Activity activity, boolean addPlusScope) {
        this.activity = activity;
        this.state = INIT;
        this.authCode = "";
        this.googleUserId = "";
        this.gamerId = "";
        this.bundle = null;

        this.queue = new LinkedList<>();


        // getClientID yields an empty string when the meta-data entry is missing.
        GoogleSignInOptions.Builder optionBuilder =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(getClientID(activity));

        Log.i("Zalvovan-Google", "addPlusScope " + addPlusScope);
        // requestId adds the account's user ID to the games sign-in defaults.
        if (addPlusScope) {
            optionBuilder.requestId();
        }
        GoogleSignInOptions options = optionBuilder.build();

        // Registers this object for both connection callbacks, so the outcome of each connect
        // arrives in onConnected or onConnectionFailed below.
        this.googleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        sharedPref= activity.getSharedPreferences(GOOGLE_PREF_FILE_KEY, Context.MODE_PRIVATE);
    }

    @NonNull
    public GoogleApiClient getGoogleApiClient() {
        return this.googleApiClient;
    }

    /**
     * Example: while state is CONNECTING, a call with requestCode 5 is queued without touching
     * requestCode or the listener, so the attempt in flight still reports to the first caller;
     * when runQueue later runs it, signIn(5, listener) checks the state again.
     */
    public void signIn(final int requestCode, final GoogleAuthListener listener) {
        com.zalvovan.Log.d(TAG, "current google auth state : " + this.state);

        if (CONNECTING == this.state) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    signIn(requestCode, listener);
                }
            };
            queue.add(runnable);
        } else {
            this.requestCode = requestCode;
            this.googleAuthListener = listener;

            // Already signed in with a live client, so the cached identity is returned at once
            // without any network step, and the next deferred request is released.
            if (CONNECTED == this.state) {
                if (googleApiClient.isConnected()) {
                    googleAuthListener.onConnected(this.requestCode, this.bundle, this.gamerId, this.authCode, this.googleUserId);
                    runQueue();
                } else {
                    if (googleApiClient.hasConnectedApi(Games.API)) {
                        try {
                            Games.signOut(googleApiClient);
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                        Auth.GoogleSignInApi.signOut(googleApiClient);
                    }

                    if (googleApiClient.isConnected()) {
                        googleApiClient.disconnect();
                    }

                    this.state = CONNECTING;
                    this.authCode = "";
                    this.googleUserId = "";
                    this.gamerId = "";
                    this.bundle = null;
                    // Clearing the flag makes onConnected launch the interactive sign-in intent
                    // instead of reporting failure if the Games API does not connect.
                    saveSignedFlag(false);
                    googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                }
            } else {
                // Fresh attempt from INIT; the stored flag is left as it is, so an earlier success
                // that is still recorded makes onConnected report failure if the Games API does
                // not connect.
                this.state = CONNECTING;
                this.authCode = "";
                this.googleUserId = "";
                this.gamerId = "";
                this.bundle = null;
                googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            }
        }
    }

    /**
     * Tears the session down without notifying the listener, records the user as signed out, and
     * lets one queued request start a new attempt.
     */
    public void signOut() {
        if (googleApiClient.hasConnectedApi(Games.API)) {
            try {
                Games.signOut(googleApiClient);
            } catch (SecurityException e ) {
                e.printStackTrace();
            }

            Auth.GoogleSignInApi.signOut(googleApiClient);
        }

        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }

        this.state = INIT;
        this.authCode = "";
        this.googleUserId = "";
        this.gamerId = "";
        this.bundle = null;
        saveSignedFlag(false);
        runQueue();
    }

    /**
     * The host activity must call this from its own onActivityResult; results with other request
     * codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.requestCode == requestCode) {
            com.zalvovan.Log.d(TAG, "onActivityResult, requestCode = " + requestCode + ", responseCode = " + resultCode);

            // getSignInResultFromIntent can yield null, and handleSignInResult reports that as a
            // failure.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (requestCode == RC_SIGN_IN) {
            com.zalvovan.Log.d(TAG, "onActivityResult, requestCode = " + requestCode + ", responseCode = " + resultCode);
            handleResolutionResult(resultCode);
        }
    }

    /**
     * Handles the outcome of a resolution activity. Cancel and unknown codes end the attempt with
     * a failure, while RESULT_OK reconnects and leaves the state at CONNECTING, so new requests
     * keep being deferred.
     */
    private void handleResolutionResult(int resultCode) {
        if (resultCode == Activity.RESULT_CANCELED) {
            String errorMessage = "Try googlePlus login, but user canceled.";
            com.zalvovan.Log.d(TAG, errorMessage);

            this.state = INIT;

            // A resolution launched from handleSignInResult leaves the client connected; the next
            // signIn's connect only starts a new attempt once it is disconnected.
            if (googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }

            // The state is INIT before this callback, so a listener that calls signIn from inside
            // it starts a new attempt instead of being queued.
            googleAuthListener.onConnectionFailed(this.requestCode, 131073, errorMessage);
            saveSignedFlag(false);
            runQueue();
        } else if (Activity.RESULT_OK == resultCode) {
            // After a successful resolution the result only arrives through a new connect, so a
            // client left connected by handleSignInResult is disconnected first. The guard avoids
            // starting a second connect while one is running.
            if (googleApiClient.isConnected())
                googleApiClient.disconnect();
            if (!googleApiClient.isConnecting())
                googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        } else {
            // Help text listing the games result codes; the same string is logged and passed to
            // the listener as the error message.
            StringBuffer stringBuffer = new StringBuffer();

            stringBuffer.append("see https://developer.android.com/reference/com/google/android/gms/games/GamesActivityResultCodes.html");
            stringBuffer.append("\n").append("\n");

            stringBuffer.append("RESULT_APP_MISCONFIGURED(10004 (0x00002714))").append("\n");
            stringBuffer.append("Result code sent back to the calling Activity when the game is not properly configured to access the Games service. Developers should check the logs for more details.");
            stringBuffer.append("\n");

            stringBuffer.append("RESULT_LICENSE_FAILED(10003 (0x00002713))").append("\n");
            stringBuffer.append("Result code sent back to the calling Activity when the game is not licensed to the user.");
            stringBuffer.append("\n");

            stringBuffer.append("RESULT_NETWORK_FAILURE(10006 (0x00002716))").append("\n");
            stringBuffer.append("Result code sent back to the calling Activity when the server request resulted in a network error.");
            stringBuffer.append("\n");

            stringBuffer.append("RESULT_RECONNECT_REQUIRED(10001 (0x00002711))").append("\n");
            stringBuffer.append("Result code sent back to the calling Activity when a reconnect is required.");
            stringBuffer.append("\n").append("\n");
            stringBuffer.append("The GoogleApiClient is in an inconsistent state and must reconnect to the service to resolve the issue. Further calls to the service using the current connection are unlikely to succeed.");
            stringBuffer.append("\n");

            stringBuffer.append("RESULT_SIGN_IN_FAILED(10002 (0x00002712))").append("\n");
            stringBuffer.append("Result code sent back to the calling Activity when the server request resulted in a network error.");

            com.zalvovan.Log.e(TAG, stringBuffer.toString());

            this.state = INIT;

            if (googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }

            googleAuthListener.onConnectionFailed(this.requestCode, resultCode, stringBuffer.toString());
            saveSignedFlag(false);
            runQueue();
        }
    }

    /**
     * Ends a sign-in attempt from either silent sign-in or the interactive intent. Success caches
     * identity and sets CONNECTED, a failure with a resolution launches it, and any other failure
     * resets to INIT and tears the session down.
     */
    private void handleSignInResult(GoogleSignInResult googleSignInResult) {
        if ( googleSignInResult != null ) {
            com.zalvovan.Log.d(TAG, "Google handleSignInResult isSuccess: " + googleSignInResult.isSuccess());
            com.zalvovan.Log.d(TAG, "Google handleSignInResult status: " +googleSignInResult.getStatus());

            if ( googleSignInResult.isSuccess() ) {
                GoogleSignInAccount account = googleSignInResult.getSignInAccount();
                googleUserId = account.getId();
                authCode = account.getServerAuthCode();
                // Reads the player ID from the client, which is connected on both routes that
                // reach here.
                gamerId = Games.Players.getCurrentPlayerId(googleApiClient);

                com.zalvovan.Log.d(TAG, "signInResult - google user ID: " + googleUserId);
                com.zalvovan.Log.d(TAG, "signInResult - google auth code: " + (authCode != null && !authCode.isEmpty() ? "received" : "empty"));
                com.zalvovan.Log.d(TAG, "signInResult - google gamer ID: " + gamerId);

                // The listener is called while the state is still CONNECTING, so a signIn made
                // inside this callback is queued; runQueue below then replays it against the
                // cached values once CONNECTED is set.
                googleAuthListener.onConnected(this.requestCode, bundle, gamerId, authCode, googleUserId);

                saveSignedFlag(true);

                this.state = CONNECTED;
                runQueue();
            } else {
                if ( googleSignInResult.getStatus().hasResolution() ) {
                    try {
                        // The outcome comes back through onActivityResult under RC_SIGN_IN; if the
                        // intent cannot be sent, the client is reconnected to retry.
                        googleSignInResult.getStatus().startResolutionForResult(this.activity, RC_SIGN_IN);
                    } catch (IntentSender.SendIntentException e) {
                        if ( this.googleApiClient.isConnected() ) {
                            this.googleApiClient.disconnect();
                        }
                        this.googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
                    }
                } else {
                    this.state = INIT;
                    Status status = googleSignInResult.getStatus();
                    // A cancelled sign-in is reported with a fixed code and message; other
                    // statuses pass their own code and message through.
                    if ( status.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        googleAuthListener.onConnectionFailed(this.requestCode, 131073, "user canceled.");
                    } else {
                        googleAuthListener.onConnectionFailed(this.requestCode, status.getStatusCode(), status.getStatusMessage());
                    }

                    if (googleApiClient.hasConnectedApi(Games.API)) {
                        try {
                            Games.signOut(googleApiClient);
                        } catch (SecurityException e ) {
                            e.printStackTrace();
                        }
                        Auth.GoogleSignInApi.signOut(googleApiClient);
                    }

                    if (googleApiClient.isConnected()) {
                        googleApiClient.disconnect();
                    }

                    saveSignedFlag(false);
                    runQueue();
                }
            }
        } else {
            // A null result is treated like a failure without a resolution, using a fixed code.
            this.state = INIT;
            this.googleAuthListener.onConnectionFailed(this.requestCode, 65537, "googleSignInResult is null");

            if (googleApiClient.hasConnectedApi(Games.API)) {
                try {
                    Games.signOut(googleApiClient);
                } catch (SecurityException e ) {
                    e.printStackTrace();
                }
                Auth.GoogleSignInApi.signOut(googleApiClient);
            }

            if (googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }

            saveSignedFlag(false);
            runQueue();
        }
    }

    /**
     * Runs at most one deferred request per call. That request's attempt ends in another call to
     * runQueue, so queued requests drain one after another; a cached replay drains the next one at
     * once.
     */
    private void runQueue() {
        if (queue.peek() != null) {
        	Runnable runnable = queue.poll();

        	if (runnable != null)
                runnable.run();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        com.zalvovan.Log.d(TAG, "Google connected");

        if (this.googleApiClient.isConnected()) {

            com.zalvovan.Log.d(TAG, "Google connected success");

            Players players = Games.Players;
            // Without the Players API no player ID can be read, so the attempt fails at once.
            if ( players == null ) {
                this.state = INIT;

                googleAuthListener.onConnectionFailed(this.requestCode, 65537, "Games.Players is null");
                saveSignedFlag(false);
                runQueue();
            } else {
                if (googleApiClient.hasConnectedApi(Games.API)) {
                    // Silent sign-in either finishes now or reports through the callback with a
                    // 15-second timeout; both routes end in handleSignInResult.
                    OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
                    if (pendingResult.isDone()) {
                        GoogleSignInResult googleSignInResult = pendingResult.get();
                        handleSignInResult(googleSignInResult);
                    } else {
                        pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                            @Override
                            public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                                handleSignInResult(googleSignInResult);
                            }
                        }, 15, TimeUnit.SECONDS);
                    }
                } else {
                    com.zalvovan.Log.d(TAG, "Google connected success, but game is not connected");

                    // A stored true means an earlier sign-in succeeded but Games did not connect
                    // this time, so the attempt fails and the flag is cleared; the next signIn
                    // then gets the interactive intent instead.
                    boolean isSigned = loadSignedFlag();

                    if (isSigned) {
                        this.state = INIT;

                        if (this.googleApiClient.isConnected()) {
                            this.googleApiClient.disconnect();
                        }

                        this.googleAuthListener.onConnectionFailed(this.requestCode, 65537, "googleApiClient.hasConnectedApi(Games.API) is false");
                        saveSignedFlag(false);
                        runQueue();
                    } else {
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                        // Uses the caller's request code, so onActivityResult sends the result to
                        // handleSignInResult.
                        activity.startActivityForResult(signInIntent, this.requestCode);
                    }
                }
            }
        } else {
            com.zalvovan.Log.d(TAG, "Google connected failure");

            // The client reported a connect but is not connected, so the session is torn down and
            // reported as failed.
            this.state = INIT;

            if (googleApiClient.hasConnectedApi(Games.API)) {
                try {
                    Games.signOut(googleApiClient);
                } catch (SecurityException e ) {
                    e.printStackTrace();
                }
                Auth.GoogleSignInApi.signOut(googleApiClient);
            }

            if (googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }

            this.googleAuthListener.onConnectionFailed(this.requestCode, 65537, "googleApiClient is not connected");

            saveSignedFlag(false);
            runQueue();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        com.zalvovan.Log.d(TAG, "Google connection is suspended : " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        com.zalvovan.Log.d(TAG, "Google connection failed. request connect " + connectionResult);

        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(activity, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                this.googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            }
        } else {

            this.state = INIT;

            googleAuthListener.onConnectionFailed(this.requestCode, connectionResult.getErrorCode(), connectionResult.getErrorMessage());
            saveSignedFlag(false);
            runQueue();
        }
    }

    /**
     * Returns an empty string when the context is null or the meta-data entry is absent, and
     * otherwise the stored value.
     */
    String getClientID(Context context) {
        String clientID = "";

        if (context == null) {
            com.zalvovan.Log.e(TAG, "context is null");
        } else {
            String value = Utils.getMetaDataString(context, GOOGLE_CLIENT_ID);
            if (value != null)
                clientID = value;
        }

        return clientID;
    }

    /**
     * commit writes synchronously, so the flag is on disk before the caller continues; every
     * success and failure path calls this.
     */
    void saveSignedFlag(boolean flag) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(GOOGLE_IS_SIGNED, flag);
        editor.commit();
    }

    boolean loadSignedFlag() {
        // Reads false when the flag was never saved, which sends the first connect without Games
        // to the interactive intent.
        return sharedPref.getBoolean(GOOGLE_IS_SIGNED, false);
    }
}
