// Stand-in for Firebase Cloud Messaging's FirebaseInstanceId (the push messaging service): none can be
// had here, so this app instance's registration token is made once per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	private final String token = UUID.randomUUID().toString().replace("-", "");

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	/** The registration token, or null while the service has not issued one (never the case here). */
	public String getToken() {
		return token;
	}
}
