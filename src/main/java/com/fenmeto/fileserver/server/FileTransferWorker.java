/*
 * Serves one file-transfer request per socket job. The client sends a command byte, a four-byte
 * name length, that many UTF-8 name bytes, and for PUT the file content. Worker.doIt parses the
 * request, resolves the name under the transfer directory set by initWorker, rejects names that
 * leave it, and has the Command enum build the matching handler. Replies start with a status byte:
 * 22 plus a 0/1 byte for LOOKUP, DEL and DELTREE, 22 plus the content for GET, and 20 after a PUT.
 * A handler's FileTransferServiceException is answered with 21 plus a serialized throwable. GET
 * and PUT hold the shared ReadWriteLock write lock, keyed by the requested name, while they touch
 * the target file.
 */
package com.fenmeto.fileserver.server;

import com.fenmeto.io.ReadException;
import com.fenmeto.io.StreamPipe;
import com.fenmeto.io.WriteException;
import com.fenmeto.net.TCPMultiJob;
import com.fenmeto.thread.Job;
import com.fenmeto.thread.LockException;
import com.fenmeto.thread.ReadWriteLock;
import com.fenmeto.thread.WorkerThread;
import com.fenmeto.thread.WorkerThreadException;
import com.fenmeto.util.FileUtility;
import com.fenmeto.util.ObjectUtility;
import com.fenmeto.util.StringUtility;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SyncFailedException;
import java.net.Socket;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class FileTransferWorker extends WorkerThread
{
    /**
     * Configuration key read by initWorker; FileTransferServer puts the absolute drop directory
     * under it.
     */
    public static final String PARAM_TRANSFER_PATH = "transfer-path";
    /**
     * Suffix appended to the full target path to name the file a PUT writes before renaming it.
     */
    private static final String TEMP_EXTENSION = ".TEMP";
    /**
     * Chunk size for piping file content and for reading the name bytes.
     */
    private static final int TRANSFER_BUFFER_SIZE = 2048;
    private static final Logger _LOGGER = Logger.getLogger(FileTransferWorker.class);
    /**
     * Stays null until initWorker runs; the Worker constructor refuses a null value, so jobs fail
     * fast on an uninitialised worker.
     */
    private File transferPath;

    public FileTransferWorker()
    {
        super();
    }

    public FileTransferWorker(String name)
    {
        super(name);
    }

    @Override
    protected void processJob(Job job) throws WorkerThreadException
    {
        // A job that is not a TCPMultiJob fails here with ClassCastException.
        TCPMultiJob multi_job = (TCPMultiJob) job;
        Worker worker = new Worker(transferPath, multi_job.getSocket());
        try
        {
            worker.doIt();
        }
        finally
        {
            // The job is closed quietly whether doIt returns or throws, so a close failure never
            // hides the job's own exception.
            IOUtils.closeQuietly(multi_job);
        }
    }

    @Override
    protected void close()
    {
        // close the socket of the current job
        TCPMultiJob multiJob = (TCPMultiJob) currentJob;
        // currentJob is inherited from WorkerThread; IOUtils.closeQuietly ignores null, so this is
        // harmless when no job is in progress.
        IOUtils.closeQuietly(multiJob);
    }

    /**
     * Copies with the fixed TRANSFER_BUFFER_SIZE chunk, mapping failures to the library's
     * ReadException and WriteException.
     */
    private static void pipe(InputStream in, OutputStream out) throws ReadException, WriteException
    {
        StreamPipe.pipe(in, out, TRANSFER_BUFFER_SIZE);
    }

    @Override
    protected void handleException(Throwable error, Job job)
    {
        // Only logs the message and stack trace; reportException below does the same.
        _LOGGER.error(String.format("Error reported: %s", error.getMessage()), error);
    }

    @Override
    protected void reportException(Throwable error, Job job)
    {
        _LOGGER.error(String.format("Error reported: %s", error.getMessage()), error);
    }

    @Override
    public void initWorker(Map<String, String> configuration) throws WorkerThreadException
    {
        String configValue = configuration.get(PARAM_TRANSFER_PATH);
        if (configValue == null)
        {
            throw new WorkerThreadException(String.format("%s: configuration parameter %s is not set", this.getClass().getName(), PARAM_TRANSFER_PATH));
        }
        // The configured value goes through FileUtility.getSafePath and is made absolute, so
        // request names are later resolved against an absolute base.
        this.transferPath = new File(FileUtility.getSafePath(configValue)).getAbsoluteFile();
        _LOGGER.info(String.format("%s:%s transferPath is [%s]", this.getClass().getSimpleName(), this.getName(), this.transferPath));
    }

    @Override
    public void doFinish()
    {
        // nothing yet
    }

    /**
     * Per-request helper built fresh for each job from the socket and the worker's transfer
     * directory.
     */
    static final class Worker
    {
        private final Socket socket;
        private final File transferPath;

        Worker(File transferPath, Socket socket)
        {
            if (transferPath == null)
            {
                throw new IllegalStateException(String.format("%s is misconfigured, transferPath is null", FileTransferWorker.class.getName()));
            }
            this.transferPath = transferPath;
            this.socket = socket;
        }

        /**
         * Failures in opening the streams, reading the command byte, reading the name or the path
         * check are wrapped in WorkerThreadException and get no reply on the socket. Only a
         * handler's FileTransferServiceException is answered with 21.
         */
        void doIt() throws WorkerThreadException
        {
            DataInputStream in;
            DataOutputStream out;
            try
            {
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
            }
            catch (IOException ex)
            {
                throw new WorkerThreadException("Cannot connect to socket stream", ex);
            }
            Command command;
            try
            {
                command = Command.readFromStream(in);
            }
            catch (IOException ex)
            {
                throw new WorkerThreadException("Cannot read command from stream", ex);
            }
            try
            {
                // The name comes back with platform separators, and this relative form also keys
                // the lock used by GET and PUT.
                String request_file_name = readFileName(in).getPath();
                File full_path = new File(transferPath, request_file_name);
                // reject requests that point outside the transfer directory
                if (!full_path.toPath().normalize().startsWith(transferPath.toPath().normalize()))
                {
                    // This IOException is caught below and wrapped, so the client gets no 21 reply
                    // for a rejected path.
                    throw new IOException(String.format("Request path [%s] is outside the transfer path", request_file_name));
                }
                CommandHandlerBase handler = command.createHandler(in, out, request_file_name, full_path);
                try
                {
                    handler.handleCommand();
                }
                catch (FileTransferServiceException ex)
                {
                    // The cause is sent, not the wrapper, and the wrapper is still rethrown so the
                    // worker's exception hooks log it.
                    reportError(out, command, ex.getCause());
                    throw new WorkerThreadException(ex);
                }
            }
            catch (IOException ex)
            {
                throw new WorkerThreadException(String.format("Cannot handle command %s", command), ex);
            }
        }

        static File readFileName(DataInputStream in) throws IOException
        {
            // readInt takes four bytes in big-endian order; a negative length is rejected before
            // any buffer is sized.
            int file_name_len = in.readInt();
            if (file_name_len < 0)
            {
                throw new IOException(String.format("Invalid file name length [%s]", file_name_len));
            }
            // The initial capacity is capped, so a huge declared length allocates nothing in
            // advance, and the buffer grows only as bytes arrive. readFully throws EOFException if
            // the stream ends early. Example: a length of 5000 reads chunks of 2048, 2048 and 904.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(file_name_len, TRANSFER_BUFFER_SIZE));
            byte[] chunk = new byte[TRANSFER_BUFFER_SIZE];
            int remaining = file_name_len;
            while (remaining > 0)
            {
                int count = Math.min(remaining, chunk.length);
                in.readFully(chunk, 0, count);
                buffer.write(chunk, 0, count);
                remaining -= count;
            }
            return fileNameFromBytes(buffer.toByteArray());
        }

        static File fileNameFromBytes(byte[] data)
        {
            // Decodes the bytes as UTF-8, removes carriage returns, then converts separators to
            // the platform's, so names sent with either separator resolve alike.
            String retVal = new String(data, StringUtility.UTF_8_CHARSET);
            retVal = FileUtility.stripCarriageReturns(retVal);
            retVal = FileUtility.separatorsToSystem(retVal);
            return new File(retVal);
        }

        /**
         * Writes error object to the specified output stream.
         * 
         * @param out
         *            stream
         * @param error
         *            object
         */
        static void reportError(OutputStream out, Command command, Throwable error)
        {
            try
            {
                // Status byte 21 marks an error reply; the serialized throwable follows it. If
                // writing fails, both the write failure and the original error are logged instead.
                out.write(21);
                ObjectUtility.writeObject(error, out);
            }
            catch (IOException ex)
            {
                _LOGGER.error(String.format("Command %s: cannot report error properly", command), ex);
                _LOGGER.error(String.format("Command %s: error being reported", command), error);
            }
        }
    }

    /**
     * Holds the reply stream and the resolved target; each subclass writes its own reply in
     * handleCommand.
     */
    abstract static class CommandHandlerBase
    {
        final DataOutputStream out;
        final String requestFileName;
        final File fullPath;
        final Command command;

        CommandHandlerBase(Command command, DataOutputStream out, String requestFileName, File fullPath)
        {
            this.command = command;
            this.out = out;
            this.requestFileName = requestFileName;
            this.fullPath = fullPath;
        }

        /**
         * Handles the command represented by this object.
         * 
         * @throws FileTransferServiceException
         *             the cause of this exception will be reported to the client
         * @throws IOException
         *             if error cannot be reported to the client
         */
        abstract void handleCommand() throws FileTransferServiceException, IOException;
    }

    /**
     * Handler for commands with simple boolean results such as 'lookup' and 'delete'.
     */
    abstract static class SimpleCommandHandlerBase extends CommandHandlerBase
    {
        SimpleCommandHandlerBase(Command command, DataOutputStream out, String requestFileName, File fullPath)
        {
            super(command, out, requestFileName, fullPath);
        }

        @Override
        final void handleCommand() throws IOException
        {
            // The result is sent as 22 then 1 or 0; a LOOKUP of an existing file answers with the
            // bytes 22, 1. An IOException from executeSimpleCommand propagates before anything is
            // written.
            boolean is_success = executeSimpleCommand();
            int dataValue = is_success ? 1 : 0;
            out.write(22);
            out.write(dataValue);
        }

        abstract boolean executeSimpleCommand() throws IOException;
    }

    static final class LookupCommandHandler extends SimpleCommandHandlerBase
    {
        LookupCommandHandler(DataOutputStream out, String requestFileName, File fullPath)
        {
            super(Command.LOOKUP, out, requestFileName, fullPath);
        }

        @Override
        boolean executeSimpleCommand()
        {
            _LOGGER.info("LOOKUP request received for [" + requestFileName + "]");
            // File.exists is true for directories as well as files.
            return fullPath.exists();
        }
    }

    static final class DeleteCommandHandler extends SimpleCommandHandlerBase
    {
        DeleteCommandHandler(DataOutputStream out, String requestFileName, File fullPath)
        {
            super(Command.DEL, out, requestFileName, fullPath);
        }

        @Override
        boolean executeSimpleCommand()
        {
            _LOGGER.info("DELETE request received for [" + requestFileName + "]");
            // File.delete returns false for a missing path or a non-empty directory, and the
            // client then receives 22, 0.
            return fullPath.delete();
        }
    }

    static final class DeltreeCommandHandler extends SimpleCommandHandlerBase
    {
        DeltreeCommandHandler(DataOutputStream out, String requestFileName, File fullPath)
        {
            super(Command.DELTREE, out, requestFileName, fullPath);
        }

        @Override
        boolean executeSimpleCommand()
        {
            _LOGGER.info("DELTREE request received for [" + requestFileName + "]");
            // Directories go to FileUtility.deltree with the flag true; anything else gets a plain
            // delete, so a missing path yields 0.
            if (fullPath.isDirectory())
            {
                return FileUtility.deltree(fullPath, true);
            }
            else
            {
                return fullPath.delete();
            }
        }
    }

    static final class GetCommandHandler extends CommandHandlerBase
    {
        GetCommandHandler(DataOutputStream out, String requestFileName, File fullPath)
        {
            super(Command.GET, out, requestFileName, fullPath);
        }

        @Override
        void handleCommand() throws IOException, FileTransferServiceException
        {
            // Existence is checked before the lock is taken; a missing file is answered with 21
            // and a FileNotFoundException.
            if (!fullPath.exists())
            {
                _LOGGER.error(String.format("GET FAILED [%s], full path [%s]", requestFileName, fullPath));
                throw new FileTransferServiceException(new FileNotFoundException(String.format("GET: file not found [%s], full path [%s]", requestFileName, fullPath)));
            }
            _LOGGER.info("GET [" + requestFileName + "]");
            // Exclusive access to file
            try
            {
                // A lock failure is sent to the client as a LockException, and nothing else has
                // been written yet.
                ReadWriteLock.getInstance().acquireWriteLock(requestFileName);
            }
            catch (LockException ex)
            {
                throw new FileTransferServiceException(new LockException(String.format("GET [%s]: cannot acquire write lock", requestFileName), ex));
            }
            try
            {
                out.write(22);// success marker before the file content
                FileInputStream fin = new FileInputStream(fullPath);
                try
                {
                    // No length precedes the content, so the client can only tell where it ends
                    // when the stream ends.
                    pipe(fin, out);
                }
                catch (ReadException ex)
                {
                    // Read and write failures become plain IOExceptions, which doIt wraps without
                    // a 21 reply; part of the content may already have been sent.
                    throw new IOException(ex);
                }
                catch (WriteException ex)
                {
                    throw new IOException(ex);
                }
                finally
                {
                    IOUtils.closeQuietly(fin);
                }
            }
            finally
            {
                // Released in finally, so a failed copy never leaves the name locked.
                ReadWriteLock.getInstance().releaseWriteLock(requestFileName);
            }
        }
    }

    static final class PutCommandHandler extends CommandHandlerBase
    {
        final DataInputStream in;

        PutCommandHandler(DataInputStream in, DataOutputStream out, String requestFileName, File fullPath)
        {
            super(Command.PUT, out, requestFileName, fullPath);
            this.in = in;
        }

        @Override
        void handleCommand() throws FileTransferServiceException, IOException
        {
            _LOGGER.info("PUT [" + requestFileName + "]");
            // The temp file sits beside the target, in the same directory.
            File tempFile = createTempFileName();
            boolean hasFailed = true;
            try
            {
                FileUtility.makePath(tempFile);
                // receive file
                FileOutputStream fout = new FileOutputStream(tempFile);
                try
                {
                    // The socket content is copied into the temp file, then flushed and synced to
                    // the device before any rename, so the target never shows unsynced content.
                    pipe(in, fout);
                    fout.flush();
                    fout.getFD().sync();
                }
                catch (SyncFailedException ex)
                {
                    SyncFailedException new_ex = new SyncFailedException(String.format("PUT FAILED [%s], full path [%s]: cannot sync file to disk", requestFileName, tempFile));
                    new_ex.initCause(ex);
                    // A sync failure is sent to the client as 21 with a SyncFailedException naming
                    // the temp file.
                    throw new FileTransferServiceException(new_ex);
                }
                catch (ReadException ex)
                {
                    // Read and write failures become IOExceptions, which get no 21 reply and leave
                    // the temp file in place.
                    throw new IOException("Error reading from socket", ex);
                }
                catch (WriteException ex)
                {
                    throw new IOException(String.format("PUT FAILED [%s], full path [%s]: cannot write to file", requestFileName, tempFile), ex);
                }
                finally
                {
                    IOUtils.closeQuietly(fout);
                }
                // Rename the file
                try
                {
                    // The lock covers only the replace-and-rename, so other GETs of the old file
                    // are not blocked while the upload is still arriving.
                    ReadWriteLock.getInstance().acquireWriteLock(requestFileName);
                }
                catch (LockException ex)
                {
                    throw new FileTransferServiceException(new LockException(String.format("PUT [%s]: cannot acquire write lock", requestFileName), ex));
                }
                try
                {
                    // An existing target is deleted first; if that delete fails, the client gets
                    // 21 and the old file stays.
                    if (fullPath.exists() && !fullPath.delete())
                    {
                        throw new FileTransferServiceException(new IOException(String.format("PUT [%s]: cannot delete file [%s]", requestFileName, fullPath)));
                    }
                    if (!tempFile.renameTo(fullPath))
                    {
                        throw new FileTransferServiceException(new IOException(String.format("PUT [%s]: cannot rename temp file [%s] to [%s]", requestFileName, tempFile, fullPath)));
                    }
                    // successfully uploaded
                    hasFailed = false;
                }
                finally
                {
                    ReadWriteLock.getInstance().releaseWriteLock(requestFileName);
                }
            }
            finally
            {
                // On every failure path, including exceptions, the temp file is kept and a warning
                // is logged; a later PUT of the same name reopens that temp path and overwrites
                // it.
                if (hasFailed)
                {
                    _LOGGER.warn(String.format("PUT [%s] failed. Leaving TMP file [%s]", requestFileName, tempFile));
                }
            }
            // Status 20 is written only when no exception escaped the block above.
            out.write(20); // answer: done
        }

        File createTempFileName()
        {
            // The whole name is kept, so uploads whose names differ only in their extension, or a
            // name that already ends in the temp suffix, never share or overwrite a temp file
            String tempFileName = fullPath.getPath() + TEMP_EXTENSION;
            return new File(tempFileName);
        }
    }

    /**
     * Each constant pairs its wire byte with a factory for its handler and narrows the return type
     * to the concrete handler class.
     */
    public static enum Command implements ICommandHandlerFactory
    {
        GET(0)
        {
            @Override
            public GetCommandHandler createHandler(DataInputStream in, DataOutputStream out, String requestFileName, File fullPath)
            {
                return new GetCommandHandler(out, requestFileName, fullPath);
            }
        },
        PUT(1)
        {
            @Override
            public PutCommandHandler createHandler(DataInputStream in, DataOutputStream out, String requestFileName, File fullPath)
            {
                return new PutCommandHandler(in, out, requestFileName, fullPath);
            }
        },
        DEL(2)
        {
            @Override
            public DeleteCommandHandler createHandler(DataInputStream in, DataOutputStream out, String requestFileName, File fullPath)
            {
                return new DeleteCommandHandler(out, requestFileName, fullPath);
            }
        },
        LOOKUP(3)
        {
            @Override
            public LookupCommandHandler createHandler(DataInputStream in, DataOutputStream out, String requestFileName, File fullPath)
            {
                return new LookupCommandHandler(out, requestFileName, fullPath);
            }
        },
        DELTREE(4)
        {
            @Override
            public DeltreeCommandHandler createHandler(DataInputStream in, DataOutputStream out, String requestFileName, File fullPath)
            {
                return new DeltreeCommandHandler(out, requestFileName, fullPath);
            }
        };
        /**
         * The value sent and read on the wire, set from the constructor argument narrowed to a
         * byte.
         */
        byte commandByte;

        Command(int commandByte)
        {
            this.commandByte = (byte) commandByte;
        }

        public void writeToStream(DataOutputStream out) throws IOException
        {
            // Writes the same single byte that readFromStream matches, for use on the sending
            // side.
            out.writeByte(commandByte);
        }

        static Command readFromStream(DataInputStream in) throws IOException
        {
            // An unknown byte ends the request with an IOException, which doIt wraps before any
            // name is read, with no reply.
            byte commandByte = in.readByte();
            for (Command cur : _VALUES)
            {
                if (cur.commandByte == commandByte)
                {
                    return cur;
                }
            }
            throw new IOException(String.format("Invalid request command byte [%s]", commandByte));
        }

        /**
         * values() returns a new array on each call, so the lookup reuses this one copy.
         */
        private static final Command[] _VALUES = Command.values();
    }

    static interface ICommandHandlerFactory
    {
        /**
         * Gets both streams, but only PUT's handler uses the input stream; the rest use the output
         * stream alone.
         */
        abstract CommandHandlerBase createHandler(DataInputStream in, DataOutputStream out, String requestFileName, File fullPath);
    }

    /**
     * Indicates an expected failure of the file transfer service; its cause is reported to the client.
     */
    public static final class FileTransferServiceException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public FileTransferServiceException(Throwable cause)
        {
            // Only this cause reaches the client through reportError; the wrapper itself is not
            // sent.
            super(cause);
        }

        public FileTransferServiceException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
}
