package com.fenmeto.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.io.IOUtils;

/**
 * String helpers.
 */
public class StringUtility {

	public static final Charset UTF_8_CHARSET = StandardCharsets.UTF_8;

	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String LETTERS_AND_DIGITS = LETTERS + "0123456789";
	private static final Random RANDOM = new SecureRandom();

	/**
	 * The stack trace as printStackTrace prints it.
	 */
	public static String stackTraceToString(Throwable t) {
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		t.printStackTrace(writer);
		writer.flush();
		return out.toString();
	}

	/**
	 * Reads the whole stream in the given encoding; the stream stays open.
	 */
	public static String toString(InputStream in, String encoding) throws IOException {
		return IOUtils.toString(in, encoding);
	}

	/**
	 * Random ASCII letters and digits.
	 */
	public static String makeRandomBasicLatinString(int length) {
		return makeRandomString(length, LETTERS_AND_DIGITS);
	}

	/**
	 * Random ASCII letters.
	 */
	public static String makeRandomTextOnlyString(int length) {
		return makeRandomString(length, LETTERS);
	}

	/**
	 * Random ASCII letters, leaving out the given characters.
	 */
	public static String makeRandomTextOnlyString(int length, char[] ignore) {
		String chars = LETTERS;
		if (ignore != null) {
			for (char c : ignore) {
				chars = chars.replace(String.valueOf(c), "");
			}
		}
		return makeRandomString(length, chars);
	}

	private static String makeRandomString(int length, String chars) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
