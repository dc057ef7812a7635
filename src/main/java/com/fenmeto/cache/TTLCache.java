package com.fenmeto.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A thread-safe map from a String key to a value whose entries expire a given time after they
 * are put or extended. Expired entries are swept out at most once every purge interval.
 *
 * @param <T> the type of the values
 */
public class TTLCache<T> {

	private final Map<String, Entry<T>> entries;
	private final long purgeInterval;
	private long lastPurge = System.currentTimeMillis();

	/**
	 * @param initialCapacity the initial size of the map; it grows as needed
	 * @param purgeInterval milliseconds between sweeps of expired entries
	 */
	public TTLCache(int initialCapacity, long purgeInterval) {
		this.entries = new HashMap<String, Entry<T>>(initialCapacity);
		this.purgeInterval = purgeInterval;
	}

	/**
	 * True when the key holds an entry that has not expired.
	 */
	public synchronized boolean exists(String key) {
		return live(key) != null;
	}

	/**
	 * Starts the entry's time to live again from now.
	 */
	public synchronized void extendTTL(String key) {
		Entry<T> entry = live(key);
		if (entry != null) {
			entry.expires = System.currentTimeMillis() + entry.ttl;
		}
	}

	/**
	 * Puts the value under the key, replacing any entry, to expire after ttl milliseconds.
	 */
	public synchronized void put(String key, T value, long ttl) {
		purge();
		entries.put(key, new Entry<T>(value, ttl));
	}

	/**
	 * The value, or null when the key is absent or expired.
	 */
	public synchronized T get(String key) {
		Entry<T> entry = live(key);
		return entry == null ? null : entry.value;
	}

	public synchronized void remove(String key) {
		entries.remove(key);
	}

	private Entry<T> live(String key) {
		Entry<T> entry = entries.get(key);
		if (entry != null && entry.expires <= System.currentTimeMillis()) {
			entries.remove(key);
			return null;
		}
		return entry;
	}

	private void purge() {
		long now = System.currentTimeMillis();
		if (now - lastPurge < purgeInterval) {
			return;
		}
		lastPurge = now;
		Iterator<Entry<T>> i = entries.values().iterator();
		while (i.hasNext()) {
			if (i.next().expires <= now) {
				i.remove();
			}
		}
	}

	private static class Entry<T> {
		private final T value;
		private final long ttl;
		private long expires;

		Entry(T value, long ttl) {
			this.value = value;
			this.ttl = ttl;
			this.expires = System.currentTimeMillis() + ttl;
		}
	}
}
