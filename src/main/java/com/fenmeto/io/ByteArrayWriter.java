/*
 * Holds a byte array and writes all of it, or a range of it, to an output stream.
 */
package com.fenmeto.io;

import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayWriter {
	private byte[] data;
	public static int BUFFER = 1024;
	
	public ByteArrayWriter(byte[] data) {
		this.data = data;
	}
	
	public void writeTo(OutputStream out) throws IOException {
		out.write(data);
	}
	
	public void writeTo(OutputStream out,int start, int length) throws IOException {
		// Writes indices start to start+length-1 one byte per call, e.g. start 2, length 3 writes
		// 2, 3 and 4; a range past the end throws ArrayIndexOutOfBoundsException.
		for (int ii=start;ii<(length+start);ii++) {
			out.write(data[ii]);
		}
		
	}
}
