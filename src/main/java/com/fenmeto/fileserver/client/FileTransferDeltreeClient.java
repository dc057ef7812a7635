/*
 * Sends the DELTREE command for a relative remote path; deleteRemoteTree returns true only when
 * the server's single reply byte is 1, and false for any other single byte.
 */
package com.fenmeto.fileserver.client;

import com.fenmeto.fileserver.server.FileTransferWorker;
import com.fenmeto.net.Server;
import com.fenmeto.net.TCPException;

import java.io.File;

public final class FileTransferDeltreeClient extends FileTransferSimpleClientBase
{
    public FileTransferDeltreeClient(File remotePath, Server server) {
        super(FileTransferWorker.Command.DELTREE, remotePath, server);
    }

    public boolean deleteRemoteTree() throws TCPException {
        return super.transfer();
    }
}
