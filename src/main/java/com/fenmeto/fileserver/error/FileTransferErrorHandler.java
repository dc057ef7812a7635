/*
 * Logs every exception the TCP multi-server hands to it at error level, with the throwable's
 * message and its full stack trace.
 */
package com.fenmeto.fileserver.error;

import com.fenmeto.net.TCPMultiErrorHandler;

import org.apache.log4j.Logger;

public class FileTransferErrorHandler implements TCPMultiErrorHandler
{
    private static final Logger _LOGGER = Logger.getLogger(FileTransferErrorHandler.class);

    @Override
    public void handleException(Throwable t)
    {
        _LOGGER.error(t.getMessage(), t);
    }
}
