/*
 * Fetches a remote path with the GET command and writes the received bytes to a caller-supplied
 * output stream. transfer builds a TCPMultiClient whose pipeData override buffers the incoming
 * data, passes it through an IInputTransformer and lets the base class copy it to the target, then
 * calls handleEndOfStream. TCPInputException is rethrown as TCPException and TCPOutputException as
 * WriteException, each naming the remote path.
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileTransferGetClient extends AbstractFileTransferClient
{
    private final OutputStream targetStream;
    private final IInputTransformer inputTransformer;

    public FileTransferGetClient(OutputStream targetStream, File remotePath, Server server) {
        this(targetStream, NullInputTransformer.INSTANCE, remotePath, server);
    }

    public FileTransferGetClient(OutputStream targetStream, IInputTransformer inputTransformer, File remotePath, Server server) {
        super(FileTransferWorker.Command.GET, remotePath, server);
        this.targetStream = targetStream;
        this.inputTransformer = inputTransformer;
    }

    /**
     * Returns this so calls can be chained; the target stream is attached before send, because
     * send is where the data is written.
     */
    public FileTransferGetClient transfer() throws TCPException, WriteException {
        TCPMultiClient client = this.getClient();
        client.setOutputStream(this.targetStream);

        try {
            client.send();
            return this;
        } catch (TCPInputException ex) {
            throw new TCPException(String.format("%s: cannot read request for file [%s]", new Object[]{this.getClass().getSimpleName(), this.remotePath}), ex);
        } catch (TCPOutputException ex) {
            throw new WriteException(String.format("%s: request for file [%s] cannot be written to output stream", new Object[]{this.getClass().getSimpleName(), this.remotePath}), ex);
        }
    }

    protected TCPMultiClient createClient() {
        return new TCPMultiClient(this.command, this.remotePath, this.server) {
            protected void pipeData(InputStream in, OutputStream out) throws ReadException, WriteException {
                BufferedInputStream bufIn = new BufferedInputStream(in);
                // The transformer receives the buffered stream and may return a wrapper around it;
                // the default NullInputTransformer returns it unchanged.
                InputStream adjustedInput = FileTransferGetClient.this.inputTransformer.transformInput(bufIn);
                super.pipeData(adjustedInput, out);

                try {
                    // Reached only when super.pipeData returns normally, and given the same
                    // transformed stream; an IOException here becomes a ReadException.
                    FileTransferGetClient.this.inputTransformer.handleEndOfStream(adjustedInput);
                } catch (IOException ex) {
                    throw new ReadException(ex);
                }
            }
        };
    }

    /**
     * Hook for altering downloaded bytes: transformInput wraps the stream before copying, and
     * handleEndOfStream gets that wrapper once copying has finished.
     */
    public interface IInputTransformer
    {
        InputStream transformInput(InputStream in);

        void handleEndOfStream(InputStream in) throws IOException;
    }

    /**
     * Enum singleton used by the three-argument constructor; it passes data through and does
     * nothing at end of stream.
     */
    enum NullInputTransformer implements IInputTransformer {
        INSTANCE;

        public InputStream transformInput(InputStream in) {
            return in;
        }

        public void handleEndOfStream(InputStream in) {
        }
    }
}
