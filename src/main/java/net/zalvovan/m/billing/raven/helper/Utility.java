package net.zalvovan.m.billing.raven.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import net.zalvovan.m.billing.raven.refer.IAP;

public class Utility {
	private static final String TAG = "Utility";

	/** Null until the advertising ID lookup has finished, "" when it found none. */
	private static volatile String adid = null;
	private static boolean adidRequested = false;

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isDevZone() {
		return "dev".equalsIgnoreCase(IAP.getZone());
	}

	/**
	 * Looks the advertising ID up once per process, off the main thread (Play services refuses
	 * the main thread).
	 */
	public static synchronized void initADID(final Context context) {
		if (adidRequested) return;
		adidRequested = true;
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				String id = null;
				try {
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
					if (info != null) id = info.getId();
				} catch (Exception e) {
					IAP.logIAP(TAG, "initADID : " + e);
				}
				adid = id == null ? "" : id;
			}
		});
	}

	public static String getADID() {
		return adid == null ? "" : adid;
	}

	/** A meta-data value of the application's manifest as a string, or null. */
	public static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.get(key) != null)
				return ai.metaData.get(key).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True: the game reaches the library through its Java bridge classes, which take the library's
	 * events through IAP's listeners.
	 */
	public static boolean isAndroidNative() {
		return true;
	}
}
