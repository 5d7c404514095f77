package com.zalvovan.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory extra fields of every log record (e.g. "I_NMCharacterID"). Registered listeners are
 * told of each change on the caller's thread and get the live cache with the key.
 */
public class LogExtensionCache {

	public interface CacheEventListener {
		void notifyElementRemoved(Map<String, Object> cache, String key);
		void notifyElementPut(Map<String, Object> cache, String key);
		void notifyElementUpdated(Map<String, Object> cache, String key);
	}

	private final Map<String, Object> cache = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	private final List<CacheEventListener> listeners = new ArrayList<CacheEventListener>();

	private static class LogExtensionCacheHolder {
		final static LogExtensionCache instance = new LogExtensionCache();
	}

	public static LogExtensionCache getInstance() {
		return LogExtensionCacheHolder.instance;
	}

	public synchronized void registerListener(CacheEventListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * A null value removes the key. Putting the value a key already has tells no one.
	 */
	public void put(String key, String value) {
		if (key == null) {
			return;
		}
		if (value == null) {
			remove(key);
			return;
		}

		Object old = cache.put(key, value);
		if (old == null) {
			for (CacheEventListener listener : listeners()) {
				listener.notifyElementPut(cache, key);
			}
		} else if (!old.equals(value)) {
			for (CacheEventListener listener : listeners()) {
				listener.notifyElementUpdated(cache, key);
			}
		}
	}

	public String get(String key) {
		Object value = cache.get(key);
		return (value == null) ? null : value.toString();
	}

	public void remove(String key) {
		if (cache.remove(key) != null) {
			for (CacheEventListener listener : listeners()) {
				listener.notifyElementRemoved(cache, key);
			}
		}
	}

	public Set<String> keySet() {
		synchronized (cache) {
			return new LinkedHashSet<String>(cache.keySet());
		}
	}

	private synchronized List<CacheEventListener> listeners() {
		return new ArrayList<CacheEventListener>(listeners);
	}
}
