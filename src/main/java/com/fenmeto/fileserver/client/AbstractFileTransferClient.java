/*
 * Shared base for the file-transfer clients. It holds a command, a relative remote path and a
 * server, and builds a TCPMultiClient for them. Subclasses override createClient to customise that
 * connection, while getClient applies maxRetries to whatever createClient returns.
 */
package com.fenmeto.fileserver.client;

import com.fenmeto.fileserver.server.FileTransferWorker;
import com.fenmeto.net.Server;
import com.fenmeto.net.TCPMultiClient;
import com.fenmeto.util.FileUtility;

import java.io.File;

public abstract class AbstractFileTransferClient
{
    /**
     * Defaults to 10 and is read only in getClient, so a change affects connections built
     * afterwards.
     */
    protected int maxRetries = 10;
    final FileTransferWorker.Command command;
    final File remotePath;
    final Server server;

    public AbstractFileTransferClient(FileTransferWorker.Command command, File remotePath, Server server) {
        // Rejects absolute paths, paths that FileUtility reports as starting with a separator, and
        // the empty path, so "a/b.txt" passes but "" throws IllegalArgumentException; a null
        // remotePath throws NullPointerException at isAbsolute.
        if (!remotePath.isAbsolute() && !FileUtility.doesPathStartsWithSeparator(remotePath) && !remotePath.getPath().isEmpty()) {
            this.command = command;
            this.remotePath = remotePath;
            this.server = server;
        } else {
            throw new IllegalArgumentException(String.format("%s: invalid remotePath [%s], must be a relative non-empty path", new Object[]{command, remotePath}));
        }
    }

    public int getMaxRetries() {
        return this.maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    protected TCPMultiClient getClient() {
        TCPMultiClient client = this.createClient();
        client.setNumRetries(this.maxRetries);
        return client;
    }

    protected TCPMultiClient createClient() {
        return new TCPMultiClient(this.command, this.remotePath, this.server);
    }
}
