/*
 * A ByteArrayOutputStream that exposes its internal buffer and count, and can wrap them in an
 * input stream without copying.
 */
package com.fenmeto.io;

import java.io.ByteArrayOutputStream;

public final class SeeThroughByteArrayOutputStream extends ByteArrayOutputStream {
	public SeeThroughByteArrayOutputStream() {
		
	}
	
	public SeeThroughByteArrayOutputStream(int size) {
		super(size);
	}
	
	/**
	 * The array may be longer than the data; only the first getActiveCount() bytes are valid, and
	 * a later write that grows the buffer replaces the array.
	 */
	public byte[] getByteArray() {
		return buf;
	}
	
	public int getActiveCount() {
		return count;
	}
	
	public SeeThroughByteArrayInputStream toInputStream() {
		return new SeeThroughByteArrayInputStream(this);
	}
}
