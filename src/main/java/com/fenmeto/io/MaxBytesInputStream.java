package com.fenmeto.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Limits the total number of bytes that can be read from a stream
 * to the number specified by <code>maxBytes</code>. An exception
 * is thrown in the event that the number of bytes expected to be 
 * read exceeded this value. 
 * <p/>
 * To specify unlimited reads, specify a value less than zero.
 * 
 */
public class MaxBytesInputStream extends FilterInputStream {
	/**
	 * The count starts at -1, so with maxBytes 3 four single-byte reads succeed and the fifth
	 * throws.
	 */
	private long read = -1;
	private long maxBytes = -1;
	private long markBytes = -1;
	
	/**
	 * Creates a MaxBytesInputStream based on the specified number
	 * of bytes.
	 * 
	 * @param in sorce stream
	 * @param maxBytes maximum bytes that can be read from in
	 */
	public MaxBytesInputStream(InputStream in, long maxBytes) {
		super(in);
		
		this.maxBytes = maxBytes;
	}
	
	/**
	 * Reads the next byte of data from this input stream. 
	 * 
	 * @throws IOException if the maximum bytes have already
	 * been read
	 */
	public int read() throws IOException {
		read++;
		
		// A negative maxBytes disables the limit.
		if (maxBytes >= 0 && read > maxBytes) {
			throw new IOException("Maximum bytes [" + maxBytes + "] exceeded during read");
		}
		return super.read();
	}
	
	/**
	 * See the general contract of the <code>mark</code>
	 * method of <code>InputStream</code>. 
	 * 
	 * @param readlimit maximum limit of bytes that can be read before the
	 * mark position becomes invalid
     * @see InputStream#reset()
	 */
	public synchronized void mark(int readlimit) {
		// Remembers the count so reset() can restore it and reread bytes are not counted twice.
		markBytes = read;
		super.mark(readlimit);
	}
	
	/**
	 * See the general contract of the <code>reset</code>
	 * method of <code>InputStream</code>. 
	 * 
	 * @throws IOException if this stream has not been marked or if the
     * mark has been invalidated 
	 */
	public synchronized void reset() throws IOException {
		read = markBytes;
		super.reset();
	}
	
	/**
	 * Determines the number of bytes available for reading
	 * without blocking. The number cannot be greater than the
	 * <code>maxBytes</code> limit.
	 * 
	 * @return number bytes available for read without blocking
	 */
	public int available() throws IOException {
		int bytesAvailable = super.available();
		
		// Compares with maxBytes itself, whatever has already been read: with maxBytes 100 and 500
		// bytes available it returns 100.
		if (maxBytes >= 0 && bytesAvailable > maxBytes) return (int)maxBytes;
		else return bytesAvailable;
	}
	
	/**
	 * Reads up to <code>len</code> bytes of data from the   
	 * input stream into an array of bytes.  
	 * 
	 * @throws IOException if the maximum bytes allowed have
	 * already been read
	 */
	public int read(byte[] b,int off, int len) throws IOException {
		// The check runs after the read completes, so the bytes are already in b when the
		// exception is thrown.
		int thisRead = super.read(b,off,len);
		// The -1 of end of stream is no byte read
		if (thisRead > 0) {
			read+=thisRead;
		}
		
		if (maxBytes >= 0 && read > maxBytes) {
			throw new IOException("Maximum bytes [" + maxBytes + "] exceeded during read");
		}
		
		return thisRead;
	}
	
	/**
	 * Reads some number of bytes from the input stream and 
	 * stores them into the buffer array <code>b</code>.   
	 * 
	 * @throws IOException if the maximum bytes allowed have
	 * already been read
	 */
	public int read(byte[] b) throws IOException {
		// Counted once, by read(byte[], int, int)
		return read(b, 0, b.length);
	}
	
	/**
	 * The absolute maximum number of bytes that this stream
	 * allows to be read
	 *  
	 * @return maximum bytes
	 */
	public long getMaxBytes() {
		return maxBytes;
	}

	/**
	 * Sets the absolute maximum number of bytes that this stream
	 * allows to be read
	 * 
	 * @param maxBytes maximum bytes
	 */
	public void setMaxBytes(long maxBytes) {
		// Takes effect on the next read; bytes already read still count against the new limit.
		this.maxBytes = maxBytes;
	}
}
