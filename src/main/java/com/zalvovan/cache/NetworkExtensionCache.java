/*
 * Process-wide table of extra request parameters, created lazily through a holder class. The map
 * is synchronized and keeps insertion order, so any thread may put or get.
 */
package com.zalvovan.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * In-memory extra parameters the views add to their requests (e.g. "NMCharacterID").
 */
public class NetworkExtensionCache {

	private final Map<String, String> cache = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	private static class NetworkExtensionCacheHolder {
		final static NetworkExtensionCache instance = new NetworkExtensionCache();
	}

	public static NetworkExtensionCache getInstance() {
		return NetworkExtensionCacheHolder.instance;
	}

	/**
	 * A null value removes the key.
	 */
	public void put(String key, String value) {
		if (key == null) {
			return;
		}
		if (value == null) {
			// A null value removes the key, so get returning null always means the key is absent.
			cache.remove(key);
		} else {
			cache.put(key, value);
		}
	}

	public String get(String key) {
		return cache.get(key);
	}

	public Set<String> keySet() {
		// The copy is made under the map's lock, so callers can iterate it while other threads
		// write.
		synchronized (cache) {
			return new LinkedHashSet<String>(cache.keySet());
		}
	}
}
