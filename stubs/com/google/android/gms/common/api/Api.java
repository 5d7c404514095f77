// Stand-in for Google Play services common.api.Api: names an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {
	private final String name;
	final boolean requiresSignIn;

	/** requiresSignIn: the API connects only while the device account is signed in (Games). */
	public Api(String name, boolean requiresSignIn) {
		this.name = name;
		this.requiresSignIn = requiresSignIn;
	}

	@Override
	public String toString() {
		return name;
	}
}
