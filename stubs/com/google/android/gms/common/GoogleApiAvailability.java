// Stand-in for Google Play services common.GoogleApiAvailability: the stand-in services are always present.
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public void showErrorNotification(Context context, int errorCode) {
		Log.w("GoogleApiAvailability", "Google Play services error " + errorCode);
	}
}
