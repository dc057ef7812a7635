/*
 * Uploads content from a caller-supplied input stream to a remote path with the PUT command.
 * createClient gives TCPMultiClient an IExtraInputProvider that hands over the content stream, and
 * overrides pipeExtraInput so the bytes go out through a buffered, optionally transformed, output
 * stream before handleEndOfStream runs. transfer maps TCPInputException to ReadException and
 * TCPOutputException to TCPException, since this client attaches no output stream of its own.
 */
package com.fenmeto.fileserver.client;

import com.fenmeto.fileserver.server.FileTransferWorker;
import com.fenmeto.io.ReadException;
import com.fenmeto.io.WriteException;
import com.fenmeto.net.Server;
import com.fenmeto.net.TCPException;
import com.fenmeto.net.TCPInputException;
import com.fenmeto.net.TCPMultiClient;
import com.fenmeto.net.TCPOutputException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileTransferPutClient extends AbstractFileTransferClient
{
    /**
     * May be null at construction; the null check happens in maybeGetInput, so a missing stream is
     * only reported when that method is called.
     */
    private final InputStream contentStream;
    private final IOutputTransformer outputTransformer;

    public FileTransferPutClient(InputStream contentStream, File remotePath, Server server) {
        this(contentStream, NullOutputTransformer.INSTANCE, remotePath, server);
    }

    public FileTransferPutClient(InputStream contentStream, IOutputTransformer outputTransformer, File remotePath, Server server) {
        super(FileTransferWorker.Command.PUT, remotePath, server);
        this.outputTransformer = outputTransformer;
        this.contentStream = contentStream;
    }

    /**
     * Returns this so calls can be chained; no output stream is set, unlike the GET client,
     * because PUT only sends data.
     */
    public FileTransferPutClient transfer() throws ReadException, TCPException {
        try {
            TCPMultiClient client = this.getClient();
            client.send();
            return this;
        } catch (TCPInputException ex) {
            throw new ReadException(String.format("%s: remotePath[%s]: cannot read from input stream", new Object[]{this.getClass().getSimpleName(), this.remotePath}), ex);
        } catch (TCPOutputException ex) {
            throw new TCPException(String.format("%s: remotePath[%s]. This should not happen, this handler does not write to output", new Object[]{this.getClass().getSimpleName(), this.remotePath}), ex);
        }
    }

    protected TCPMultiClient createClient() {
        return new TCPMultiClient(this.command, this.remotePath, new TCPMultiClient.IExtraInputProvider() {
            public InputStream maybeGetInput() {
                // Throws IllegalStateException with the command, path and server instead of
                // returning null when no content stream was given.
                if (FileTransferPutClient.this.contentStream == null) {
                    throw new IllegalStateException(String.format("%s: no content input stream defined,remotePath [%s], server (%s)", new Object[]{FileTransferPutClient.this.command, FileTransferPutClient.this.remotePath, FileTransferPutClient.this.server}));
                } else {
                    return FileTransferPutClient.this.contentStream;
                }
            }
        }, this.server) {
            protected void pipeExtraInput(InputStream in, OutputStream out) throws ReadException, WriteException {
                BufferedOutputStream bufOut = new BufferedOutputStream(out);
                // The transformer wraps the buffered stream supplied by the base class, and its
                // result is what the base pipeExtraInput writes to; NullOutputTransformer returns
                // it unchanged.
                OutputStream adjustedOutput = FileTransferPutClient.this.outputTransformer.transformOutput(bufOut);
                super.pipeExtraInput(in, adjustedOutput);

                try {
                    // Runs only after the base copy returns normally, with the same transformed
                    // stream; an IOException from it is rethrown as WriteException.
                    FileTransferPutClient.this.outputTransformer.handleEndOfStream(adjustedOutput);
                } catch (IOException ex) {
                    throw new WriteException(ex);
                }
            }
        };
    }

    /**
     * Hook for altering uploaded bytes: transformOutput wraps the outgoing stream and
     * handleEndOfStream is called with that wrapper after the content is copied.
     */
    public interface IOutputTransformer
    {
        OutputStream transformOutput(OutputStream out);

        void handleEndOfStream(OutputStream out) throws IOException;
    }

    /**
     * Default pass-through used by the three-argument constructor.
     */
    enum NullOutputTransformer implements IOutputTransformer {
        INSTANCE;

        public OutputStream transformOutput(OutputStream out) {
            return out;
        }

        public void handleEndOfStream(OutputStream out) {
        }
    }
}
