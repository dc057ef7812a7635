package com.fenmeto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * A <code>NonClosingOutputStream</code> simply signals that underlying streams should not
 * be closed and reserves the closing for occur at a later time by some API or system
 */
public class NonClosingOutputStream extends FilterOutputStream {
	private static final Logger logger = Logger.getLogger(NonClosingOutputStream.class);
	
	/**
	 * Creates a NonClosingOutputStream around the specified <code>out</code> OutputStream
	 * @param out base OutputStream
	 */
	public NonClosingOutputStream(OutputStream out) {
		super(out);
	}
	
	/**
	 * Empty implementation Close reserves the right of underlying streams not to be
	 * closed. 
	 * 
	 * <p>
	 * Actual closing should be done by explicity calling the base methods close. It is
	 * best to do this yourself in a finally clause
	 * <pre>
	 * NonClosingOutputStream out = new NonClosingOutputStream(out);
	 * try {
	 *   .... // work with out
	 * } finally {
	 *   out.close(true);
	 * }
	 * </pre>
	 */
	public void close() throws IOException {
		// Unlike FilterOutputStream.close(), this also skips the flush, so buffered data stays
		// unwritten until the owner flushes or calls close(true).
		if (logger.isDebugEnabled()) {
			logger.debug("Close called on NonClosingStream");
		}
	}
	
	/**
	 * Explicitly passes the close command to the base <code>OutputStream</code> given the
	 * <code>close</code> is true
	 * 
	 * @param close determines if the base stream should be called
	 * @throws IOException if the base stream throws
	 */
	public void close(boolean close) throws IOException {
		if (close) {
			// FilterOutputStream.close() flushes before closing the wrapped stream, so close(true)
			// writes out pending data first.
			super.close();
		}
	}
}
