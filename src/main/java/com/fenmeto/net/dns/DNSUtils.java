package com.fenmeto.net.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * DNS helpers.
 */
public class DNSUtils {

	private static final Pattern IPV4 = Pattern.compile(
			"((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

	/**
	 * True when the string is an IPv4 or IPv6 address literal; no lookup is made.
	 */
	public static boolean isIPAddress(String str) {
		if (IPV4.matcher(str).matches()) {
			return true;
		}
		if (!IPV6.matcher(str).matches()) {
			return false;
		}
		try {
			// A string with a colon is parsed as an IPv6 literal, never looked up.
			InetAddress.getByName(str);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
