/*
 * Sends the DEL command for one relative remote path through the single-status-byte exchange;
 * deleteRemoteFile returns true only when that reply byte is 1.
 */
package com.fenmeto.fileserver.client;

import com.fenmeto.fileserver.server.FileTransferWorker;
import com.fenmeto.net.Server;
import com.fenmeto.net.TCPException;

import java.io.File;

public final class FileTransferDeleteClient extends FileTransferSimpleClientBase
{
    public FileTransferDeleteClient(File remotePath, Server server) {
        super(FileTransferWorker.Command.DEL, remotePath, server);
    }

    public boolean deleteRemoteFile() throws TCPException {
        return super.transfer();
    }
}
