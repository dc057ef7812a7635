/*
 * Runs one file-transfer server for the whole class and drives it with the client classes over
 * loopback. startServer first shows that two failed starts, one with no drop path and one on a
 * port already in use, still leave the server free to start. It then starts it with a temporary
 * drop folder and a free RMI port. The tests run in name order because they share that server: a
 * uses the single-file clients, b runs the multi-threaded sample tester, and c restarts the server
 * over RMI and then stops it, so no test can follow c.
 */
package com.fenmeto.fileserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenmeto.fileserver.client.FileTransferDeleteClient;
import com.fenmeto.fileserver.client.FileTransferDeltreeClient;
import com.fenmeto.fileserver.client.FileTransferGetClient;
import com.fenmeto.fileserver.client.FileTransferLookupClient;
import com.fenmeto.fileserver.client.FileTransferPutClient;
import com.fenmeto.fileserver.config.FileTransferServerConfig;
import com.fenmeto.fileserver.server.FileTransferServer;
import com.fenmeto.fileserver.test.TestFileTransfer;
import com.fenmeto.net.Server;
import com.fenmeto.net.TCPException;
import com.fenmeto.net.TCPMultiServerController;
import com.fenmeto.net.TCPMultiServerRemoteController;
import com.fenmeto.net.server.SocketServerTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.Naming;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** One server a JVM: FileTransferServer keeps its running flag for good. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileTransferTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static File drop;
    static Server server;
    static FileTransferServerConfig config;

    @BeforeClass
    public static void startServer() throws Exception {
        Properties properties = new Properties();
        // The shipped properties are read by a path relative to the working directory, which must
        // therefore be the project root.
        try (InputStream in = new FileInputStream("src/main/resources/com/fenmeto/fileserver/fileserver.properties")) {
            properties.load(in);
        }
        drop = folder.newFolder("drop");
        // a start that fails, here for want of a drop path, leaves the server free to start
        Properties missing = new Properties();
        missing.putAll(properties);
        // Every other setting is copied, so a missing drop path is the only reason this start can
        // fail.
        missing.remove("drop-path");
        FileTransferServerConfig broken = new FileTransferServerConfig();
        broken.load(missing);
        try {
            FileTransferServer.start(broken);
            // AssertionError is an Error, not a RuntimeException, so the catch below does not
            // swallow it.
            throw new AssertionError("started without a drop path");
        } catch (RuntimeException expected) {
        }
        properties.setProperty("drop-path", drop.getAbsolutePath());
        // freePort gives an unused port so the RMI registry does not clash with another listener.
        properties.setProperty("rmi-port", String.valueOf(SocketServerTest.freePort()));
        config = new FileTransferServerConfig();
        // and so does one whose transfer port another listener holds
        try (ServerSocket holder = new ServerSocket(0)) {
            // Port 0 lets the holder socket take any free port. Keeping it open during the start
            // forces a bind failure, which must come out as a TCPException. The socket closes when
            // the try ends, which frees the port for the real start below.
            properties.setProperty("transfer-port", String.valueOf(holder.getLocalPort()));
            config.load(properties);
            try {
                FileTransferServer.start(config);
                throw new AssertionError("started on a port in use");
            } catch (TCPException expected) {
            }
        }
        // The same config is used again, now that its transfer port has been released.
        FileTransferServer.start(config);
        server = new Server(InetAddress.getLoopbackAddress(), config.getTransferPort());
    }

    /**
     * Downloads a path, relative to the drop folder, into memory and returns its bytes.
     */
    private static byte[] get(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new FileTransferGetClient(out, new File(name), server).transfer();
        return out.toByteArray();
    }

    @Test
    public void a_clientsRoundTripThroughTheDropFolder() throws Exception {
        byte[] data = "file transfer".getBytes(StandardCharsets.UTF_8);
        new FileTransferPutClient(new ByteArrayInputStream(data), new File("dir/one.txt"), server).transfer();
        // The file appears under the drop folder at the same relative path, even though dir did
        // not exist before the upload.
        assertTrue(new File(drop, "dir/one.txt").exists());
        assertTrue(new FileTransferLookupClient(new File("dir/one.txt"), server).doesRemotePathExist());
        assertArrayEquals(data, get("dir/one.txt"));
        assertTrue(new FileTransferDeleteClient(new File("dir/one.txt"), server).deleteRemoteFile());
        // a name that ends in the upload's temp suffix
        new FileTransferPutClient(new ByteArrayInputStream(data), new File("dir/part.TEMP"), server).transfer();
        // The file comes back under its full name, suffix included.
        assertArrayEquals(data, get("dir/part.TEMP"));
        new FileTransferPutClient(new ByteArrayInputStream(data), new File("dir/two.txt"), server).transfer();
        // The tree delete removes dir together with the files left in it, part.TEMP and two.txt.
        assertTrue(new FileTransferDeltreeClient(new File("dir"), server).deleteRemoteTree());
        assertFalse(new FileTransferLookupClient(new File("dir/two.txt"), server).doesRemotePathExist());
        assertFalse(new File(drop, "dir").exists());
        try {
            get("missing.txt");
            throw new AssertionError("missing file returned");
        } catch (TCPException expected) {
            // The FileNotFoundException may be wrapped more than once, so the whole cause chain is
            // searched.
            Throwable cause = expected;
            while (cause != null && !(cause instanceof FileNotFoundException)) {
                cause = cause.getCause();
            }
            assertTrue(String.valueOf(expected.getCause()), cause instanceof FileNotFoundException);
        }
        try {
            get("../outside.txt");
            throw new AssertionError("path outside the drop folder served");
        } catch (TCPException expected) {
        }
    }

    @Test
    public void b_sampleTransfersEveryFileOnBothThreads() throws Exception {
        File source = folder.newFolder("source");
        File dump = folder.newFolder("dump");
        for (int i = 0; i < 5; i++) {
            // f0 to f2 go into subfolder 0 and f3 and f4 into subfolder 1, so the source is a tree
            // and not a flat folder.
            FileUtils.writeStringToFile(new File(source, (i < 3 ? "0/" : "1/") + "f" + i + ".txt"), "content " + i, StandardCharsets.UTF_8);
        }
        TestFileTransfer tester = new TestFileTransfer();
        tester.setHost(InetAddress.getLoopbackAddress());
        tester.setPort(config.getTransferPort());
        tester.setNumThreads(2);
        tester.setFileSourcePath(source.getAbsolutePath());
        tester.setFileDumpPath(dump.getAbsolutePath());
        tester.run();
        // The dump folder is polled for up to ten seconds until all five files appear. The extra
        // half second lets the last file finish before its contents are checked.
        long end = System.currentTimeMillis() + 10000;
        while (dump.list().length < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        assertEquals(5, dump.list().length);
        assertEquals("content 4", FileUtils.readFileToString(new File(dump, "f4.txt"), StandardCharsets.UTF_8));
        // Uploads land in the drop folder under their base names, without the source subfolder.
        assertTrue(new File(drop, "f0.txt").exists());
    }

    @Test
    public void c_restartKeepsServingAndStopEndsTheListener() throws Exception {
        // The controller is looked up over RMI on the configured port, under the controller
        // class's name.
        TCPMultiServerRemoteController controller = (TCPMultiServerRemoteController) Naming.lookup(
                "//127.0.0.1:" + config.getRmiPort() + "/" + TCPMultiServerController.class.getName());
        controller.restart();
        // After the restart, the listener thread, found by its name, must be a non-daemon thread
        // in the test thread's group.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(config.getName() + " Listener")) {
                assertFalse(thread.isDaemon());
                assertEquals(Thread.currentThread().getThreadGroup(), thread.getThreadGroup());
            }
        }
        // A put followed by a lookup shows the restarted server accepts transfers again.
        new FileTransferPutClient(new ByteArrayInputStream(new byte[] { 1 }), new File("after-restart"), server).transfer();
        assertTrue(new FileTransferLookupClient(new File("after-restart"), server).doesRemotePathExist());

        FileTransferServer.stop(InetAddress.getLoopbackAddress(), config);
        // The pause gives the listener time to close its socket before the connection attempt.
        Thread.sleep(300);
        // A refused connection shows nothing listens on the transfer port any more.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), config.getTransferPort())) {
            throw new AssertionError("listener still accepts");
        } catch (ConnectException expected) {
        }
    }
}
