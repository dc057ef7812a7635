package com.fenmeto.cache;

import java.io.Serializable;

/**
 * An object that a CacheManager keeps under its key and loads itself on a miss.
 */
public interface Cacheable extends Serializable {

	/**
	 * The key the object is cached under.
	 */
	String getCacheKey() throws CacheException;

	/**
	 * Loads the object's content; true when it is ready to be cached.
	 */
	boolean load() throws CacheException;

	/**
	 * Saves changed content back to its source.
	 */
	boolean save() throws CacheException;

	/**
	 * True when the content has changed since it was loaded or saved.
	 */
	boolean isDirty() throws CacheException;

	/**
	 * Marks the content as saved.
	 */
	void clean() throws CacheException;
}
