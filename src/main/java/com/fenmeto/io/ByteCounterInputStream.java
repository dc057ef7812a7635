package com.fenmeto.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A filtered <code>InputStream</code> that will monitor and
 * report on the number of bytes read. An example of how this
 * could be used is:
 * <pre>
 *   InputStream in = <i>Some InputStream</i>;
 *   ByteCounterInputStream bcin = new ByteCounterInputStream(in);
 *   
 *   // read data....
 *   
 *   // determine the number of bytes read
 *   long bytesRead = bcin.getByteCount();
 * </pre>
 * This example reads some inputstream and wraps it in an instance
 * of <code>ByteCounterInputStream</code>. 
 */
public class ByteCounterInputStream extends FilterInputStream {
	/** Keeps track of the number of bytes read */
	private long byteCount=0L;
	
	/**
	 * Creates a ByteCounterInputStream with the provided InputStream,
	 * in, used as the source to filter.
	 * 
	 * @param in input source
	 */
	public ByteCounterInputStream(InputStream in) {
		super(in);
	}
	
	/**
	 * Returns the next byte available from the stream and
	 * adds one to the byte count unless the stream has ended
	 */
	public int read() throws IOException {
		int b = super.read();
		if (b != -1) {
			byteCount++;
		}
		return b;
	}
	
	/**
	 * Reads into the array and adds the number of bytes read to the byte count;
	 * read(byte[]) comes here too
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) {
			byteCount += n;
		}
		return n;
	}
	
	/**
	 * Returns the number of bytes read from this input stream
	 * since construction
	 * 
	 * @return number of bytes read
	 */
	public long getByteCount() {
		// Reflects the bytes read through this wrapper, not skip().
		return byteCount;
	}
}
