/*
 * Builds a random text-only string of the given length through StringUtility, passing an ignore
 * list of eight letters.
 */
package com.fenmeto.image;

import com.fenmeto.util.StringUtility;

public final class SafeRandomStringWriter {
	
	public static final String makeSafeRandomTextString(int length) {
		char[] ignore = {'o','l','O','L','i','I','j','J'};
		String text = StringUtility.makeRandomTextOnlyString(length,ignore);
		return text;
	}
}
