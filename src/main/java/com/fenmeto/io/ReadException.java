/*
 * Checked exception for a read failure, built either with a message and cause or around an
 * IOException.
 */
package com.fenmeto.io;

import java.io.IOException;

public class ReadException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReadException(final String message, final Throwable cause) {
        super(message,cause);
    }
    
    public ReadException(final IOException cause) {
        super(cause);
    }
}
