/*
 * Wraps each DataSource given to the stock text/plain handler in a MaxBytesDataSource limited to
 * 16 MiB (1024 * 1024 * 16 = 16,777,216 bytes) before the parent's getContent reads it.
 */
package com.fenmeto.mail.handler;

import com.sun.mail.handlers.text_plain;
import com.fenmeto.mail.MaxBytesDataSource;

import java.io.IOException;

import javax.activation.DataSource;

public class maxbytes_text_plain extends text_plain {
    private static final long MAX_BYTES = 1024 * 1024 * 16;

    @Override
    public Object getContent(DataSource ds) throws IOException {
        return super.getContent(new MaxBytesDataSource(ds, MAX_BYTES));
    }

}
