package com.fenmeto.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * SplicedInputStream enables users to define sections of an InputStream to read.
 * 
 * The current implementation is very limited in its functionality; the ability to
 * bound the stream at <code>length</code> bytes is disabled for now.
 */
public class SplicedInputStream extends InputStream {
	/**
	 * Only read() is implemented; array reads come from InputStream and call it one byte at a
	 * time.
	 */
	private InputStream innerStream;
	private long current = 0;
	private long start;
	private long length;
	
	public SplicedInputStream(InputStream stream,long start, long length) throws IOException {
		this.innerStream = stream;
		
		// skip may move fewer bytes than asked, and construction then fails instead of reading
		// from the wrong offset.
		current = innerStream.skip(start);
		
		if (current != start) {
			throw new IOException("Could not find index " + start + " in stream");
		} else {
			this.start = start;
			this.length = length;
		}
	}
	
	public int read() throws IOException {
		if ((current-start) < length) {
			return innerStream.read();
		} else {
			return -1;
		}
	}
}
