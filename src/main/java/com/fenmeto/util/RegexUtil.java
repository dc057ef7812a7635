package com.fenmeto.util;

import java.util.regex.Matcher;

/**
 * Regular expression helpers.
 */
public class RegexUtil {

	/**
	 * Escapes a string so that it stands for itself as a regex replacement string.
	 */
	public static String regexEscape(String value) {
		return Matcher.quoteReplacement(value);
	}
}
