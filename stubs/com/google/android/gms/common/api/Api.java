// Stand-in for Google Play services common.api.Api: an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {
	final boolean requiresSignIn;

	/** requiresSignIn: the API connects only while the device account is signed in (Games). */
	public Api(boolean requiresSignIn) {
		this.requiresSignIn = requiresSignIn;
	}
}
