/*
 * Static helpers that other SDK code calls with a Context: resource ids looked up by name,
 * manifest meta-data, the package's version name, device details, a UTC offset string, JSON
 * conversion of maps and collections, and reading a stream to bytes. The only state is the
 * advertising ID. getAdvertisingId writes it through UtilsDataManager from a background thread and
 * reads it back on the caller's thread. So a caller sees the previous lookup's value until the
 * callback fires.
 */
package com.zalvovan.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalvovan.Log;
import com.zalvovan.storage.UtilsDataManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	private static final String TAG = "Utils";

	/**
	 * Called on the lookup thread, not the main thread; the ID is "" when the lookup failed or
	 * found none.
	 */
	public interface AdvertisingIdCallback {
		void onReceived(String advertisingId);
	}

	// Resources are looked up by name in the application's own package.
	public static int getResourceId(Context context, String type, String name) {
		// getIdentifier returns 0 when no resource of that name and type exists, so callers must
		// check for 0 before using the id.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getViewId(Context context, String name) {
		return getResourceId(context, "id", name);
	}

	public static int getLayoutId(Context context, String name) {
		return getResourceId(context, "layout", name);
	}

	/**
	 * Null when the package manager cannot find this package, and also when the manifest declares
	 * no meta-data, since ApplicationInfo.metaData is then null.
	 */
	private static android.os.Bundle getMetaData(Context context) {
		try {
			ApplicationInfo applicationInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return applicationInfo.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The meta-data value as text (a number given in the manifest comes back as its digits), or
	 * null when absent.
	 */
	public static String getMetaDataString(Context context, String name) {
		android.os.Bundle metaData = getMetaData(context);
		if (metaData == null) {
			return null;
		}
		// Bundle.get keeps the type the manifest value was parsed as, so toString turns an Integer
		// 123 into "123" and a Boolean into "true".
		Object value = metaData.get(name);
		return (value == null) ? null : value.toString();
	}

	/**
	 * The meta-data value as an int, or 0 when absent or not an integer.
	 */
	public static int getMetaDataInteger(Context context, String name) {
		android.os.Bundle metaData = getMetaData(context);
		if (metaData == null) {
			return 0;
		}
		Object value = metaData.get(name);
		// Only a value stored as Integer counts; a string or float value yields 0, so a result of
		// 0 cannot be told apart from an absent key.
		return (value instanceof Integer) ? (Integer) value : 0;
	}

	public static boolean containsClass(String className) {
		try {
			// A found class is loaded and its static initializer runs; a missing class gives false
			// instead of throwing.
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static int dpToPixel(float dp, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// Rounded to the nearest pixel: 10 dp at density 2.625 gives 26.25, so 26.
		return Math.round(dp * density);
	}

	public static boolean checkPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getDeviceModelName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker: manufacturer "Maker" with model "Maker M1" gives "Maker M1",
		// while model "M1" gives "Maker M1" too.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		}
		return capitalize(manufacturer) + " " + model;
	}

	private static String capitalize(String s) {
		// Null and empty both yield "", so the result is always a string.
		if (s == null || s.length() == 0) {
			return "";
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * The device's line 1 number, or null when unknown or not permitted.
	 */
	public static String getMobileNumber(Context context) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Without the phone-number permission this call throws SecurityException, which is
			// caught below and turned into null.
			return (telephonyManager == null) ? null : telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			Log.w(TAG, "getMobileNumber : " + e.getMessage());
			return null;
		}
	}

	/**
	 * The current offset from UTC, e.g. "+09:00".
	 */
	public static String getTimeZoneOnLog() {
		// getOffset includes any daylight saving in force now; dividing milliseconds by 60000
		// gives whole minutes, e.g. 32400000 ms gives 540.
		int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		char sign = (offsetMinutes < 0) ? '-' : '+';
		offsetMinutes = Math.abs(offsetMinutes);
		// Sign and magnitude are split so a negative half-hour zone formats correctly: -210
		// minutes becomes "-03:30", with hours 3 and minutes 30.
		return String.format(Locale.US, "%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
	}

	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Returns the advertising ID stored by the last lookup (null before any), and starts a new
	 * lookup on a background thread; the callback gets its ID there, "" when it fails.
	 */
	public static String getAdvertisingId(final Context context, final AdvertisingIdCallback callback) {
		// The thread holds the application context, so an Activity passed in is not kept alive
		// while the lookup blocks.
		final Context applicationContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String advertisingId = "";
				try {
					// getAdvertisingIdInfo blocks and may not run on the main thread, which is why
					// the lookup has its own thread.
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext);
					if (info != null && info.getId() != null) {
						advertisingId = info.getId();
					}
				} catch (Exception e) {
					Log.w(TAG, "advertising ID lookup failed : " + e);
				}
				// Stored before the callback runs, so a later getAdvertisingId call returns this
				// value.
				UtilsDataManager.setAdvertisingId(applicationContext, advertisingId);
				if (callback != null) {
					callback.onReceived(advertisingId);
				}
			}
		}, "AdvertisingIdLookup").start();

		// Read right after the thread starts, so this is normally the value of an earlier lookup,
		// not of the one just begun.
		return UtilsDataManager.getAdvertisingId(applicationContext);
	}

	/**
	 * Map to JSONObject, Collection to JSONArray, recursively; anything else as is.
	 */
	public static Object toJSON(Object object) {
		try {
			if (object instanceof Map) {
				JSONObject json = new JSONObject();
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
					// Keys become strings through String.valueOf, so a null key becomes "null";
					// values recurse, so nested maps and lists become nested JSON.
					json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
				}
				return json;
			}
			if (object instanceof Collection) {
				JSONArray json = new JSONArray();
				for (Object value : (Collection<?>) object) {
					json.put(toJSON(value));
				}
				return json;
			}
		} catch (JSONException e) {
			// On a JSONException, such as a NaN double in a map, the original object is returned
			// rather than a partly filled one.
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * The stream's bytes up to its end; the stream is closed.
	 */
	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Reads 4 KB at a time; only -1 ends the loop.
		byte[] chunk = new byte[4096];
		int read;
		while ((read = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, read);
		}
		// close is skipped when read throws, so after an IOException the caller still has to close
		// the stream.
		in.close();
		return buffer.toByteArray();
	}
}
