/*
 * Copies each byte returned by the single-byte read() into a second output stream, optionally
 * flushing after each one. Closing flushes and closes that output before closing the source.
 */
package com.fenmeto.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ForkedInputStream extends FilterInputStream {
	private OutputStream out;
	/**
	 * When false, the fork is flushed only on close.
	 */
	private boolean flushOnWrite = false;
	
	public ForkedInputStream(InputStream in,OutputStream out) {
		super(in);
		
		this.out = out;
	}
	
	public int read() throws IOException {
		int read = super.read();
		// End of stream writes nothing to the fork
		if (read == -1) {
			return read;
		}
		out.write(read);
		
		if (flushOnWrite) {
			out.flush();
		}
		return read;
	}

	public boolean isFlushOnWrite() {
		return flushOnWrite;
	}

	public void setFlushOnWrite(boolean flushOnWrite) {
		this.flushOnWrite = flushOnWrite;
	}
	
	/**
	 * If flushing or closing the fork throws, super.close() is not reached.
	 */
	public void close() throws IOException {
		out.flush();
		out.close();
		
		super.close();
	}
}
