package com.fenmeto.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * <p>Provides convenient public static methods to pipe InputStreams to OutputStreams.
 * This is a handy class for you your typical, read and write bytes from one stream to another piping, especially
 * when you are working with streams.
 * </p>
 * 
 */
public class StreamPipe {
	// ============================================================================
	// === Class Data
	// ============================================================================
	
	private InputStream in ;
	private OutputStream out ;
	/**
	 * Shared by all pipes; it logs a warning whenever a maxRead limit stops a copy.
	 */
	static Logger logger = Logger.getLogger(StreamPipe.class);
	
	/**
	 * default BUFFER_SIZE if one is not provided.
	 */
	public static int BUFFER_SIZE = 2048 ;
	
	// ============================================================================
	// === Class Basic Methods
	// ============================================================================
	
	/**
	 * Creates a new pipe for in/out streams with a default BUFFER_SIZE of 2048
	 * @param in
	 * @param out
	 */
	public StreamPipe(InputStream in, OutputStream out){
		this.in = in ;
		this.out = out ;
	}

	/**
	 * Creates a new pipe for in/out streams and sets the shared default buffer size
	 * @param in
	 * @param out
	 * @param pipeBuffer
	 */
	public StreamPipe(InputStream in, OutputStream out, int pipeBuffer){
		this.in = in ;
		this.out = out ;
		// BUFFER_SIZE is static, so this changes the default chunk size for every pipe and every
		// static pipe call that takes no size, not only this instance.
		BUFFER_SIZE = pipeBuffer ;
	}
	
	public InputStream getInputStream(){return in ;}
	
	public OutputStream getOutputStream(){return out ;}

	public void setDefaultBuffer(int buffer){
		// Also static: the new size applies process-wide to later calls that use the default.
		BUFFER_SIZE = buffer ;
	}
	
	/**
	 * Sets the InputStream to read from
	 * @param newIn
	 */
	public void setInputStream(InputStream newIn){
		this.in = newIn ;
	}

	/**
	 * Sets the OutputStream to write to
	 * @param newOut
	 */
	public void setOutputStream(OutputStream newOut){
		this.out = newOut ;
	}

	/**
	 * Closes all streams, rethrowing the first exception once both have been closed.
	 * If you have not decorated your streams with buffered streams, you should call close only
	 * when you need auxiliary resources freed.  However, if you have decorated your streams
	 * with Buffered streams, calling close is critical.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		// Holds the first failure so that out is still closed when closing in throws; the
		// exception is rethrown only after both attempts.
		IOException error = null ;
		if(in != null){
			try {
				in.close();
			} catch (IOException e) {
				error = e ;
			}
		}

		if(out != null){
			try {
				out.close();
			} catch (IOException e) {
				// A failure from in wins; a second failure from out is dropped.
				if(error == null)
					error = e ;
			}
		}

		// throw the first exception from our close
		if(error != null)
			throw error ;
	}

	// ============================================================================
	// === Class Basic Methods
	// ============================================================================

	/**
	 * <p>
	 * Reads all data from the in stream and writes it to the out stream. This
	 * method does not wrap the streams with Bufferedreaders or Bufferedwriters.
	 * </p>
	 * 
	 * @param in
	 * @param out
	 * @return the total number of bytes read from the in stream and written to
	 *         the out stream
	 */
	public static long pipe(InputStream in, OutputStream out) throws ReadException, WriteException {
		// BUFFER_SIZE is read at call time, so a constructor or setDefaultBuffer call elsewhere
		// changes the chunk size used here.
		return pipe(in, out, BUFFER_SIZE);
	}

	/**
	 * <p>
	 * Reads all data from the in stream and writes it to the out stream. This
	 * method does not wrap the streams with Bufferedreaders or Bufferedwriters.
	 * </p>
	 * 
	 * @param in
	 *            The input stream
	 * @param out
	 *            The output stream
	 * @param start
	 *            where on the stream we start. If the stream does not support
	 *            the skip() method, this will probably fail.
	 * @param end
	 *            where on the stream to read until.
	 * @throws IOException
	 *             on failure
	 * @return the total number of bytes read from the in stream and written to
	 *         the out stream
	 */
	public static long pipe(InputStream in, OutputStream out, int start, int end) throws IOException {
		// A maxRead of -1 leaves only the start/end bounds in force.
		return pipe(in, out, start, end, BUFFER_SIZE, -1);
	}

	/**
	 * <p>
	 * Pipes data until the end of stream is reached or the
	 * maxRead parameter is reached.
	 * </p>
	 * @param in
	 * @param out
	 * @param maxRead the longest number of bytes to read.  Negative values are unlimited.
	 * @return the number of bytes read 
	 */
	public static long pipeMax(InputStream in, OutputStream out, long maxRead) throws IOException {
		return pipeMax(in, out, BUFFER_SIZE, maxRead);
	}
	
	/**
	 * <p>
	 * Reads all data from the in stream and writes it to the out stream
	 * </p>
	 * @param in
	 * @param out
	 * @param bufferSize
	 * @param maxRead the longest number of bytes to read.  Negative values are unlimited.
	 * @return number of bytes read
	 * @throws IOException
	 */
	public static long pipeMax(InputStream in, OutputStream out, int bufferSize, long maxRead) throws IOException {
		long totalBytesRead = 0 ;
		// bufferSize must be at least 1. A negative size throws NegativeArraySizeException, and
		// with a zero-length buffer read returns 0 instead of -1, so the loop would not end.
		byte[] buffer = new byte[bufferSize];
		int bytesRead;
		// read off the stream until nothing is left
		while((bytesRead = in.read(buffer, 0, buffer.length)) != -1){
			// Zero or negative maxRead disables the limit. The check runs before each write, so
			// the chunk already read when the limit trips is discarded and not counted.
			if((maxRead > 0) && totalBytesRead >= maxRead){
				logger.warn("Stream pipe exceeded maximum of [" + maxRead + "] bytes.  Aborting write at [" + totalBytesRead + "] bytes");
				break ;
			} else   
				out.write(buffer, 0, bytesRead);
            totalBytesRead+=bytesRead ;
        }
		
		// Flush runs only when the loop ends normally; an IOException from read or write
		// propagates without it.
		out.flush();
		return totalBytesRead;
	}
	

	/**
	 * <p>
	 * Reads all data from the in stream and writes it to the out stream
	 * </p>
	 * 
	 * @param in
	 * @param out
	 * @param start
	 *            the beginning, inclusive
	 * @param end
	 *            the end, inclusive
	 * @param bufferSize
	 *            the default is 2048 bytes. If the buffer is larger than the
	 *            distence between start/end, a warning is logged.
	 * @return the total number of bytes read from the in stream and written to
	 *         the out stream
	 * @throws IOException
	 *             - on error
	 */
	public static long pipe(InputStream in, OutputStream out, int start, int end, int bufferSize, long maxRead)
			throws IOException {

		long totalBytesRead = 0;
		/*
		 * Checks for functionality to prevent error where users try to read
		 * from a place on the file, outside the readers dimensions (or in the
		 * strange case where we have a start/end without a buffer)
		 */
		if (start > 0) {
			// With an end of 0 or more, end must be greater than start or an IOException is
			// thrown.
			if (end > -1) {

				if (end <= start) {
					throw new IOException("Invalid start/end parameters.  Start must preceed end.");
				}

				int dimension = end - start;
				/*
				 * If the buffer size is bigger than the dimension between
				 * start/end, we reduce the size of the buffer
				 */
				if (dimension < bufferSize) {
					logger.warn("Buffer size [" + bufferSize + "] is greater than start/end dimension [" + dimension + "].  Buffer will be reduced to [" + dimension + "]");
					bufferSize = dimension;
				}

			}
			in.skip(start - 1);
		}
		byte[] buffer = new byte[bufferSize];

		// bytes left in the range, start and end inclusive; -1 when there is no end
		long remaining = (end == -1) ? -1 : end - Math.max(start, 1) + 1;
		int bytesRead;
		// read off the stream until nothing is left or the end has been reached
		while (remaining != 0 && (bytesRead = in.read(buffer, 0, (remaining < 0) ? buffer.length : (int) Math.min(buffer.length, remaining))) != -1) {
			/*
			 * After each write we increment the number of bytes consumed by
			 * the read. If we have that value along with a max length,
			 * we can determine at each iteration if we have exceeded the
			 * maximum consumable length of the read stream and provide for
			 * a monitored, max feed.
			 */
			if((maxRead > 0) && totalBytesRead >= maxRead){
				logger.warn("Stream pipe exceeded maximum of [" + maxRead + "] bytes.  Aborting write at [" + totalBytesRead + "] bytes");
				break ;
			} else {
				out.write(buffer, 0, bytesRead);
			}
			totalBytesRead+=bytesRead;
			if (remaining > 0) {
				remaining -= bytesRead;
			}
		}

		out.flush();
		return totalBytesRead;
	}

	/**
	 * <p>
	 * Read an InputStream to the end, but does not write it anywhere. Very useful when you
	 * are <b>redirecting the errorStream from a runtime process <b>so that it does not
	 * bring out the deadlock hoodoo.
	 * </p>
	 * 
	 * @param in the stream
	 * @throws IOException on error
	 */
	public static void readFully(InputStream in) throws IOException {
		// Returns only at end of stream, so it blocks for as long as the writing side stays open;
		// the bytes are discarded.
		int read = -1;
		do {
			read = in.read();
		} while (read != -1);
	}

	/**
	 * <p>
	 * Reads all data from the in stream and writes it to the out stream
	 * </p>
	 * @param in
	 * @param out
	 * @return the total number of bytes read from the in stream and written to the out stream
	 * @param bufferSize
	 * @throws ReadException
	 * @throws WriteException
	 */
	public static long pipe(InputStream in, OutputStream out, int bufferSize) throws ReadException, WriteException {
		// Unlike the other overloads, read and write failures are wrapped in separate checked
		// types so the caller can tell which side failed. There is no byte limit.
		long totalBytesRead = 0 ;
		byte[] buffer = new byte[bufferSize];
		int bytesRead;
		// read off the stream until nothing is left
		while (true) {
			try {
				bytesRead = in.read(buffer, 0, buffer.length);
			} catch (IOException ex) {
				throw new ReadException(ex);
			}
			if (bytesRead == -1) {
				break;
			}
			try {
				out.write(buffer, 0, bytesRead);
			} catch (IOException ex) {
				throw new WriteException(ex);
			}

			totalBytesRead += bytesRead;
		}

		try {
			// A failing flush counts as a write failure.
			out.flush();
		} catch (IOException ex) {
			throw new WriteException(ex);
		}
		return totalBytesRead;
	}

	
}
