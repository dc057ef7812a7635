package com.fenmeto.net.server.io;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * This OutputStream buffers request then displays them in the logger it they're
 * debug enabled. It will be as verbose as the level of the logger.
 */
public class DebugBufferedOutputStream extends FlushSafeOutputStream {

	static Logger logger = Logger.getLogger(DebugBufferedOutputStream.class);
	
	StringBuffer buffer = new StringBuffer();
	
	public DebugBufferedOutputStream(OutputStream out) {
		super(out);
	}

	public DebugBufferedOutputStream(OutputStream out, int size) {
		super(out, size);
	}

	public void write(byte[] b) throws IOException {
		buffer.append(new String(b));
		super.write(b);
	}
	
	public synchronized void flush() throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug(buffer.toString());
		}
		buffer.delete(0, buffer.length());
		super.flush();
	}
}
