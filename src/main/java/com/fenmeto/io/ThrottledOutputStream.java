package com.fenmeto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * A class used to throttle multi-media streams on the output stream level.
 * No pun intended.
 * </p>
 *
 */
public class ThrottledOutputStream extends FilterOutputStream {

	// ==============================================================
	// === Params
	// ==============================================================
	
	public static final long BIT_RATE_MAX = -1 ;
	public static final long BIT_RATE_64K = 64000 ;
	public static final long BIT_RATE_128K = 128000 ;
	public static final long BIT_RATE_256K = 256000 ;
	
	/**
	 * BIT_RATE_MAX (-1), or any value of zero or less, disables throttling.
	 */
	private long bitRate = BIT_RATE_MAX ; 
	
	// ==============================================================
	// === Constructors
	// ==============================================================
	
	/**
	 * <p>Decorate the OutputStream with throttling.</p>
	 * @param out The OutputStream to decorate
	 */
	public ThrottledOutputStream(OutputStream out){
		super(out);
	}
	
	/**
	 * <p>Decorate the OutputStream with throttling.</p>
	 * @param out The OutputStream to decorate
	 * @param bitRate How fast to pump the actual stream
	 */
	public ThrottledOutputStream(OutputStream out, long bitRate){
		super(out);
		this.bitRate = bitRate ;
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
	// === Stream Methods -- Writting
	// ==============================================================
	
	/**
	 * <p>
	 * Invoke the delegate write() and throttle the stream
	 * </p>
	 * @param b
	 * @param off the offset (index) to start writting at
	 * @param len number of bytes to write
	 * @throws IOException
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		// The whole delay is taken before the data is passed on: a 4096-byte write at 128000
		// bits/s waits 256 ms. FilterOutputStream routes write(byte[]) here as well.
		pause(len);
		out.write(b, off, len);
	}
		
	/**
	 * <p>
	 * Invoke the delegate write(int b) and throttle the stream.
	 * </p>
	 * @param b the single byte to write
	 * @throws IOException
	 */
	public void write(int b) throws IOException {
		// At each listed rate one byte computes to 0 ms (8000 / 64000 truncates to 0), so
		// byte-at-a-time writes are effectively not delayed.
		pause(1);
		out.write(b);
	}
	
	// ==============================================================
	// === Utility Streams
	// ==============================================================
	
	/**
	 * <p>
	 * A generic method to slow down the stream.
	 * </p>
	 * @param bytes the number of bytes you wish to send, i.e., how many you have just sent
	 */
	private void pause(int bytes){
		long sleep = -1 ;
		if(bitRate > 0){
			// Milliseconds = bytes × 8 bits × 1000 / bitRate, truncated by long division.
			sleep = ((bytes * 8L ) * 1000) / bitRate ;
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {}
		}
	}
}
