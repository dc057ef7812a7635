package com.fenmeto.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * A class used to throttle multi-media streams on the input stream level.
 * No pun intended.
 * </p>
 *
 */
public class ThrottledInputStream extends FilterInputStream {

	// ==============================================================
	// === Params
	// ==============================================================
	
	public static final long BIT_RATE_MAX = -1;
	public static final long BIT_RATE_64K = 64000;
	public static final long BIT_RATE_128K = 128000;
	public static final long BIT_RATE_256K = 256000;

	/**
	 * BIT_RATE_MAX (-1), or any value of zero or less, turns throttling off.
	 */
	private long bitRate = BIT_RATE_MAX;

	// ==============================================================
	// === Constructors
	// ==============================================================
	
	/**
	 * <p>
	 * Decorate the InputStream with throttling.
	 * </p>
	 * 
	 * @param in
	 *            The InputStream to decorate
	 */
	public ThrottledInputStream(InputStream in) {
		super(in);
	}

	/**
	 * <p>
	 * Decorate the InputStream with throttling.
	 * </p>
	 * 
	 * @param in
	 *            The InputStream to decorate
	 * @param bitRate
	 *            How fast to pump the actual stream
	 */
	public ThrottledInputStream(InputStream in, long bitRate) {
		super(in);
		this.bitRate = bitRate;
	}

	// ==============================================================
	// === Accessors
	// ==============================================================
	
	/**
	 * <p>
	 * The number of bits that should be streamed every second. This
	 * is the limit you are setting upon the streaming source.
	 * </p>
	 * @return the number of bits per second to stream the output
	 */
	public long getBitRate() {
		return bitRate;
	}

	/**
	 * <p>
	 * The number of bits that should be streamed every second. This
	 * is the limit you are setting upon the streaming source.
	 * </p>
	 * @param bitRate the speed to limit the source
	 */
	public void setBitRate(long bitRate) {
		this.bitRate = bitRate;
	}

	// ==============================================================
	// === Stream Methods -- Reading
	// ==============================================================
	
	/**
	 * <p>
	 * Reads one byte from the actual stream.
	 * </p>
	 * 
	 * @throws IOException
	 *             if the underlying stream fails.
	 * @return the single byte.
	 */
	public int read() throws IOException {
		// make sure to sleep one block of time per BYTE!
		pause(1);
		// The one-byte delay is taken before the read, whether or not a byte is returned.
		return in.read();
	}

	/**
	 * <p>
	 * Read from the stream as you would normally, but this time throttle the
	 * stream with the preferred bitrate.
	 * </p>
	 * 
	 * @return the number of bytes read, or -1 at the end of the stream
	 * @throws IOException
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		// The delay is for len, the requested size, not the count the read returns: at 64000
		// bits/s a 2048-byte request sleeps 256 ms first. FilterInputStream routes read(byte[])
		// through here too; skip() does not.
		pause(len);
		return in.read(b, off, len);
	}

	// ==============================================================
	// === Utility Streams
	// ==============================================================
	
	/**
	 * <p>
	 * A generic method to slow down the stream.
	 * </p>
	 * 
	 * @param bytes
	 *            the number of bytes you wish to send, i.e., how many you have
	 *            just sent
	 */
	private void pause(int bytes) {
		long sleep = -1;
		if (bitRate > 0) {
			// Bits times 1000 divided by bits per second gives milliseconds. Integer division
			// truncates, so at 256000 bits/s a single byte sleeps 0 ms.
			sleep = ((bytes * 8L) * 1000) / bitRate;
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
			}
		}
	}

}
