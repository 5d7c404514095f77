// Stand-in for Google Play services auth.api.signin.GoogleSignInAccount: the signed-in account's id and server auth code.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	private final String id;
	private final String serverAuthCode;

	GoogleSignInAccount(String id, String serverAuthCode) {
		this.id = id;
		this.serverAuthCode = serverAuthCode;
	}

	/** Null unless the options asked for the id. */
	public String getId() {
		return id;
	}

	/** Null unless the options asked for a server auth code. */
	public String getServerAuthCode() {
		return serverAuthCode;
	}
}
