/*
 * Starts TestSocketServer from the bundled test.properties and drives it over loopback sockets. It
 * covers the greeting, shutdown over RMI and by stop, DoS refusal and tarpitting, failed
 * connections, pool exhaustion, and the ObjectPool itself. serve runs the blocking start on its
 * own thread and waits for isRunning. serveWithoutRmi and serveDos switch to a free port with no
 * remote control, so tests do not clash. The sample server greets with the 12-byte Hello there!,
 * which readGreeting reads exactly.
 */
package com.fenmeto.net.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.fenmeto.net.server.pool.ObjectPool;
import com.fenmeto.net.server.pool.PooledObject;
import com.fenmeto.net.server.pool.PooledObjectFactory;
import com.fenmeto.net.server.test.TestSocketServer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SocketServerTest {

    /**
     * Loads test.properties from the classpath; callers then change single keys on the returned
     * copy.
     */
    public static Properties sampleProperties() throws Exception {
        Properties properties = new Properties();
        try (InputStream in = SocketServerTest.class.getClassLoader().getResourceAsStream("com/fenmeto/net/server/test/test.properties")) {
            properties.load(in);
        }
        return properties;
    }

    public static int freePort() throws Exception {
        // Returns a port the system reported free; the probe socket is closed before the caller
        // binds the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the server's blocking accept loop on a thread of its own. */
    public static Thread serve(final AbstractSocketServer server) throws Exception {
        Thread thread = new Thread() {
            public void run() {
                try {
                    server.start();
                } catch (SocketServerException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        thread.start();
        // Polls up to 100 times at 20 ms, about two seconds, then allows another 100 ms before
        // clients connect.
        for (int i = 0; i < 100 && !server.isRunning(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        return thread;
    }

    static String readGreeting(Socket socket, int length) throws Exception {
        byte[] buffer = new byte[length];
        int read = 0;
        int n;
        // read may return fewer bytes than asked for, so this loops until length bytes arrive or
        // the stream ends; the result is shorter only if the peer closed early.
        while (read < length && (n = socket.getInputStream().read(buffer, read, length - read)) != -1) {
            read += n;
        }
        return new String(buffer, 0, read);
    }

    @Test
    public void sampleServerGreetsAndStopsOverRmi() throws Exception {
        TestSocketServer server = new TestSocketServer();
        // The unmodified properties are used, so the fixed ports below are the ones this test
        // expects them to set.
        server.init(sampleProperties());
        Thread thread = serve(server);
        try (Socket socket = new Socket("127.0.0.1", 10025)) {
            assertEquals("Hello there!", readGreeting(socket, 12));
        }
        // Calls SocketServerKiller with the controller's name and RMI port; the server thread must
        // then finish within ten seconds.
        SocketServerKiller.main(new String[] { "com.fenmeto.net.server.remote.SocketServerController", "10999" });
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    /** Starts the server on these properties, on a free port and without RMI. */
    private static Thread serveWithoutRmi(TestSocketServer server, Properties properties) throws Exception {
        // Setting remote to false skips RMI, and the free port keeps tests from sharing ports.
        properties.setProperty("remote", "false");
        properties.setProperty("port", String.valueOf(freePort()));
        server.init(properties);
        return serve(server);
    }

    /** The sample server in DoS mode, tarpitting or refusing, on a free port and without RMI. */
    private static TestSocketServer serveDos(boolean tarpit) throws Exception {
        Properties properties = sampleProperties();
        properties.setProperty("dos.enabled", "true");
        properties.setProperty("dos.tarpit.enabled", String.valueOf(tarpit));
        // The tarpit test checks that a repeated connection waits at least 600 ms against this
        // setting of 700.
        properties.setProperty("dos.untrusted.tarpit.time", "700");
        TestSocketServer server = new TestSocketServer();
        serveWithoutRmi(server, properties);
        return server;
    }

    @Test
    public void dosModeRefusesARepeatedConnection() throws Exception {
        TestSocketServer server = serveDos(false);
        try (Socket first = new Socket("127.0.0.1", server.getPort()); Socket second = new Socket("127.0.0.1", server.getPort())) {
            assertEquals("Hello there!", readGreeting(first, 12));
            // The second connection from the same address is expected to be closed without a
            // greeting, so read returns -1.
            assertEquals(-1, second.getInputStream().read());
        } finally {
            server.stop();
        }
        assertTrue(server.isDoSEnabled());
    }

    @Test
    public void tarpitModeDelaysARepeatedConnection() throws Exception {
        TestSocketServer server = serveDos(true);
        try (Socket first = new Socket("127.0.0.1", server.getPort())) {
            assertEquals("Hello there!", readGreeting(first, 12));
            long start = System.currentTimeMillis();
            try (Socket second = new Socket("127.0.0.1", server.getPort())) {
                assertEquals("Hello there!", readGreeting(second, 12));
                // Both connections come from the same loopback address, so the second counts as
                // repeated and is held back before its greeting.
                assertTrue(System.currentTimeMillis() - start >= 600);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedConnectionIsHandledOnceAndTheServerGoesOn() throws Exception {
        final AtomicInteger failures = new AtomicInteger();
        TestSocketServer server = new TestSocketServer() {
            public void handleException(Exception ex) {
                failures.incrementAndGet();
            }
        };
        Thread thread = serveWithoutRmi(server, sampleProperties());
        try {
            Socket leaving = new Socket("127.0.0.1", server.getPort());
            // Linger on with a timeout of 0 makes close send a TCP reset instead of a normal
            // close, so the server fails on the socket.
            leaving.setSoLinger(true, 0);
            leaving.close();
            // Waits up to eight seconds (400 x 20 ms) for the failure, then 200 ms more so that a
            // second report would be counted before the check.
            for (int i = 0; i < 400 && failures.get() == 0; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(200);
            try (Socket second = new Socket("127.0.0.1", server.getPort())) {
                assertEquals("Hello there!", readGreeting(second, 12));
            }
            // Exactly one failure is expected: the reset is reported once, and the good connection
            // after it adds none.
            assertEquals(1, failures.get());
        } finally {
            server.stop();
        }
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void stopWhileAClientIsServedEndsItsHandlerAfterTheClient() throws Exception {
        TestSocketServer server = new TestSocketServer();
        Thread thread = serveWithoutRmi(server, sampleProperties());
        // Snapshot of the threads before connecting; the handler is the ThreadedSocketHandler that
        // appears only afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Thread handler = null;
        try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
            assertEquals("Hello there!", readGreeting(socket, 12));
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof ThreadedSocketHandler && !before.contains(t)) {
                    handler = t;
                }
            }
            server.stop();
            // After stop, the client is still expected to receive the remaining 49 bytes of the
            // session, so stop lets the active handler finish.
            assertEquals("  Please wait while I hack your system...Goodbye!", readGreeting(socket, 49));
        }
        handler.join(3000);
        assertFalse(handler.isAlive());
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void connectionRefusedByAnExhaustedPoolIsClosed() throws Exception {
        Properties properties = sampleProperties();
        // The pool keeps one idle handler, and whenExhaustedAction 0 is the setting under which
        // the second connection is expected to be refused; handleException is emptied so the
        // refusal is not reported.
        properties.setProperty("maxIdle", "1");
        properties.setProperty("whenExhaustedAction", "0");
        TestSocketServer server = new TestSocketServer() {
            public void handleException(Exception ex) {
            }
        };
        serveWithoutRmi(server, properties);
        try (Socket first = new Socket("127.0.0.1", server.getPort()); Socket second = new Socket("127.0.0.1", server.getPort())) {
            assertEquals("Hello there!", readGreeting(first, 12));
            // The timeout makes a hanging socket fail the test after three seconds instead of
            // blocking it; -1 means the server closed the connection.
            second.setSoTimeout(3000);
            assertEquals(-1, second.getInputStream().read());
        } finally {
            server.stop();
        }
    }

    /** A pooled object whose validity a test sets. */
    static class Item implements PooledObject<Object> {
        /**
         * Volatile because the pool may call validate and remove on threads other than the test's.
         */
        volatile boolean valid = true;
        volatile boolean removed;

        public boolean validate() {
            return valid;
        }

        public void init() {
        }

        public void remove() {
            removed = true;
        }
    }

    /**
     * Builds a pool of at most one idle object with a three-second wait; the caller chooses the
     * exhaustion action and whether objects are validated on borrow.
     */
    static ObjectPool pool(int whenExhaustedAction, boolean testOnBorrow) {
        ObjectPool.Config config = new ObjectPool.Config();
        config.maxIdle = 1;
        config.maxWait = 3000;
        config.whenExhaustedAction = whenExhaustedAction;
        config.testOnBorrow = testOnBorrow;
        return new ObjectPool(config, new PooledObjectFactory() {
            public void init() {
            }

            public PooledObject createObject() {
                return new Item();
            }
        });
    }

    @Test
    public void poolLendsNoInvalidIdleObjectAndWaitersGetAnObject() throws Exception {
        ObjectPool checked = pool(ObjectPool.WHEN_EXHAUSTED_GROW, true);
        // Borrowing and returning leaves the one object idle. Marking it invalid then makes the
        // next borrow, with testOnBorrow, discard it through remove and create a new one.
        Item idle = (Item) checked.borrowObject();
        checked.returnObject(idle);
        idle.valid = false;
        assertNotSame(idle, checked.borrowObject());
        assertTrue(idle.removed);
        checked.destroy();

        // two borrowers wait for the one object; the one woken without it waits on
        final ObjectPool waiting = pool(ObjectPool.WHEN_EXHAUSTED_WAIT, false);
        // The only object is lent out, so both borrower threads must wait.
        PooledObject lent = waiting.borrowObject();
        final List<Object> borrowed = new CopyOnWriteArrayList<Object>();
        List<Thread> borrowers = new ArrayList<Thread>();
        for (int i = 0; i < 2; i++) {
            Thread borrower = new Thread() {
                public void run() {
                    try {
                        PooledObject object = waiting.borrowObject();
                        borrowed.add(String.valueOf(object));
                        Thread.sleep(200);
                        waiting.returnObject(object);
                    } catch (Exception e) {
                        borrowed.add(e);
                    }
                }
            };
            borrower.start();
            borrowers.add(borrower);
        }
        // The 300 ms lets both borrowers start waiting before the object comes back. Each borrower
        // holds it for 200 ms, so the second gets it after the first returns it, well within the
        // 3000 ms wait.
        Thread.sleep(300);
        waiting.returnObject(lent);
        for (Thread borrower : borrowers) {
            borrower.join(5000);
        }
        waiting.destroy();
        assertEquals(2, borrowed.size());
        // String.valueOf turns a null object into the text null, so this catches a waiter that was
        // woken without an object.
        assertFalse(borrowed.toString(), borrowed.contains("null"));
        assertFalse(borrowed.toString(), borrowed.get(0) instanceof Exception || borrowed.get(1) instanceof Exception);
    }
}
