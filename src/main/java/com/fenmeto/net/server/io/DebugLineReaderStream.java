/*
 * Passes lines through unchanged, also logging each one when debug logging is on.
 */
package com.fenmeto.net.server.io;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * A <code>LineReaderStream</code> that logs each line read at debug level.
 */
public class DebugLineReaderStream extends LineReaderStream {

	static Logger logger = Logger.getLogger(DebugLineReaderStream.class); 
	public DebugLineReaderStream( InputStream in ) {
		super(in);
	}

	public String readLine(boolean eatLineBreaks) throws IOException {
		String line = super.readLine(eatLineBreaks);
		// At end of stream the line is null and is logged as such.
		if (logger.isDebugEnabled()) {
			logger.debug(line);
		}
		return line;
	}
}
