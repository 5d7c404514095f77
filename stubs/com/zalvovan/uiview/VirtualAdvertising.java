// Stand-in for the virtual advertising (in-game ad) service the game dismisses and switches on and
// off: it shows nothing and keeps in memory whether ads are enabled and how often they were dismissed.
package com.zalvovan.uiview;

import com.zalvovan.Log;

public class VirtualAdvertising {
	private static final String TAG = VirtualAdvertising.class.getName();

	private static boolean enabled = true;
	private static int dismissCount = 0;

	public static void dismiss() {
		dismissCount++;
		Log.d(TAG, "dismiss (" + dismissCount + ")");
	}

	public static void setEnabled(boolean isEnabled) {
		enabled = isEnabled;
		Log.d(TAG, "setEnabled : " + isEnabled);
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static int getDismissCount() {
		return dismissCount;
	}
}
