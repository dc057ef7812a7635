package com.fenmeto.net.server.io;

import java.io.IOException;

/**
 *  This class is an intended to be thrown when an input stream times out.
 */
public class ReadTimeoutException extends IOException {
	
	private static final long serialVersionUID = 2105062040222301520L;

	public ReadTimeoutException() {
        super();
    }

    public ReadTimeoutException(String s) {
        super(s);
    }
}
