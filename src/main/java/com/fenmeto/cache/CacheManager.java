package com.fenmeto.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps Cacheable objects in memory under their keys and loads them on a miss or when they are
 * older than the refresh period. The property cache.capacity caps the number of entries, the
 * least recently used going first.
 */
public class CacheManager {

	private final Map<String, Entry> entries;
	private long refreshPeriod = Long.MAX_VALUE;

	public CacheManager(Properties properties) {
		final int capacity = Integer.parseInt(properties.getProperty("cache.capacity", "1000").trim());
		this.entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
				return size() > capacity;
			}
		};
	}

	/**
	 * @param seconds how long a cached object is served before it is loaded again
	 */
	public void setRefreshPeriod(int seconds) {
		this.refreshPeriod = seconds * 1000L;
	}

	/**
	 * The object cached under the key of the one given, or the one given once it has loaded;
	 * null when it does not load.
	 */
	public Cacheable getCachedObject(Cacheable object) throws CacheException {
		String key = object.getCacheKey();
		synchronized (entries) {
			Entry entry = entries.get(key);
			if (entry != null && System.currentTimeMillis() - entry.loaded < refreshPeriod) {
				return entry.object;
			}
		}
		if (!object.load()) {
			return null;
		}
		synchronized (entries) {
			entries.put(key, new Entry(object));
		}
		return object;
	}

	private static class Entry {
		private final Cacheable object;
		private final long loaded = System.currentTimeMillis();

		Entry(Cacheable object) {
			this.object = object;
		}
	}
}
