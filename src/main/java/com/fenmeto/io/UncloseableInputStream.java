package com.fenmeto.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * <p>Sometimes you really don't want streams closed until the resource is
 * fully dismissed.  Pass in your InputStream and prevent calls to <em>close</em>
 * from working.
 * </p>
 *
 */
public final class UncloseableInputStream extends FilterInputStream {

	public UncloseableInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Reads still pass through, but closing has no effect. The code that opened the wrapped stream
	 * must close it directly.
	 */
	public void close(){
		// do nothing and make sure you find out about this implementation
		//in the object's (your) Javadoc!
	}
}
