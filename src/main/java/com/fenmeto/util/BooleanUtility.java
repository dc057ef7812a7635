/*
 * Converts any object to a boolean: null, or a string EmptyUtil.isEmpty accepts, gives false;
 * otherwise Boolean.parseBoolean decides.
 */
package com.fenmeto.util;

public class BooleanUtility {
	public static boolean parseBooleanSafe(Object obj) {
		if (obj == null) {
			return false;	
		}
		return parseBooleanSafe(obj.toString());
	}
	
	public static boolean parseBooleanSafe(String str) {
		if (str == null || EmptyUtil.isEmpty(str)) {
			return false;
		}
		return Boolean.parseBoolean(str);	
	}
}
