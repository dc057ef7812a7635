package com.fenmeto.io;

import java.io.IOException;

/**
 * <p>
 * A checked exception wrapping an IOException thrown while writing.
 * </p>
 * 
 */
public class WriteException extends Exception {

	private static final long serialVersionUID = 1L;

	public WriteException(String desc, Throwable cause) {
		super(desc, cause);
	}

	/**
	 * Uses the IOException as cause; its toString becomes this exception's message.
	 */
	public WriteException(IOException ex) {
		super(ex);
	}

}
