package net.zalvovan.m.billing.raven.helper;

import android.content.Context;

import com.zalvovan.util.Utils;

import net.zalvovan.m.billing.raven.refer.IAP;

public class Utility {
	/** Null until the advertising ID lookup has finished, "" when it found none. */
	private static volatile String adid = null;
	private static boolean adidRequested = false;

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isDevZone() {
		return "dev".equalsIgnoreCase(IAP.getZone());
	}

	/** Looks the advertising ID up once per process, off the main thread. */
	public static synchronized void initADID(Context context) {
		if (adidRequested) return;
		adidRequested = true;
		Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
			@Override
			public void onReceived(String advertisingId) {
				adid = advertisingId;
			}
		});
	}

	public static String getADID() {
		return adid == null ? "" : adid;
	}

	/** A meta-data value of the application's manifest as a string, or null. */
	public static String getMetaData(Context context, String key) {
		return Utils.getMetaDataString(context, key);
	}

	/**
	 * True: the game reaches the library through its Java bridge classes, which take the library's
	 * events through IAP's listeners.
	 */
	public static boolean isAndroidNative() {
		return true;
	}
}
