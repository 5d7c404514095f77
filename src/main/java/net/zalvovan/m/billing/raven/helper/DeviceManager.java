/*
 * Builds the device and app details that billing log records carry, and finds the device's local
 * IPv4 address.
 */
package net.zalvovan.m.billing.raven.helper;

import android.content.Context;
import android.os.Build;

import com.zalvovan.util.Utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceManager {
	public static DeviceInfo getDeviceInfo(String storeType, Context context) {
		String appVersion = Utils.getAppVersion(context);
		// A missing version name becomes "", so appVersion is never null.
		return new DeviceInfo(storeType, Build.MODEL, Build.VERSION.RELEASE, context.getPackageName(),
				appVersion == null ? "" : appVersion);
	}

	/** The first IPv4 address that is not a loopback one, or "". */
	public static String getLocalIpAddress() {
		try {
			// Interfaces and addresses are scanned in the order the system lists them; any
			// exception, such as a socket error, yields "".
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
						return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
