/*
 * Runs a POP3 server in memory on a free local port and drives it both through a JavaMail client
 * and through raw sockets. The static mailbox is the single shared store: each login copies it
 * into a session, and only QUIT writes deletions back to it. The counters quitSessions and
 * sessionsClosed let tests check what the server thread did after a connection ends, so tests
 * sleep briefly before reading them. Tests that fill the mailbox clear it first, because the
 * static state carries over between tests.
 */
package com.fenmeto.net.server.pop3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenmeto.net.server.AbstractSocketServer;
import com.fenmeto.net.server.SocketServerException;
import com.fenmeto.net.server.SocketServerTest;
import com.fenmeto.net.server.pop3.interfaces.POP3Item;
import com.fenmeto.net.server.pop3.interfaces.POP3ListItem;
import com.fenmeto.net.server.pop3.interfaces.POP3Session;
import com.fenmeto.net.server.pop3.interfaces.POP3Status;
import com.sun.mail.pop3.POP3Folder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class POP3SocketHandlerTest {

    /** The caller's mailbox: one user, messages kept in memory. */
    static final List<String> mailbox = new ArrayList<String>();
    /**
     * Receives every session handed to handleQUIT, including null when a client quits without
     * logging in.
     */
    static final List<Object> quitSessions = new ArrayList<Object>();
    /**
     * Bumped by closeSession; tests take a reading, open a connection, and expect it to grow by
     * exactly one.
     */
    static int sessionsClosed;

    /**
     * Holds a fixed authentication status plus the items copied from the mailbox at login; item i
     * of the list is message number i + 1.
     */
    static class MemorySession implements POP3Session {
        final int status;
        String ip;
        final List<POP3ItemImpl> items = new ArrayList<POP3ItemImpl>();

        MemorySession(int status) {
            this.status = status;
        }

        public int getAuthenticationStatus() {
            return status;
        }

        public String getStatusMessage() {
            return null;
        }

        public void setRemoteIpAddress(String address) {
            ip = address;
        }

        public String getRemoteIpAddress() {
            return ip;
        }
    }

    /**
     * Maps each POP3 command onto the session's item list. Message numbers from the protocol start
     * at 1, so each lookup subtracts one: RETR 1 reads items.get(0).
     */
    public static class MemoryHandler extends POP3SocketHandler {
        /**
         * Checks the user name before the password, so an unknown user with the right password
         * still fails on the user name. On success it copies the mailbox as it stands, for example
         * two messages become items 1 and 2 with UIDs uid0 and uid1, which the JavaMail test
         * checks.
         */
        public POP3Session createSession(Socket socket, String user, String password) {
            if (!"user".equals(user)) {
                return new MemorySession(POP3Session.AUTHENTICATION_FAIL_USERNAME);
            }
            if (!"secret".equals(password)) {
                return new MemorySession(POP3Session.AUTHENTICATION_FAIL_PASSWORD);
            }
            MemorySession session = new MemorySession(POP3Session.AUTHENTICATION_OK);
            synchronized (mailbox) {
                for (int i = 0; i < mailbox.size(); i++) {
                    // ISO-8859-1 gives one byte per character, so the size reported for LIST and
                    // STAT matches the bytes RETR sends, and the é in the raw test stays a single
                    // byte.
                    final byte[] text = mailbox.get(i).getBytes(StandardCharsets.ISO_8859_1);
                    // Each call opens a fresh stream over the same bytes, so one message can be
                    // retrieved more than once in a session.
                    session.items.add(new POP3ItemImpl(i + 1, text.length, "uid" + i) {
                        public InputStream openContentStream() {
                            return new ByteArrayInputStream(text);
                        }

                        public void releaseResources() {
                        }
                    });
                }
            }
            return session;
        }

        /**
         * Does nothing but count, so a test can check that a connection's session was closed once.
         */
        public synchronized void closeSession(POP3Session session) {
            sessionsClosed++;
        }

        public POP3ListItem[] handleLIST(POP3Session session) {
            return ((MemorySession) session).items.toArray(new POP3ListItem[0]);
        }

        public POP3Item handleRETR(int index, POP3Session session) {
            return ((MemorySession) session).items.get(index - 1);
        }

        /**
         * Only marks the item; the mailbox itself changes at QUIT, and RSET can still undo the
         * mark.
         */
        public void handleDELE(int index, POP3Session session) {
            ((MemorySession) session).items.get(index - 1).delete();
        }

        /**
         * Counts only items not marked deleted. For example, sizes 30 and 31 with the first one
         * marked give a count of 1 and a size of 31.
         */
        public POP3Status handleSTAT(POP3Session session) {
            POP3StatusImpl status = new POP3StatusImpl();
            for (POP3ItemImpl item : ((MemorySession) session).items) {
                if (!item.deleted()) {
                    status.setCount(status.getCount() + 1);
                    status.setSize(status.getSize() + item.getSize());
                }
            }
            return status;
        }

        /**
         * Clears every deletion mark of this session, which is what JavaMail's RSET before QUIT
         * depends on.
         */
        public void handleRSET(POP3Session session) {
            for (POP3ItemImpl item : ((MemorySession) session).items) {
                item.undelete();
            }
        }

        /**
         * Records the session before the null check, so a QUIT before login still shows up in
         * quitSessions. Items line up with mailbox entries by index because both come from the
         * same copy at login. The loop runs backwards so that a removal does not shift the entries
         * still to be checked. For example, with marks [deleted, kept] index 0 is removed and 1 is
         * returned.
         */
        public int handleQUIT(POP3Session session) {
            quitSessions.add(session);
            if (session == null) {
                return 0;
            }
            synchronized (mailbox) {
                List<POP3ItemImpl> items = ((MemorySession) session).items;
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.get(i).deleted()) {
                        mailbox.remove(i);
                    }
                }
                return mailbox.size();
            }
        }

        public boolean wasDeleted(int index, POP3Session session) {
            return ((MemorySession) session).items.get(index - 1).deleted();
        }

        public void handleException(Exception e) {
        }
    }

    /**
     * Named through the objectFactory property, so the server builds MemoryHandler instances from
     * the class returned here.
     */
    public static class MemoryHandlerFactory extends POP3PooledObjectFactory {
        public Class getSocketHandlerClass() {
            return MemoryHandler.class;
        }
    }

    /**
     * Supplies the greeting, which the raw tests see as the first +OK line.
     */
    static class MemoryPOP3Server extends AbstractSocketServer {
        public void handleException(Exception e) {
        }

        public String getWelcomeMessage() {
            return "Memory POP3 server";
        }
    }

    static MemoryPOP3Server server;

    /**
     * A timeout of 1000 is what the idle test waits out. A maxIdle of 1 lets a handler be reused
     * between connections, which the session-reset test depends on.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Properties properties = SocketServerTest.sampleProperties();
        properties.setProperty("objectFactory", MemoryHandlerFactory.class.getName());
        properties.setProperty("remote", "false");
        properties.setProperty("port", String.valueOf(SocketServerTest.freePort()));
        properties.setProperty("timeout", "1000");
        properties.setProperty("maxIdle", "1");
        server = new MemoryPOP3Server();
        server.init(properties);
        SocketServerTest.serve(server);
    }

    @AfterClass
    public static void stopServer() throws SocketServerException {
        server.stop();
    }

    /**
     * mail.pop3.rsetbeforequit makes JavaMail send RSET when a folder is closed without expunge,
     * so messages flagged deleted stay in the mailbox.
     */
    private static Store connect(String password) throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.pop3.rsetbeforequit", "true");
        Store store = Session.getInstance(props).getStore("pop3");
        store.connect("127.0.0.1", server.getPort(), "user", password);
        return store;
    }

    /**
     * Returns the socket and passes the reader back through reader[0]. ISO-8859-1 maps each byte
     * to one character, so non-ASCII bytes come back unchanged.
     */
    private static Socket raw(BufferedReader[] reader) throws Exception {
        Socket socket = new Socket("127.0.0.1", server.getPort());
        reader[0] = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        return socket;
    }

    @Test
    public void mailboxConversationThroughAPop3Client() throws Exception {
        // Locks the mailbox as the handler does, so the server never copies a half-filled mailbox.
        synchronized (mailbox) {
            mailbox.clear();
            mailbox.add("Subject: one\r\n\r\nfirst body\r\n");
            mailbox.add("Subject: two\r\n\r\nsecond body\r\n");
        }
        try {
            connect("wrong");
            throw new AssertionError("wrong password accepted");
        } catch (AuthenticationFailedException expected) {
        }

        Store store = connect("secret");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        assertEquals(2, inbox.getMessageCount());
        Message first = inbox.getMessage(1);
        assertEquals("uid0", ((POP3Folder) inbox).getUID(first)); // UIDL 1
        FetchProfile uids = new FetchProfile();
        uids.add(UIDFolder.FetchProfileItem.UID);
        inbox.fetch(inbox.getMessages(), uids); // UIDL
        assertEquals("uid1", ((POP3Folder) inbox).getUID(inbox.getMessage(2)));
        assertEquals("one", first.getSubject());
        assertTrue(String.valueOf(first.getContent()).startsWith("first body"));
        assertEquals("two", inbox.getMessage(2).getSubject());
        first.setFlag(Flags.Flag.DELETED, true);
        inbox.close(false); // RSET before QUIT: nothing is deleted
        store.close();
        assertEquals(2, mailbox.size());

        store = connect("secret");
        inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        inbox.getMessage(1).setFlag(Flags.Flag.DELETED, true);
        inbox.close(true); // DELE then QUIT
        store.close();
        // QUIT is handled on the server thread after the client returns, so the test waits before
        // reading the mailbox.
        Thread.sleep(200);
        assertEquals(1, mailbox.size());
        assertTrue(mailbox.get(0).contains("two"));
    }

    @Test
    public void eachConnectionStartsWithoutTheLastSessionAndClosesItOnce() throws Exception {
        Store store = connect("secret");
        store.close();
        Thread.sleep(200);
        // Taken only after the previous connection has settled, so the later check counts only the
        // raw connection.
        int closed = sessionsClosed;
        quitSessions.clear();

        BufferedReader[] reader = new BufferedReader[1];
        try (Socket socket = raw(reader)) {
            assertTrue(reader[0].readLine().startsWith("+OK"));
            socket.getOutputStream().write("QUIT\r\n".getBytes(StandardCharsets.US_ASCII));
            assertTrue(reader[0].readLine().startsWith("+OK"));
        }
        Thread.sleep(200);
        assertEquals(1, quitSessions.size());
        assertNull(quitSessions.get(0));
        assertEquals(closed + 1, sessionsClosed);
    }

    /**
     * Reads only the first line of the reply; for multi-line replies such as RETR the caller reads
     * the rest.
     */
    private static String say(Socket socket, BufferedReader reader, String command) throws Exception {
        socket.getOutputStream().write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
        return reader.readLine();
    }

    /**
     * Uses a message containing é to check that the text comes back byte for byte, and ends the
     * connection after DELE without sending QUIT.
     */
    @Test
    public void rawSessionKeepsAccountsHiddenBytesWholeAndDeletionsUntilQuit() throws Exception {
        synchronized (mailbox) {
            mailbox.clear();
            mailbox.add("Subject: caf\u00e9\r\n\r\nbody\r\n");
        }
        BufferedReader[] reader = new BufferedReader[1];
        try (Socket socket = raw(reader)) {
            assertTrue(reader[0].readLine().startsWith("+OK"));
            say(socket, reader[0], "USER nobody");
            String unknownUser = say(socket, reader[0], "PASS secret");
            say(socket, reader[0], "USER user");
            String wrongPassword = say(socket, reader[0], "PASS wrong");
            // The reply to an unknown user must equal the reply to a wrong password apart from the
            // name, so a client cannot tell which accounts exist.
            assertEquals(unknownUser.replace("nobody", "user"), wrongPassword);
            say(socket, reader[0], "USER user");
            assertTrue(say(socket, reader[0], "PASS secret").startsWith("+OK"));
            assertTrue(say(socket, reader[0], "RETR 1").startsWith("+OK"));
            assertEquals("Subject: caf\u00e9", reader[0].readLine());
            // Skips the rest of the message up to the line holding only a dot, which ends a
            // multi-line reply.
            while (!".".equals(reader[0].readLine())) {
            }
            assertTrue(say(socket, reader[0], "DELE 1").startsWith("+OK"));
        }
        // the connection ended without QUIT, so the message stays
        Thread.sleep(300);
        assertEquals(1, mailbox.size());
    }

    /**
     * The client sends nothing after the greeting, so after the configured timeout the server's
     * next line must be the timeout error.
     */
    @Test
    public void idleClientIsToldOfTheTimeout() throws Exception {
        BufferedReader[] reader = new BufferedReader[1];
        try (Socket socket = raw(reader)) {
            assertTrue(reader[0].readLine().startsWith("+OK"));
            assertEquals("-ERR Timeout", reader[0].readLine());
        }
    }
}
