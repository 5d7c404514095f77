// Stand-in for Google Play services common.api.Status: a call's status code and message, and the screen that resolves it if any.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status {
	private final int statusCode;
	private final String statusMessage;
	private final Intent resolution;

	public Status(int statusCode, String statusMessage) {
		this(statusCode, statusMessage, null);
	}

	/** Stand-in only: a status the user resolves on the screen of that intent. */
	public Status(int statusCode, String statusMessage, Intent resolution) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.resolution = resolution;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public boolean isSuccess() {
		return statusCode <= 0;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	/** Starts the resolution's screen for result; nothing without one. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (resolution != null) {
			activity.startActivityForResult(resolution, requestCode);
		}
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + ", resolution=" + resolution + "}";
	}
}
