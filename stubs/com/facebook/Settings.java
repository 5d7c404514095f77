// Stand-in for the Facebook SDK 3.x Settings: the SDK version it reports.
package com.facebook;

public final class Settings {
	public static String getSdkVersion() {
		return "3.23.1";
	}
}
