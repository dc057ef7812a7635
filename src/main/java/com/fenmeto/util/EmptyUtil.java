package com.fenmeto.util;

/**
 * Null-safe emptiness tests.
 */
public class EmptyUtil {

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * True for null or an array with no elements.
	 */
	public static boolean isEmpty(Object[] values) {
		return values == null || values.length == 0;
	}
}
