package com.fenmeto.io;

import java.io.InputStream;

import javax.mail.internet.SharedInputStream;
import javax.mail.util.SharedFileInputStream;

/**
 * MaxBytesSharedInputStream implements <code>SharedInputStream</code> while limiting
 * the number of bytes read from this stream the same way as
 * <code>MaxBytesInputStream</code>. This is valuable in special situations where you
 * expect the JavaMail API to extract from a <code>SharedFileInputStream</code>.
 * To take full advantage of this class, ensure that the entire stream is read by
 * calling <code>IOUtils.readFully(in,bufferSize)</code>, otherwise content such as binary
 * attachments may not have all its bytes processed.
 * 
 * e.g., javax.mail.util.SharedFileInputStream sfis = new javax.mail.util.SharedFileInputStream(file);
 * MaxBytesSharedInputStream mbsis = new MaxBytesSharedInputStream(sfis,maxBytes);
 *  
 * If maximum bytes are exceeded,
 * an <code>IOException</code> is thrown.
 * <p/>
 * To specify unlimited reads, specify a value less than zero.
 * 
 */
public class MaxBytesSharedInputStream extends MaxBytesInputStream implements SharedInputStream {
	/**
	 * These fields shadow the superclass fields; setMaxBytes updates both, so the limit enforced
	 * and the one reported stay the same.
	 */
	SharedInputStream in;
	long maxBytes;
	
	/**
	 * Create a MaxBytesSharedInputStream around the specified <code>in</code> Shared InputStream.
	 * 
	 * @param in base input stream
	 * @param maxBytes maximum bytes that can be read from in
	 */
	public MaxBytesSharedInputStream(SharedFileInputStream in, long maxBytes) {
		// The superclass enforces the limit; in is kept separately to reach the SharedInputStream
		// methods.
		super(in,maxBytes);
		
		this.in = in;
		this.maxBytes = maxBytes;
	}
	
	/**
	 * @return the current position within the entire file.
	 *
	 * @see javax.mail.util.SharedFileInputStream#getPosition
	 */
	public long getPosition() {
		// Position comes from the underlying shared stream, not from this wrapper's byte count.
		return in.getPosition();
	}
	
	/**
	 * Returns a new MaxBytesSharedInputStream which represents a subset of this 
     * stream, with the same byte limit.
	 * 
	 * @see javax.mail.util.SharedFileInputStream
	 */
	public InputStream newStream(long start, long end) {
		// Each substream starts a fresh count against the same maxBytes, so the limit applies per
		// stream and not to their total.
		return new MaxBytesSharedInputStream((SharedFileInputStream)in.newStream(start,end),maxBytes);
	}

	public long getMaxBytes() {
		return maxBytes;
	}

	public void setMaxBytes(long maxBytes) {
		super.setMaxBytes(maxBytes);
		this.maxBytes = maxBytes;
	}
}
