package com.fenmeto.net;

import com.fenmeto.fileserver.server.FileTransferWorker;
import com.fenmeto.fileserver.server.FileTransferWorker.Command;
import com.fenmeto.io.ReadException;
import com.fenmeto.io.SeeThroughByteArrayInputStream;
import com.fenmeto.io.SeeThroughByteArrayOutputStream;
import com.fenmeto.io.StreamPipe;
import com.fenmeto.io.WriteException;
import com.fenmeto.util.FileUtility;
import com.fenmeto.util.ObjectUtility;
import com.fenmeto.util.StringUtility;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Implementation of a client that sends binary data to a TCP server
 * and receives binary response back
 */
public class TCPMultiClient {

    /**
     * Provides additional input from an  external source to {@link TCPMultiClient}
     */
    public interface IExtraInputProvider {
        InputStream maybeGetInput();
    }

    /**
     * Default implementation that does not provide extra input at all.
     */
    enum NullExtraInputProvider implements IExtraInputProvider {
        INSTANCE;

        @Override
        public InputStream maybeGetInput() {
            return null;
        }
    }

    private static final Logger _LOGGER = Logger.getLogger(TCPMultiClient.class);
   
    private OutputStream outputStream;

    private static final String TCP_SOCKET_TIMEOUT_PROPERTY = "TCP_SOCKET_TIMEOUT";

    private static final String TCP_CONNECTION_TIMEOUT_PROPERTY = "TCP_CONNECTION_TIMEOUT";

    private static final int TCP_SOCKET_TIMEOUT_DEFAULT = 30000;

    private static final long TCP_CONNECTION_TIMEOUT_DEFAULT = 10000L;

    private static final int socketTimeout = initSocketTimeout();

    private static final long connectionTimeout = initConnectionTimeout();

     /**
      * Number of attempts to connect to the server before failing. The time between
      * each attempt is equal to the connection timeout divided by the numRetries.
      */
     private int numRetries = 5;
  
     /**
      * Size of the buffer (in bytes) used when transferring data to the server
      *
      */
    private int transferBuffer = 2048;

    private final Command command;

    private final File remotePath;

    private final IExtraInputProvider extraInputProvider;

    private final Server server;

    public TCPMultiClient(Command command, File remotePath, Server server) {
        this(command, remotePath, NullExtraInputProvider.INSTANCE, server);
    }

    public TCPMultiClient(Command command, File remotePath, IExtraInputProvider extraInputProvider, Server server) {
        if (remotePath.isAbsolute() || FileUtility.doesPathStartsWithSeparator(remotePath) || remotePath.getPath().isEmpty()) {
            throw new IllegalArgumentException(String.format("%s: invalid remotePath [%s], must be a relative non-empty path", command, remotePath));
        }
        this.command = command;
        this.remotePath = remotePath;
        this.extraInputProvider = extraInputProvider;
        this.server = server;
    }


    public void send() throws TCPException, TCPInputException, TCPOutputException {
        long startTime = System.currentTimeMillis();
        if (numRetries == 0) {
            numRetries = 1;
        }
        long delay = connectionTimeout / numRetries;

        Socket socket = null;
        for (int i = 0; i < numRetries; i++) {
            boolean hasFailed = true;
            try {
                socket = new Socket(server.getHost(), server.getPort());
                try {
                    socket.setSoTimeout(socketTimeout);
                    hasFailed = false;
                } finally {
                    if (hasFailed) {
                        IOUtils.closeQuietly(socket);
                        socket = null;
                    }
                }
            } catch (IOException ex) {
                ArrayList<String> lines = new ArrayList<String>();
                lines.add(ex.getMessage());
                for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause()) {
                    lines.add(cause.getMessage());
                }
                for (String line : lines) {
                    _LOGGER.error(String.format("Failure to connect to %s on port %s: %s", server.getHost(), server.getPort(), line));
                }
            }
            if (!hasFailed) {
                break;
            }

            long currentTime = System.currentTimeMillis();
            if (currentTime - startTime > connectionTimeout) {
                break;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {}
        }
        if (socket == null) {
            throw new TCPException(
                    String.format("Failed to connect to %s on port %s after %s attempts", server.getHost(), server.getPort(), numRetries));
        }
        try {
            OutputStream out = socket.getOutputStream();
            try {
                SeeThroughByteArrayInputStream requestHeader = createRequestHeaderStream(remotePath.getPath(), command);
                try {
                    pipe(requestHeader, out);
                } finally {
                    IOUtils.closeQuietly(requestHeader);
                }
                InputStream extraInput = extraInputProvider.maybeGetInput();
                if (extraInput != null) {
                    pipeExtraInput(extraInput, out);
                }
            } catch (ReadException ex) {
                throw new TCPInputException(String.format("Error reading local input to socket (%s:%s)", socket.getInetAddress(), socket.getPort()), ex);
            } catch (WriteException ex) {
                throw new TCPException(String.format("Error writing to socket (%s:%s)", socket.getInetAddress(), socket.getPort()), ex);
            }
            // signal the end of the request, then read the server's response
            socket.shutdownOutput();
            InputStream in = socket.getInputStream();
            int response = in.read();
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("Response received from TCP Server [%s] during command %s for file [%s]", response, command, remotePath));
            }
            switch(response) {
                case 20: // completed without data
                    break;
                case 21: { // remote exception follows
                    try {
                        Throwable error = (Throwable) ObjectUtility.readObject(in);
                        throw new TCPException(String.format("Remote error from socket (%s:%s)", socket.getInetAddress(), socket.getPort()), error);
                    } catch (ClassNotFoundException ex) {
                        throw new TCPException(String.format("Error deserializing object from socket (%s:%s)", socket.getInetAddress(), socket.getPort()), ex);
                    }
                }
                case 22: // data follows
                    try {
                        pipeData(in, outputStream);
                    } catch (ReadException ex) {
                        throw new TCPException(String.format("Error reading output from socket (%s:%s)", socket.getInetAddress(), socket.getPort()), ex);    
                    } catch (WriteException ex) {
                        throw new TCPOutputException(String.format("Error writing local output from socket (%s:%s)", socket.getInetAddress(), socket.getPort()), ex);
                    }
                    break;
                default:
                    throw new TCPException(String.format("Unknown or absent response [%d] from socket (%s:%s)", response, socket.getInetAddress(),
                            socket.getPort()));
            }
        } catch (IOException ex) {
            throw new TCPException(String.format("Communication error from socket (%s:%s)", socket.getInetAddress(), socket.getPort()), ex);
        } finally {
            IOUtils.closeQuietly(socket);
        }
    }

    /**
     * Copies extra bytes from {@code in} to {@code out}. This is called by {@link #send()}
     * <b>after</b> the <i>request header</i> has been written and <b>before</b> the output
     * is shut down (see {@link Socket#shutdownOutput()}) and the <i>response</i> is read.
     * Just like {@link #pipeData(InputStream, OutputStream)}, this implementation
     * pipes {@code in} to {@code out} and may be overriden. This implementation uses the
     * same pipe as {@link #pipeData(InputStream, OutputStream)}.
     *
     * @param in
     * @param out
     * @throws ReadException
     * @throws WriteException
     */
    protected void pipeExtraInput(final InputStream in, final OutputStream out)
            throws ReadException, WriteException {
        pipe(in, out);
    }

    /**
     * Copies bytes from {@code in} (usually a TCP server socket) to {@code out}.
     * Default implementation pipes {@code in} to {@code out}, but may be overriden.
     *
     * @param in
     * @param out
     * @throws ReadException
     * @throws WriteException
     */
    protected void pipeData(final InputStream in, final OutputStream out)
            throws ReadException, WriteException {
        pipe(in, out);
    }

    private void pipe(InputStream in, OutputStream out)
            throws ReadException, WriteException {
         StreamPipe.pipe(in, out, this.transferBuffer);
    }

    static int initSocketTimeout() {
        return (int) initTimeoutProperty(TCP_SOCKET_TIMEOUT_PROPERTY, TCP_SOCKET_TIMEOUT_DEFAULT);
    }

    static long initConnectionTimeout() {
        return initTimeoutProperty(TCP_CONNECTION_TIMEOUT_PROPERTY, TCP_CONNECTION_TIMEOUT_DEFAULT);
    }

    static long initTimeoutProperty(String propertyName, long defaultValue) {
        String val = System.getProperty(propertyName);
        if (val == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(val);
        } catch (Throwable ignore) {
            return defaultValue;
        }
    }

    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public int getNumRetries() {
        return numRetries;
    }

    public void setNumRetries(int numRetries) {
        this.numRetries = numRetries;
    }

    public int getTransferBuffer() {
        return transferBuffer;
    }

    public void setTransferBuffer(int transferBuffer) {
        this.transferBuffer = transferBuffer;
    }

    static SeeThroughByteArrayInputStream createRequestHeaderStream(String remotePath, Command command) {
        byte[] remotePathBytes = remotePath.getBytes(StringUtility.UTF_8_CHARSET);
        SeeThroughByteArrayOutputStream dataHolder = new SeeThroughByteArrayOutputStream(5 + remotePathBytes.length);
        Closeable closeable = dataHolder;
        try {
            DataOutputStream out = new DataOutputStream(dataHolder);
            closeable = out;
            /*
             * The request header consists of the Command, then the length of the
             * File path, and then the bytes of the path.
             */
            command.writeToStream(out);
            out.writeInt(remotePathBytes.length);
            out.write(remotePathBytes);
            out.flush();
        } catch (IOException ex) {
            AssertionError new_ex = new AssertionError(String.format("Should not happend. Writing command request header [%s|%s]", command, remotePath));
            new_ex.initCause(ex);
            throw new_ex;
        } finally {
            IOUtils.closeQuietly(closeable);
        }
        return dataHolder.toInputStream();
    }
}
