package com.fenmeto.util;

import java.util.UUID;

/**
 * Makes random globally unique ids, safe to use in file names.
 */
public class RandomGUID {

	private static final RandomGUID INSTANCE = new RandomGUID();

	public static RandomGUID getInstance() {
		return INSTANCE;
	}

	/**
	 * A new random id of hex digits and dashes.
	 */
	public String getRandomGUID() {
		return UUID.randomUUID().toString();
	}
}
