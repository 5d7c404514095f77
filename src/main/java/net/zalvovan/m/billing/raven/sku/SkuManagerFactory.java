package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Sku managers: a new one per call, or one kept under a key while its request runs (a key in use
 * means that request has not finished yet).
 */
public class SkuManagerFactory {
	private static final Map<String, SkuManager> managers = new HashMap<String, SkuManager>();

	public static SkuManager newInstance(Context context) {
		return new SkuManager(context);
	}

	public static synchronized SkuManager getInstance(Context context, String key) {
		SkuManager manager = managers.get(key);
		if (manager == null) {
			manager = new SkuManager(context);
			managers.put(key, manager);
		}
		return manager;
	}

	public static synchronized boolean containKey(String key) {
		return managers.containsKey(key);
	}

	public static synchronized void release(String key) {
		managers.remove(key);
	}
}
