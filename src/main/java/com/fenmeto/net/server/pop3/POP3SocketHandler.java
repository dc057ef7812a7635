/*
 * Runs one POP3 client conversation per connection: it sends a greeting, reads command lines in a
 * loop, and answers each with "+OK" or "-ERR" according to a state field that moves from
 * AUTHORIZATION to TRANSACTION after a successful PASS and to UPDATE on QUIT. Mailbox work is left
 * to abstract hooks a subclass implements: createSession on PASS, then handleLIST, handleRETR,
 * handleDELE, handleSTAT, handleRSET, wasDeleted and handleQUIT, with closeSession called from
 * close. Message bodies go through doRetr, which opens the item and hands a reader to an
 * IRetrHandler callback that writes dot-stuffed lines. Errors reach server.callbackException and
 * handleException, and the client gets a final "-ERR" line.
 */
package com.fenmeto.net.server.pop3;

import com.fenmeto.net.server.DefaultSocketHandlerResult;
import com.fenmeto.net.server.ISocketHandlerResult;
import com.fenmeto.net.server.ISocketServer;
import com.fenmeto.net.server.SocketServerException;
import com.fenmeto.net.server.ThreadedSocketHandler;
import com.fenmeto.net.server.io.LineReaderStream;
import com.fenmeto.net.server.io.ReadTimeoutException;
import com.fenmeto.net.server.pop3.interfaces.POP3Item;
import com.fenmeto.net.server.pop3.interfaces.POP3ListItem;
import com.fenmeto.net.server.pop3.interfaces.POP3Session;
import com.fenmeto.net.server.pop3.interfaces.POP3Status;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public abstract class POP3SocketHandler extends ThreadedSocketHandler
{
    /**
     * Callback that streams an opened message to the client; doRetr writes the "+OK" status line
     * before calling it and the terminator line after it returns.
     */
    interface IRetrHandler
    {
        void handleRetr(BufferedReader reader, OutputStream out) throws IOException;
    }

    static Logger logger = Logger.getLogger(POP3SocketHandler.class); // logging

    /**
     * Protocol states held in the state field; every command except QUIT, USER, PASS, CAPA and
     * AUTH is refused unless the state is TRANSACTION.
     */
    public final static int STATE_UNKNOWN = -1;
    public final static int STATE_AUTHORIZATION = 0;
    public final static int STATE_TRANSACTION = 1;
    public final static int STATE_UPDATE = 2;

    /**
     * Sentinel index meaning no message number was given, so LIST and UIDL answer for the whole
     * mailbox.
     */
    public final static int LIST_ALL = -1;

    /**
     * Null until a PASS command runs createSession; each PASS replaces it, and close hands it to
     * closeSession and then clears it.
     */
    protected POP3Session session;

    /**
     * Encoded with the platform default charset; these ASCII tokens give the same bytes under any
     * common default.
     */
    public final static byte[] OK = "+OK".getBytes();
    public final static byte[] ERR = "-ERR".getBytes();
    public final static byte[] CRLF = "\r\n".getBytes();
    public final static byte[] TERMINATOR = ".\r\n".getBytes();
    public final static byte[] SPACE = " ".getBytes();

    byte[] readBuffer = new byte[2];
    /**
     * Set at the start of handleSocketThread and closed and cleared by close.
     */
    Socket socket = null;
    /**
     * Starts at UNKNOWN, so commands are refused until handleConnect sets AUTHORIZATION.
     */
    int state = STATE_UNKNOWN;

    /**
     * Each constructor passes its arguments unchanged to ThreadedSocketHandler.
     */
    public POP3SocketHandler()
    {
        super();
    }

    public POP3SocketHandler(Runnable target, String name)
    {
        super(target, name);
    }

    public POP3SocketHandler(Runnable target)
    {
        super(target);
    }

    public POP3SocketHandler(String name)
    {
        super(name);
    }

    public POP3SocketHandler(ThreadGroup group, Runnable target, String name, long stackSize)
    {
        super(group, target, name, stackSize);
    }

    public POP3SocketHandler(ThreadGroup group, Runnable target, String name)
    {
        super(group, target, name);
    }

    public POP3SocketHandler(ThreadGroup group, Runnable target)
    {
        super(group, target);
    }

    public POP3SocketHandler(ThreadGroup group, String name)
    {
        super(group, name);
    }

    /**
     * Serves a connection until QUIT, a null command line or an exception ends the loop; the
     * returned result reports the remote IP as trusted only after a PASS that authenticated.
     */
    @Override
    protected ISocketHandlerResult handleSocketThread(ISocketServer server, Socket socket)
            throws SocketServerException
    {
        DefaultSocketHandlerResult result = new DefaultSocketHandlerResult();

        this.socket = socket;
        /*
         * Two helper streams: in: read from connected POP client using this socket out: write data
         * to connected POP client
         */
        LineReaderStream in = null;
        OutputStream rawout = null;
        String[] command = null;
        BufferedOutputStream out = null;
        // Kept from the last USER command; a failed PASS leaves it set, so a client may send PASS
        // again without repeating USER.
        String username = null;
        String password = null;
        // Becomes true once handleQUIT has run, so the catch and finally blocks do not call it a
        // second time.
        boolean QUIT = false;

        try
        {
            // A read that blocks longer than the client timeout fails. The outer catch then
            // answers "-ERR Timeout" for the SocketTimeoutException or a ReadTimeoutException.
            socket.setSoTimeout((int) server.getClientTimeout());
            in = new LineReaderStream(socket.getInputStream());
            rawout = socket.getOutputStream();
            // Replies are buffered, so each reply helper flushes before returning, or the client
            // would wait for data still held in the buffer.
            out = new BufferedOutputStream(rawout, 1024);

            // Must run before the loop: it sends the greeting and sets AUTHORIZATION, without
            // which every command is refused.
            handleConnect(in, out);

            // Used only in log and error text; it is refreshed after each command because the
            // session, and its address, exists only after PASS.
            String remoteIP = "unkown";
            if (session != null)
            {
                remoteIP = session.getRemoteIpAddress();
            }
            while (true)
            {
                // read the next line

                if (logger.isDebugEnabled())
                {
                    logger.debug("Waiting for client...");
                }

                try
                {
                    command = read(in, server.getClientTimeout());
                }
                catch (Throwable t)
                {
                    logger.error("Unable to parse POP3 command from clent [" + remoteIP + "]", t);
                    // Rethrown so the outer catch reports it; pending deletions are discarded.
                    throw t;
                }

                // read returns null when the line reader yields no line; the client gets "-ERR"
                // and the loop ends, which leads to the finally block's QUIT handling.
                if (command == null)
                {
                    ERR(out, "No command received for user [" + username + "] from " + remoteIP);
                    break;
                }
                if (session != null)
                {
                    remoteIP = session.getRemoteIpAddress();
                }

                if (logger.isDebugEnabled())
                {
                    logger.debug("Received command [" + command[0] + "] from client [" + remoteIP
                            + "]");
                }

                // An empty line splits to a single empty token and is skipped without any reply.
                if (command[0].trim().length() <= 0)
                {
                    // ignore empty commands
                    continue;
                }

                if (command[0].equalsIgnoreCase("quit"))
                {
                    // No mailbox was opened in AUTHORIZATION, so only the goodbye is sent here;
                    // QUIT stays false, and the finally block still calls handleQUIT, with a
                    // session that may be null.
                    if (state == STATE_AUTHORIZATION)
                    {
                        OK(out, getGoodbyeMessage());
                        break;
                    }

                    if (state == STATE_TRANSACTION)
                    {
                        // Setting UPDATE before handleQUIT means that if handleQUIT throws, the
                        // catch and finally blocks, which skip only TRANSACTION, call handleQUIT
                        // once more.
                        state = STATE_UPDATE;
                        int num = handleQUIT(session);
                        // A negative count from the subclass is reported as zero, so a return of
                        // -1 gives "... 0 messages remaining".
                        if (num < 0)
                        {
                            num = 0;
                        }
                        QUIT = true;
                        OK(out, getGoodbyeMessage() + " " + num + " messages remaining");
                        break;
                    }

                    if (state == STATE_UPDATE)
                    {
                        int num = handleQUIT(session);
                        if (num < 0)
                        {
                            num = 0;
                        }
                        QUIT = true;
                        OK(out, getGoodbyeMessage() + " " + num + " messages remaining");
                        break;
                    }

                    // unknown state?
                    TRANSACTION_STATE_ERROR(out);
                }
                else if (command[0].equalsIgnoreCase("stat"))
                {
                    if (state == STATE_TRANSACTION)
                    {
                        POP3Status status = handleSTAT(session);

                        int numMessages = status.getCount();
                        long totalSize = status.getSize();
                        // Reply is the count and total size separated by one space, for example
                        // "+OK 2 3200" for two messages of 3200 bytes in total.
                        OK(out, new StringBuffer().append(numMessages).append(" ").append(totalSize)
                                .toString());
                    }
                    else
                    {
                        TRANSACTION_STATE_ERROR(out);
                    }
                }
                else if (command[0].equalsIgnoreCase("list"))
                {
                    if (state == STATE_TRANSACTION)
                    {
                        int index = LIST_ALL;
                        if (command.length >= 2)
                        {
                            // A non-numeric argument makes parseInt throw, which ends the session
                            // through the outer catch.
                            index = Integer.parseInt(command[1]);
                        }

                        // The list is fetched again for each LIST; a message number n means
                        // position n - 1 in this array.
                        POP3ListItem[] list = handleLIST(session);
                        if (list != null && list.length > 0)
                        {
                            String item = null;
                            if (index != LIST_ALL)
                            {
                                // Example: with three entries, "LIST 4" and "LIST 0" both get
                                // "-ERR No such message".
                                if (index < 1 || index > list.length)
                                {
                                    ERR(out, "No such message");
                                    continue;
                                }
                                // The reply carries the entry's own list index, not the number the
                                // client typed.
                                item = new StringBuffer().append(list[index - 1].getListIndex())
                                        .append(" ").append(list[index - 1].getSize()).toString();
                                OK(out, item);
                                continue;
                            }

                            // Multi-line reply: a status line, one "index size" line per entry,
                            // then the ".\r\n" terminator written by TERMINATE.
                            OK(out, list.length + " messages");

                            for (int i = 0; i < list.length; i++)
                            {
                                item = new StringBuffer().append(list[i].getListIndex()).append(" ")
                                        .append(list[i].getSize()).toString();

                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Sending size in LIST command: " + item);
                                }
                                out.write(item.getBytes());
                                out.write(" ".getBytes());
                                out.write(CRLF);
                            }
                            TERMINATE(out);
                            continue;
                        }
                        // A null or empty list gives "+OK No messages" for a plain LIST, but
                        // "-ERR" when a message number was asked for.
                        if (index == LIST_ALL)
                        {
                            OK(out, "No messages");
                            continue;
                        }
                        ERR(out, "No such message");
                    }
                    else
                    {
                        TRANSACTION_STATE_ERROR(out);
                    }
                }
                else if (command[0].equalsIgnoreCase("retr"))
                {
                    if (state == STATE_TRANSACTION)
                    {
                        int index = LIST_ALL;
                        if (command.length >= 2)
                        {
                            index = Integer.parseInt(command[1]);
                        }
                        else
                        {
                            ERR(out, "Message index required");
                            continue;
                        }

                        // wasDeleted receives the 1-based number exactly as the client sent it.
                        if (wasDeleted(index, session))
                        {
                            ERR(out, "Message was marked as deleted");
                            continue;
                        }

                        // doRetr sends "+OK <size> octets", then this callback's output, then the
                        // terminator; if handleRETR fails, only an "-ERR" line is sent and the
                        // session goes on.
                        doRetr(index, out, new IRetrHandler()
                        {
                            public void handleRetr(BufferedReader input, OutputStream localOut)
                                    throws IOException
                            {
                                // Every line of the message is copied, each one dot-stuffed and
                                // ended with CRLF.
                                String line = input.readLine();
                                while (line != null)
                                {
                                    writeMessageLine(localOut, line);
                                    line = input.readLine();
                                }
                            }

                        });

                    }
                    else
                    {
                        TRANSACTION_STATE_ERROR(out);
                    }
                }
                else if (command[0].equalsIgnoreCase("dele"))
                {
                    if (state == STATE_TRANSACTION)
                    {
                        int index = LIST_ALL;
                        if (command.length >= 2)
                        {
                            index = Integer.parseInt(command[1]);
                        }
                        else
                        {
                            ERR(out, "Message index required");
                            continue;
                        }

                        // This branch checks neither the range nor an earlier deletion; the reply
                        // is "+OK" whenever handleDELE returns, and a throw from it ends the
                        // session.
                        handleDELE(index, session);
                        OK(out, "Message marked as deleted");
                    }
                    else
                    {
                        TRANSACTION_STATE_ERROR(out);
                    }
                }
                else if (command[0].equalsIgnoreCase("noop"))
                {
                    if (state == STATE_TRANSACTION)
                    {
                        // An empty message still writes the separating space, giving "+OK \r\n".
                        OK(out, "");
                    }
                    else
                    {
                        TRANSACTION_STATE_ERROR(out);
                    }
                }
                else if (command[0].equalsIgnoreCase("rset"))
                {
                    if (state == STATE_TRANSACTION)
                    {
                        // Mailbox state is reset by the subclass; this class keeps no deletion
                        // marks of its own.
                        handleRSET(session);
                        OK(out, "");
                    }
                    else
                    {
                        TRANSACTION_STATE_ERROR(out);
                    }
                }
                else if (command[0].equalsIgnoreCase("top"))
                {
                    if (state == STATE_TRANSACTION)
                    {
                        int index = LIST_ALL;
                        int lines = 0;
                        // TOP needs both the message number and a line count; with fewer arguments
                        // nothing is read from the mailbox.
                        if (command.length >= 3)
                        {
                            index = Integer.parseInt(command[1]);
                            lines = Integer.parseInt(command[2]);
                        }
                        else
                        {
                            ERR(out, "Message index AND line index required");
                            continue;
                        }

                        if (wasDeleted(index, session))
                        {
                            ERR(out, "Message was marked as deleted");
                            continue;
                        }

                        // Copied into a final local so the anonymous callback below can capture
                        // it.
                        final int fLines = lines;

                        doRetr(index, out, new IRetrHandler()
                        {
                            public void handleRetr(BufferedReader input, OutputStream localOut)
                                    throws IOException
                            {

                                // Header lines and the blank separator are sent first, as RFC 1939
                                // requires, then the requested body lines.
                                String line = input.readLine();
                                // Set once the blank line that separates the headers from the body
                                // has been sent; that blank line is written before the loop
                                // breaks.
                                boolean gotEmptyLine = false;
                                while (line != null)
                                {
                                    writeMessageLine(localOut, line);
                                    if (line.isEmpty())
                                    {
                                        gotEmptyLine = true;
                                        break;
                                    }

                                    line = input.readLine();
                                }

                                // With no blank line, the whole message was headers and is sent.
                                if (!gotEmptyLine)
                                {
                                    // no blank line separating headers from body
                                    return;
                                }

                                // Counts body lines from 1, so at most fLines lines follow the
                                // blank line; "TOP 1 2" on a five-line body sends two, and "TOP 1
                                // 0" sends none.
                                int lineNum = 1;
                                line = input.readLine();

                                while (line != null && lineNum <= fLines)
                                {
                                    writeMessageLine(localOut, line);
                                    line = input.readLine();
                                    lineNum++;
                                }
                            }

                        });
                    }
                    else
                    {
                        TRANSACTION_STATE_ERROR(out);
                    }
                }
                else if (command[0].equalsIgnoreCase("uidl"))
                {
                    if (state == STATE_TRANSACTION)
                    {
                        int index = LIST_ALL;
                        if (command.length >= 2)
                        {
                            // A given number is checked with wasDeleted while still 1-based,
                            // before the list is read.
                            index = Integer.parseInt(command[1]);
                            if (wasDeleted(index, session))
                            {
                                ERR(out, "Message was marked as deleted");
                                continue;
                            }
                        }

                        POP3ListItem[] list = handleLIST(session);
                        if (list != null && list.length != 0)
                        {
                            String item = null;
                            if (index != LIST_ALL)
                            {

                                /*
                                 * make index 0 based
                                 */
                                index = index - 1;
                                // Besides the range, an entry flagged deleted in the list is
                                // answered with "-ERR".
                                if (index < 0 || index >= list.length || list[index].deleted())
                                {
                                    ERR(out, "No such message " + index);
                                    continue;
                                }

                                // Single reply has the form "+OK <listIndex> <uniqueId>".
                                item = new StringBuffer().append(list[index].getListIndex())
                                        .append(" ").append(list[index].getUniqueId()).toString();
                                OK(out, item);
                                continue;
                            }

                            OK(out, "unique-id list follows");

                            // Entries flagged deleted are left out of the listing, unlike LIST.
                            for (int i = 0; i < list.length; i++)
                            {

                                if (list[i].deleted())
                                {
                                    continue;
                                }

                                item = new StringBuffer().append(list[i].getListIndex()).append(" ")
                                        .append(list[i].getUniqueId()).toString();
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Sending unique-id in UIDL: " + item);
                                }
                                out.write(item.getBytes());
                                out.write(CRLF);
                            }
                            TERMINATE(out);
                            continue;
                        }
                        if (index == LIST_ALL)
                        {
                            OK(out, "No messages");
                            continue;
                        }
                        ERR(out, "No such message " + index);
                    }
                    else
                    {
                        TRANSACTION_STATE_ERROR(out);
                    }
                }
                else if (command[0].equalsIgnoreCase("user"))
                {
                    if (state == STATE_AUTHORIZATION)
                    {
                        if (command.length < 2)
                        {
                            ERR(out, "Username required for USER command");
                        }
                        else
                        {
                            // A repeated USER overwrites the name; it is not checked here, so the
                            // reply is "+OK" for any name.
                            username = command[1];

                            OK(out, username + " OK");
                        }
                    }
                    else
                    {
                        TRANSACTION_STATE_ERROR(out);
                    }
                }
                else if (command[0].equalsIgnoreCase("pass"))
                {
                    if (state == STATE_AUTHORIZATION)
                    {
                        if (command.length < 2)
                        {
                            ERR(out, "Password required for PASS command");
                        }
                        else if (username == null)
                        {
                            // PASS without an earlier successful USER is refused, and no session
                            // is created.
                            ERR(out, "USER command required before PASS command is issued");
                        }
                        else
                        {
                            password = command[1];

                            // A new session is created for each PASS attempt, including retries
                            // after a failure.
                            session = createSession(socket, username, password);
                            // The peer address is stored on the session only when the socket has
                            // an InetSocketAddress with a resolved InetAddress; later messages
                            // read it back from the session.
                            SocketAddress addr = socket.getRemoteSocketAddress();
                            if (addr != null && addr instanceof InetSocketAddress)
                            {
                                InetSocketAddress inetSockAddr = (InetSocketAddress) addr;
                                InetAddress inetAddr = inetSockAddr.getAddress();
                                if (inetAddr != null)
                                {
                                    session.setRemoteIpAddress(inetAddr.getHostAddress());
                                }
                            }

                            // The session's status code picks the reply; only 0 moves the state to
                            // TRANSACTION, and every other code leaves AUTHORIZATION in place so
                            // the client may try again.
                            switch (session.getAuthenticationStatus())
                            {
                                case 0:
                                    state = STATE_TRANSACTION;
                                    OK(out, username + " authenticated");
                                    // The result object is returned to the server when the
                                    // connection ends; it is set only on this path.
                                    result.setRemoteIPTrusted(true);
                                    break;

                                // An unknown user and a wrong password get the same reply, so a
                                // client cannot tell which accounts exist.
                                case 1:
                                case 2:
                                    ERR(out, "Wrong user or password for "
                                            + session.getRemoteIpAddress() + "|" + username);
                                    break;

                                case 3:
                                    ERR(out, "Account " + session.getRemoteIpAddress() + "|"
                                            + username + " is disabled");
                                    break;

                                case 4:
                                    ERR(out, "Account " + session.getRemoteIpAddress() + "|"
                                            + username + " licence expired");
                                    break;

                                // Status 5 sends the session's own message when it has one, else a
                                // generic text with the remote address.
                                case 5:
                                    if (session.getStatusMessage() != null)
                                    {
                                        ERR(out, session.getStatusMessage());
                                    }
                                    else
                                    {
                                        ERR(out,
                                                "Unknown Authentication Error from "
                                                        + remoteIP);
                                    }
                                    break;
                                default:

                                    ERR(out, "Unexpected server state. [" + remoteIP + "] please try again");
                            }

                        }
                    }
                    else
                    {
                        TRANSACTION_STATE_ERROR(out);
                    }
                }
                else if (command[0].equalsIgnoreCase("CAPA"))
                {
                    // WARN sends the same "-ERR" reply as ERR but logs at warn level; the loop
                    // continues.
                    WARN(out, "Command [CAPA] is not supported for user ["
                            + username + "] from " + remoteIP);
                }
                else if (command[0].equalsIgnoreCase("AUTH"))
                {
                    WARN(out, "Command [AUTH] is not supported for user ["
                            + username + "] from " + remoteIP);
                }
                else
                {
                    // Any other verb is refused with "-ERR" and the connection stays open.
                    ERR(out, "Command [" + command[0] + "] not supported for user [" + username
                            + "] from " + remoteIP);
                }

            }
        }
        catch (Throwable t)
        {
            // A Throwable that is not an Exception is logged and wrapped in a plain Exception with
            // the same message, so the server callback and handleException always receive an
            // Exception.
            Exception e = null;
            if (t instanceof Exception)
            {
                e = (Exception) t;
            }
            else
            {
                logger.error(t.getMessage(), t);
                e = new Exception(t.getMessage());
            }

            try
            {
                // The server is told first; the client's "-ERR" follows only if the output stream
                // was opened.
                server.callbackException(e);
                if (out != null)
                {
                    // A read that times out, whether as ReadTimeoutException or
                    // SocketTimeoutException, gets "-ERR Timeout"; any other failure gets the text
                    // from getErrorMessage.
                    if (e instanceof ReadTimeoutException || e instanceof SocketTimeoutException)
                    {
                        ERR(out, "Timeout");
                    }
                    else
                    {
                        ERR(out, getErrorMessage(e));
                    }

                    /*
                     * Do a QUIT, except for a session still in TRANSACTION: without the client's
                     * QUIT its deletions are discarded, as RFC 1939 requires.
                     */
                    if (!QUIT && state != STATE_TRANSACTION)
                    {
                        handleQUIT(session);
                        QUIT = true;
                    }
                }
            }
            catch (Exception e1)
            {
                // A failure while reporting is rethrown wrapped, and QUIT is then still false, so
                // the outer finally calls handleQUIT again outside TRANSACTION. handleException
                // still runs for the original exception.
                throw new SocketServerException(e1);
            }
            finally
            {
                // Runs in finally, so handleException sees the original exception even when
                // reporting to the server or client failed.
                handleException(e);
            }
        }
        finally
        {
            /*
             * Do a QUIT, except for a session still in TRANSACTION: without the client's QUIT its
             * deletions are discarded, as RFC 1939 requires.
             */
            if (!QUIT && state != STATE_TRANSACTION)
            {
                try
                {
                    handleQUIT(session);
                    QUIT = true;
                }
                catch (Exception e)
                {
                    handleException(e);
                }
            }
            // Only the input stream is closed here; a failure to close it is ignored, and the
            // socket itself is closed by close.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return result;
    }

    /**
     * Sets AUTHORIZATION and sends "+OK POP3 server ready\r\n"; the flush is needed because the
     * caller passes a buffered stream.
     */
    public void handleConnect(InputStream in, OutputStream out) throws IOException
    {
        this.state = STATE_AUTHORIZATION;
        out.write(OK);
        out.write(SPACE);
        out.write(getWelcomeMessage().getBytes());
        out.write(CRLF);
        out.flush();
    }

    public String getWelcomeMessage()
    {
        return "POP3 server ready";
    }

    public String getGoodbyeMessage()
    {
        return "POP3 server signing off";
    }

    /**
     * The exception's text is never sent to the client; the reply carries only the current time in
     * milliseconds.
     */
    public String getErrorMessage(Exception e)
    {
        return "Internal server error" + " [" + System.currentTimeMillis() + "]";
    }

    public void CRLF(OutputStream out) throws IOException
    {
        out.write(CRLF);
        out.flush();
    }

    /**
     * Ends a multi-line reply with ".\r\n" and flushes it.
     */
    public void TERMINATE(OutputStream out) throws IOException
    {
        out.write(TERMINATOR);
        out.flush();
    }

    public void TRANSACTION_STATE_ERROR(OutputStream out) throws IOException
    {
        ERR(out, "Invalid transaction state for requested operation");
    }

    /**
     * Same bytes on the wire as ERR; only the log level differs.
     */
    public void WARN(OutputStream out, String message) throws IOException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Sending -ERR");
        }

        logger.warn(message);
        sendERR(out, message);
        if (logger.isDebugEnabled())
        {
            logger.debug("Sent [" + message + "] to client");
        }
    }

    /**
     * Logs the message at error level before sending it.
     */
    public void ERR(OutputStream out, String message) throws IOException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Sending -ERR");
        }

        logger.error(message);
        sendERR(out, message);
        if (logger.isDebugEnabled())
        {
            logger.debug("Sent [" + message + "] to client");
        }
    }

    /**
     * Dot-stuffing as in RFC 1939: a line ".sig" goes out as "..sig", so the client does not take
     * it for the terminator line.
     */
    private static void writeMessageLine(OutputStream out, String line) throws IOException
    {
        if (line.startsWith("."))
        {
            out.write('.');
        }
        // ISO-8859-1 gives back each byte that the reader made a char of
        out.write(line.getBytes(StandardCharsets.ISO_8859_1));
        out.write(CRLF);
    }

    /**
     * Writes "-ERR <message>\r\n" and flushes; a null message still gives "-ERR \r\n", and the
     * message text is encoded with the platform default charset.
     */
    private void sendERR(OutputStream out, String message) throws IOException
    {
        out.write(ERR);
        out.write(SPACE);
        if (message != null)
        {
            out.write(message.getBytes());
        }
        out.write(CRLF);
        out.flush();
    }

    /**
     * With multiline true the space after "+OK" is left out, so the message text follows the token
     * directly.
     */
    public void OK(OutputStream out, String message, boolean multiline) throws IOException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Sending +OK");
        }

        out.write(OK);
        if (!multiline)
        {
            out.write(SPACE);
        }

        if (message != null)
        {
            out.write(message.getBytes());
        }
        out.write(CRLF);
        out.flush();

        if (logger.isDebugEnabled())
        {
            logger.debug("Sent [" + message + "] to client");
        }
    }

    public void OK(OutputStream out, String message) throws IOException
    {
        OK(out, message, false);
    }

    /**
     * Splits on runs of whitespace, so "LIST   3" gives ["LIST", "3"]; the timeout argument is not
     * used here, since the socket timeout set earlier limits the read.
     */
    public String[] read(LineReaderStream in, long timeout) throws IOException
    {
        String response = in.readLine(true);

        if (response != null)
        {
            if (logger.isDebugEnabled())
            {
                // never write the PASS argument to the log
                String logged = response.trim().regionMatches(true, 0, "pass", 0, 4) ? "PASS ****"
                        : response;
                logger.debug("Received " + logged + " from client");
            }
            return response.split("\\s+");
        }
        return null;
    }

    /**
     * CRLF already flushes; the second flush writes nothing more.
     */
    public void write(OutputStream out, String string) throws IOException
    {
        out.write(string.getBytes());
        CRLF(out);
        out.flush();
    }

    /**
     * The state goes to UNKNOWN first, so any later command is refused. closeSession runs even if
     * closing the socket fails, and receives null if no PASS succeeded; the session is then
     * cleared for the pooled handler's next connection.
     */
    @Override
    public void close() throws SocketServerException
    {
        try
        {
            super.close();
            state = STATE_UNKNOWN;
            if (socket != null)
            {
                socket.close();
                socket = null;
            }
        }
        catch (Exception e)
        {
            throw new SocketServerException(e);
        }
        finally
        {
            try
            {
                closeSession(session);
            }
            finally
            {
                session = null;
            }
        }
    }

    /**
     * The number is handed to handleRETR unchecked; a failure there answers "-ERR" and returns, so
     * the command loop keeps going.
     */
    private void doRetr(int index, OutputStream out, IRetrHandler handler) throws Exception
    {
        POP3Item item = null;
        try
        {
            item = handleRETR(index, session);
        }
        catch (Exception e)
        {
            ERR(out, "Message " + index + " could not be opened.  Please try again later.");
            return;
        }
        try
        {
            // The octet count comes from item.getSize() and is sent before the content stream is
            // opened.
            OK(out, item.getSize() + " " + "octets");

            InputStream itemIn = item.openContentStream();

            // input always holds the outermost reader built so far, so closeQuietly closes the
            // whole chain even if a wrapper's constructor throws.
            Closeable input = itemIn;
            try
            {
                // ISO-8859-1 makes one char of each byte, so 8-bit content is sent unchanged
                InputStreamReader inReader = new InputStreamReader(itemIn, StandardCharsets.ISO_8859_1);
                input = inReader;
                BufferedReader bReader = new BufferedReader(inReader);
                input = bReader;

                handler.handleRetr(bReader, out);

                TERMINATE(out);
            }
            finally
            {
                IOUtils.closeQuietly(input);
            }
        }
        finally
        {
            // Runs whether streaming succeeded or failed, after the reader chain is closed.
            item.releaseResources();
        }
    }

    /* Abstract methods implemented by subclasses */

    public abstract POP3Session createSession(Socket socket, String user, String password)
            throws SocketServerException;

    /**
     * Called from close on every close, with null when no PASS ever created a session.
     */
    public abstract void closeSession(POP3Session session) throws SocketServerException;

    /**
     * Array positions serve as the 1-based message numbers in LIST and UIDL; a null or empty array
     * means an empty mailbox.
     */
    public abstract POP3ListItem[] handleLIST(POP3Session session) throws SocketServerException;

    /**
     * Receives the 1-based number the client sent; a throw makes the client get "-ERR" while the
     * session continues.
     */
    public abstract POP3Item handleRETR(int index, POP3Session session)
            throws SocketServerException;

    public abstract void handleDELE(int msgNumber, POP3Session session)
            throws SocketServerException;

    public abstract POP3Status handleSTAT(POP3Session session) throws SocketServerException;

    public abstract void handleRSET(POP3Session session) throws SocketServerException;

    /**
     * Returns how many messages remain; a negative value is shown to the client as 0, and the
     * session passed in may be null when no PASS succeeded.
     */
    public abstract int handleQUIT(POP3Session session) throws SocketServerException;

    /**
     * Called with the client's 1-based number before RETR, TOP and single-message UIDL.
     */
    public abstract boolean wasDeleted(int index, POP3Session session) throws SocketServerException;

    /**
     * Receives every failure that ends the conversation, and any failure from a QUIT run by the
     * finally block.
     */
    public abstract void handleException(Exception e);

}
