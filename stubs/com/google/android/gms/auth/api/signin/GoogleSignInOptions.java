// Stand-in for Google Play services auth.api.signin.GoogleSignInOptions: whether the account id and a server auth code are asked for.
package com.google.android.gms.auth.api.signin;

/**
 * Holds only these two choices; Play services' options also carry scopes and email requests.
 */
public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(false, null);

	final boolean idRequested;
	final String serverClientId;

	private GoogleSignInOptions(boolean idRequested, String serverClientId) {
		this.idRequested = idRequested;
		this.serverClientId = serverClientId;
	}

	public static final class Builder {
		private boolean idRequested;
		private String serverClientId;

		public Builder(GoogleSignInOptions options) {
			idRequested = options.idRequested;
			serverClientId = options.serverClientId;
		}

		public Builder requestServerAuthCode(String serverClientId) {
			this.serverClientId = serverClientId;
			return this;
		}

		public Builder requestId() {
			idRequested = true;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(idRequested, serverClientId);
		}
	}
}
