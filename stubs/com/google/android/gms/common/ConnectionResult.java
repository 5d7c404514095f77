// Stand-in for Google Play services common.ConnectionResult: an error code of a failed connection; no resolutions.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private final int errorCode;
	private final String errorMessage;

	public ConnectionResult(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean hasResolution() {
		return false;
	}

	/** Nothing to start: there is no resolution. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + errorCode + ", resolution=null, message=" + errorMessage + "}";
	}
}
