package com.fenmeto.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * A <code>NonClosingInputStream</code> simply signals that underlying streams should not
 * be closed and reserves the closing for occur at a later time by some API or system
 */
public class NonClosingInputStream extends FilterInputStream {
	private static final Logger logger = Logger.getLogger(NonClosingInputStream.class);
	
	/**
	 * Creates a NonClosingInputStream around the specified <code>in</code> InputStream
	 * @param in base InputStream
	 */
	public NonClosingInputStream(InputStream in) {
		super(in);
	}
	
	/**
	 * Empty implementation Close reserves the right of underlying streams not to be
	 * closed. 
	 * 
	 * <p>
	 * Actual closing should be done by explicity calling the base methods close. It is
	 * best to do this yourself in a finally clause
	 * <pre>
	 * NonClosingInputStream in = new NonClosingInputStream(in);
	 * try {
	 *   .... // work with in
	 * } finally {
	 *   in.close(true);
	 * }
	 * </pre>
	 */
	public void close() throws IOException {
		// Neither closes nor forwards the call, so a library calling close() leaves the wrapped
		// stream open for its owner.
		if (logger.isDebugEnabled()) {
			logger.debug("Close called on NonClosingStream");
		}
	}
	
	/**
	 * Explicitly passes the close command to the base <code>InputStream</code> given the
	 * <code>close</code> is true
	 * 
	 * @param close determines if the base stream should be called
	 * @throws IOException if the base stream throws
	 */
	public void close(boolean close) throws IOException {
		// close(false) does nothing; only close(true) releases the wrapped stream, and the owner
		// must make that call, ideally in a finally block.
		if (close) {
			super.close();
		}
	}
}
