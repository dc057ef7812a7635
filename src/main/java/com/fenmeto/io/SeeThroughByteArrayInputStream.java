/*
 * A ByteArrayInputStream that exposes its backing array, end index and read position directly. The
 * constructor taking a SeeThroughByteArrayOutputStream reads that stream's buffer in place rather
 * than a copy.
 */
package com.fenmeto.io;

import java.io.ByteArrayInputStream;

public final class SeeThroughByteArrayInputStream extends ByteArrayInputStream {
	public SeeThroughByteArrayInputStream(SeeThroughByteArrayOutputStream source) {
		this(source.getByteArray(),0,source.getActiveCount());
	}
	
	public SeeThroughByteArrayInputStream(byte[] buf) {
		super(buf,0,buf.length);
	}
	
	public SeeThroughByteArrayInputStream(byte[] buf, int offset, int length) {
		super(buf,offset,length);
	}
	
	public byte[] getByteArray() {
		return buf;
	}
	
	/**
	 * count is an end index, offset plus length capped at the array size, not a byte count; e.g.
	 * offset 2, length 5 on a 10-byte array gives 7.
	 */
	public int getActiveCount() {
		return count;
	}
	
	public int getPos() {
		return pos;
	}
}
