/*
 * Runs the file poller and the threaded poller from test XML configurations and watches what they
 * do. The file poller's progress is read from System.out, which is redirected into a buffer and
 * always restored in finally. The second run of the file poller is stopped remotely through the
 * RMI controller that the poller registers.
 */
package com.fenmeto.poller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenmeto.poller.file.FilePoller;
import com.fenmeto.poller.file.FilePollerFactory;
import com.fenmeto.poller.remote.IPollerController;
import com.fenmeto.poller.remote.RemoteController;
import com.fenmeto.poller.test.SampleJobFactory;
import com.fenmeto.poller.test.SampleThreadedPoller;
import com.fenmeto.poller.thread.ThreadedPoller;
import com.fenmeto.poller.thread.ThreadedPollerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.rmi.Naming;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class PollerTest {

    /**
     * Checks the captured output every 20 ms for up to 10 seconds. It returns silently if the text
     * never appears, leaving the caller's assertions to fail.
     */
    private static void await(ByteArrayOutputStream out, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!out.toString().contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * Rebuilds the configured poll folder so that only this test's files are in it, then checks
     * that one.PICKUP is reported, and after a restart, two.PICKUP.
     */
    @Test
    public void filePollerPicksUpFilesRestartsAndStopsOverRmi() throws Exception {
        FilePoller poller = (FilePoller) new FilePollerFactory().create(getClass().getClassLoader()
                .getResourceAsStream("com/fenmeto/poller/test/test-config.xml"));
        File folder = new File(System.getProperty("java.io.tmpdir"), "fenmeto-poll");
        assertEquals(folder, poller.getPollPath());
        FileUtils.deleteDirectory(folder);
        folder.mkdirs();
        new File(folder, "one.PICKUP").createNewFile();

        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            poller.start();
            await(captured, "one.PICKUP");
            poller.stop(0);
            assertFalse(poller.isRunning());

            new File(folder, "two.PICKUP").createNewFile();
            // the JDK frees the registry's port once its accept loop has seen the close
            Thread.sleep(500);
            poller.start();
            await(captured, "two.PICKUP");
            // Looks up the controller on port 10990 under the RemoteController class name;
            // stopping through it must leave the local poller no longer running.
            IPollerController controller = (IPollerController) Naming.lookup("//localhost:10990/" + RemoteController.class.getName());
            controller.stop(1000);
            assertFalse(poller.isRunning());
        } finally {
            System.setOut(out);
            // Stops the poller again in case an assertion or lookup failed before the remote stop.
            poller.stop(0);
        }
        assertTrue(captured.toString(), captured.toString().contains("two.PICKUP"));
    }

    /** Hands out a few jobs instead of the sample's 200. */
    public static class SmallThreadedPoller extends SampleThreadedPoller {
        @Override
        public IPollerJobFactory getJobFactory() {
            return new SampleJobFactory(4);
        }
    }

    @Test
    public void threadedPollerHandsJobsToItsPool() throws Exception {
        // Swaps the sample poller's class name for SmallThreadedPoller in the XML text, so the
        // factory builds the subclass with only four jobs.
        String xml = new String(getClass().getClassLoader().getResourceAsStream("com/fenmeto/poller/test/test-threaded-config.xml")
                .readAllBytes(), StandardCharsets.UTF_8).replace(SampleThreadedPoller.class.getName(), SmallThreadedPoller.class.getName());
        ThreadedPoller poller = (ThreadedPoller) new ThreadedPollerFactory<IPoller>().create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        poller.start();
        try {
            long end = System.currentTimeMillis() + 10000;
            // Waits until at least three jobs have finished or 10 seconds have passed, polling
            // every 20 ms.
            while (poller.getManager().getJobsCompleted() < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(poller.getManager().getJobsAssigned() >= 3);
            assertTrue(poller.getManager().getJobsCompleted() >= 3);
        } finally {
            poller.stop(0);
        }
    }
}
