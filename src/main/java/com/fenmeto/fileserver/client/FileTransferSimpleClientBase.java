/*
 * Runs a command whose whole reply is one status byte and turns that byte into a boolean. transfer
 * collects the server's output in an in-memory buffer, requires exactly one byte and returns
 * whether it equals 1. The delete, deltree and lookup clients call it from their public methods.
 */
package com.fenmeto.fileserver.client;

import com.fenmeto.fileserver.server.FileTransferWorker;
import com.fenmeto.io.SeeThroughByteArrayOutputStream;
import com.fenmeto.net.Server;
import com.fenmeto.net.TCPException;
import com.fenmeto.net.TCPInputException;
import com.fenmeto.net.TCPMultiClient;
import com.fenmeto.net.TCPOutputException;

import java.io.File;

import org.apache.commons.io.IOUtils;

public class FileTransferSimpleClientBase extends AbstractFileTransferClient
{
    FileTransferSimpleClientBase(FileTransferWorker.Command command, File remotePath, final Server server) {
        super(command, remotePath, server);
    }

    final boolean transfer() throws TCPException {
        TCPMultiClient client = this.getClient();
        // Initial capacity 32, although a valid reply is a single byte.
        SeeThroughByteArrayOutputStream bout = new SeeThroughByteArrayOutputStream(32);

        try {
            client.setOutputStream(bout);
            client.send();
        } catch (TCPInputException ex) {
            throw new TCPException(String.format("%s: unexpected exception. Input is from ByteArrayInputStream", new Object[]{super.command}), ex);
        } catch (TCPOutputException ex) {
            throw new TCPException(String.format("%s: unexpected exception. Output is to ByteArrayOutputStream", new Object[]{super.command}), ex);
        }

        IOUtils.closeQuietly(bout);
        // An empty reply or one of two or more bytes throws TCPException; only a count of exactly
        // 1 reaches the check below.
        if (bout.getActiveCount() != 1) {
            throw new TCPException(String.format("%s: Unexpected number of bytes (%s) in command output", new Object[]{super.command, bout.getActiveCount()}));
        } else {
            byte[] response = bout.getByteArray();
            // Any byte other than 1, such as 0, yields false.
            return response[0] == 1;
        }
    }
}
