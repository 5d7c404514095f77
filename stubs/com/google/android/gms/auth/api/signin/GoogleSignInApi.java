// Stand-in for Google Play services auth.api.signin.GoogleSignInApi: signs in the device's Google account held here, in memory.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

/**
 * The sign-in screen is the intent of getSignInIntent: it names the account the screen picks (the
 * device's only one), so handing that intent back as the activity result's data signs it in, and
 * any other data is a cancel.
 */
public class GoogleSignInApi {
	/** The Google account on this device. */
	public static String accountId = "104857600000000000101";
	public static String displayName = "Google Player";
	/** The account's Play Games player id. */
	public static String playerId = "g04857600000000000101";
	/** Whether the account is signed in to this game: then Games connects and silent sign-in succeeds. */
	public static volatile boolean signedIn = true;
	/** Whether the account must confirm the game's access again: silent sign-in then fails with that screen to resolve it. */
	public static volatile boolean consentRequired;
	/** Successful sign-ins so far; the Games stand-in reports them as the player's sessions. */
	public static int signIns;

	private static final int SIGN_IN_REQUIRED = 4;
	private static final String EXTRA_ACCOUNT = "googleSignInAccount";
	private static final String EXTRA_ID_REQUESTED = "idRequested";
	private static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";

	public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
		GoogleSignInOptions options = client.optionsOf(Auth.GOOGLE_SIGN_IN_API);
		if (consentRequired) {
			return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(null,
					new Status(SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED", new Intent("com.google.android.gms.auth.CONSENT"))));
		}
		if (signedIn && client.isConnected()) {
			return new OptionalPendingResult<GoogleSignInResult>(success(options.idRequested, options.serverClientId));
		}
		return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED")));
	}

	public Intent getSignInIntent(GoogleApiClient client) {
		GoogleSignInOptions options = client.optionsOf(Auth.GOOGLE_SIGN_IN_API);
		Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
		intent.putExtra(EXTRA_ACCOUNT, accountId);
		intent.putExtra(EXTRA_ID_REQUESTED, options.idRequested);
		intent.putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
		return intent;
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		if (data == null) {
			return null;
		}
		String picked = data.getStringExtra(EXTRA_ACCOUNT);
		if (picked == null || false == picked.equals(accountId)) {
			return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "SIGN_IN_CANCELLED"));
		}
		signedIn = true;
		return success(data.getBooleanExtra(EXTRA_ID_REQUESTED, false), data.getStringExtra(EXTRA_SERVER_CLIENT_ID));
	}

	public PendingResult<Status> signOut(GoogleApiClient client) {
		signedIn = false;
		return new PendingResult<Status>(new Status(0, "SUCCESS"));
	}

	private static GoogleSignInResult success(boolean idRequested, String serverClientId) {
		signIns++;
		// A server auth code is a fresh one-time code for the server client id.
		String serverAuthCode = serverClientId == null ? null : "4/" + UUID.randomUUID().toString().replace("-", "");
		GoogleSignInAccount account = new GoogleSignInAccount(idRequested ? accountId : null, serverAuthCode);
		return new GoogleSignInResult(account, new Status(0, "SUCCESS"));
	}
}
