/*
 * Builds processors from XML, either test resources or strings made here, and checks how jobs are
 * saved, recovered, abandoned, purged and spread over worker threads. The config and handler
 * helpers put every processor folder under a JUnit temporary folder, so processors built in one
 * test share those folders. Handlers print "<name> ran" to System.out, which tests capture and
 * search to see which handlers ran. Static counters on the nested helper classes carry results out
 * of objects that the configuration creates.
 */
package com.fenmeto.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenmeto.event.EventProcessResult;
import com.fenmeto.event.EventProcessor;
import com.fenmeto.event.EventHandler;
import com.fenmeto.event.Event;
import com.fenmeto.processor.error.SaveException;
import com.fenmeto.processor.interfaces.IAbandonedJobPurger;
import com.fenmeto.processor.io.RecoverableFileLocation;
import com.fenmeto.processor.test.SampleCallback;
import com.fenmeto.processor.test.SampleProcessorJob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Places the recover, abandon, process and log folders under the temporary root and inserts
     * the extra attributes into the processor element.
     */
    private InputStream config(String attributes, String handlers) {
        String base = folder.getRoot().getAbsolutePath();
        String xml = "<event-processor><processor name=\"P\" type=\"com.fenmeto.processor.test.SampleProcessor\" primary=\"true\""
                + " recoveryPath=\"" + base + "/recover\" abandonPath=\"" + base + "/abandon\""
                + " processPath=\"" + base + "/process\" logPath=\"" + base + "/log\""
                + " callbackHandlerClass=\"com.fenmeto.processor.test.SampleCallback\" " + attributes + ">"
                + handlers + "</processor></event-processor>";
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Gives each handler a text parameter of "<name> ran", the string the output checks look for.
     */
    private static String handler(String name, String type, int priority) {
        return "<handler name=\"" + name + "\" type=\"com.fenmeto.processor.test.handler." + type + "\" priority=\"" + priority
                + "\"><param key=\"text\" value=\"" + name + " ran\"/></handler>";
    }

    /**
     * Calls init here, so callers get a processor whose start-up work, such as a purge run on
     * start, has already happened.
     */
    private Processor processor(String attributes, String handlers) throws Exception {
        Processor p = (Processor) new MultiEventProcessorFactory().create(config(attributes, handlers)).getPrimaryProcessor();
        p.init();
        return p;
    }

    /**
     * A missing folder yields null from File.list, which becomes an empty array so that length
     * checks still work.
     */
    private static String[] names(String path) {
        String[] names = new File(path).list();
        return names == null ? new String[0] : names;
    }

    /** Counts close calls. */
    static class CountingJob extends SampleProcessorJob {
        private static final long serialVersionUID = 1L;
        int closes;

        @Override
        public void close() {
            closes++;
        }
    }

    /**
     * Deletes the process folder before init so that the only file left after destroy is the one
     * named after this job's id.
     */
    @Test
    public void sampleConfigPersistsJobsInItsFolders() throws Exception {
        Processor p = (Processor) new MultiEventProcessorFactory().create(getClass().getClassLoader()
                .getResourceAsStream("com/fenmeto/processor/test/test-config.xml")).getPrimaryProcessor();
        assertTrue(p.getProcessPath(), p.getProcessPath().endsWith("fenmeto-processor/process"));
        assertEquals(3, p.getMaxRecoveryAttempts());
        assertTrue(p.getCallbackHandler() instanceof SampleCallback);
        FileUtils.deleteDirectory(new File(p.getProcessPath()));
        p.init();
        SampleProcessorJob job = new SampleProcessorJob();
        assertEquals(EventProcessResult.CONTINUE, p.processEvent(job));
        p.destroy();
        assertEquals(job.getId() + ".PROCESS", names(p.getProcessPath())[0]);
    }

    /**
     * Handler Two throws, so the job ends in EMERGENCY_ABORT. It is closed once, counted as both
     * started and completed by the callback, and leaves a .RECOVER and a .LOG file while the
     * process folder is left empty.
     */
    @Test
    public void failedJobIsLoggedAndRecoveredFromItsFailingHandler() throws Exception {
        Processor p = processor("", handler("One", "TestHandler1", 1) + handler("Two", "TestHandlerError", 2));
        CountingJob job = new CountingJob();
        assertEquals(EventProcessResult.EMERGENCY_ABORT, p.processEvent(job));
        p.destroy();
        assertEquals(1, job.closes);
        SampleCallback callback = (SampleCallback) p.getCallbackHandler();
        assertEquals(1, callback.getJobsStarted());
        assertEquals(1, callback.getJobsCompleted());
        assertEquals(job.getId() + ".RECOVER", names(p.getRecoveryPath())[0]);
        assertEquals(job.getId() + ".LOG", names(p.getLogPath())[0]);
        assertEquals(0, names(p.getProcessPath()).length);

        // the next run, with the failing handler mended, starts at that handler
        Processor next = processor("", handler("One", "TestHandler1", 1) + handler("Two", "TestHandler2", 2));
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            assertEquals(1, next.recoverFailedJobs());
        } finally {
            System.setOut(out);
            next.destroy();
        }
        assertTrue(captured.toString(), captured.toString().contains("Two ran"));
        assertFalse(captured.toString(), captured.toString().contains("One ran"));
    }

    /**
     * With maxRecoveryAttempts set to 1, a file that cannot be read as a job is out of the
     * recovery folder after two passes and sits in the abandon folder under the same name.
     */
    @Test
    public void corruptRecoveryFileIsAbandonedAfterItsAttempts() throws Exception {
        Processor p = processor("maxRecoveryAttempts=\"1\"", handler("One", "TestHandler1", 1));
        FileUtils.writeStringToFile(new File(p.getRecoveryPath(), "bad.RECOVER"), "not a job", StandardCharsets.UTF_8);
        p.recoverFailedJobs();
        p.recoverFailedJobs();
        p.destroy();
        assertEquals(0, names(p.getRecoveryPath()).length);
        assertEquals("bad.RECOVER", names(p.getAbandonPath())[0]);
    }

    /** Deletes the files it is handed and remembers their names. */
    public static class DeletingPurger implements IAbandonedJobPurger {
        static final List<String> purged = new ArrayList<String>();

        public void handleAbandonError(Throwable ex) {
            throw new AssertionError(ex);
        }

        public void handleAbandonWarning(Throwable ex) {
        }

        public void logInfo(String message) {
        }

        public void logError(String message) {
            throw new AssertionError(message);
        }

        public void logWarn(String message) {
        }

        public void logDebug(String message) {
        }

        public boolean purge(File file) {
            purged.add(file.getName());
            return file.delete();
        }
    }

    /**
     * The old file is dated three days back (259,200,000 ms) against a lifespan of one day, so
     * only it is purged. Because purgeRunOnStart is set, the purge runs during init.
     */
    @Test
    public void abandonedJobCleanerPurgesExpiredFiles() throws Exception {
        File abandon = folder.newFolder("abandon");
        File old = new File(abandon, "old.RECOVER");
        File fresh = new File(abandon, "fresh.RECOVER");
        new FileOutputStream(old).close();
        new FileOutputStream(fresh).close();
        old.setLastModified(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
        Processor p = processor("purgeAbandonedJobs=\"true\" purgerClass=\"" + DeletingPurger.class.getName()
                + "\" purgeRunOnStart=\"true\" purgeStartAtDate=\"00:00:00\" purgeJobLifespanDays=\"1\"", handler("One", "TestHandler1", 1));
        p.destroy();
        assertEquals("[old.RECOVER]", DeletingPurger.purged.toString());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    /**
     * Adds 300 jobs and waits up to 30 seconds, polling every 50 ms. destroy(0L) runs in finally
     * so that worker threads end even if the wait times out.
     */
    @Test
    public void multiProcessorCompletesEveryJob() throws Exception {
        FileUtils.deleteDirectory(new File(System.getProperty("java.io.tmpdir"), "fenmeto-multi"));
        MultiProcessor multi = new MultiProcessorFactory().create(getClass().getClassLoader()
                .getResourceAsStream("com/fenmeto/processor/test/test-multi-config.xml"));
        SampleCallback callback = new SampleCallback();
        multi.setPrimaryCallbackHandler(callback);
        try {
            for (int i = 0; i < 300; i++) {
                multi.addJobPrimary(new SampleProcessorJob());
            }
            long end = System.currentTimeMillis() + 30000;
            while (callback.getJobsCompleted() < 300 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        } finally {
            multi.destroy(0L);
        }
        assertEquals(300, callback.getJobsCompleted());
        assertEquals(300, multi.getJobsAssigned());
    }

    /** Counts its lifecycle calls. */
    public static class CountingIdleHandler extends EventHandler {
        private static final long serialVersionUID = 1L;
        static volatile int inits, events, destroys;

        public EventProcessResult handleEvent(Event event) {
            events++;
            return EventProcessResult.CONTINUE;
        }

        public void init() {
            inits++;
        }

        public void destroy() {
            destroys++;
        }
    }

    /**
     * Builds a managed processor with an idle handler and two workers. After one job finishes, the
     * test waits for the idle handler to run, then checks the 300000 reap and time-allocation
     * values, which the XML does not set, and a thread named "managed-test reaper".
     */
    @Test
    public void managedMultiProcessorRunsIdleHandlerAndReaper() throws Exception {
        String base = folder.getRoot().getAbsolutePath();
        String xml = "<multi-processor idleHandlerClass=\"" + CountingIdleHandler.class.getName() + "\">"
                + "<event-processor><processor name=\"M\" type=\"com.fenmeto.processor.test.SampleProcessor\" primary=\"true\""
                + " recoveryPath=\"" + base + "/recover\" processPath=\"" + base + "/process\">"
                + handler("One", "TestHandler1", 1) + "</processor></event-processor>"
                + "<thread-manager type=\"com.fenmeto.thread.ThreadManager\" workerClass=\"com.fenmeto.processor.MultiProcessorWorker\""
                + " minWorkers=\"2\" maxWorkers=\"2\" maxJobsPerWorker=\"100\"/></multi-processor>";
        ManagedMultiProcessor.start("managed-test", new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        ManagedMultiProcessor m = ManagedMultiProcessor.getInstance("managed-test");
        // A short idle delay lets the idle handler run within the test's wait.
        m.setIdleDelay(50);
        try {
            m.addJobPrimary(new SampleProcessorJob());
            m.waitForJobCompletion(10000);
            long end = System.currentTimeMillis() + 15000;
            while (CountingIdleHandler.events == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(CountingIdleHandler.events > 0);
            assertEquals(1, CountingIdleHandler.inits);
            assertEquals(300000, m.getReapDelay());
            assertEquals(300000, m.getWorkerJobTimeAllocation());
            boolean reaper = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                reaper |= t.getName().equals("managed-test reaper");
            }
            assertTrue("reaper thread running", reaper);
        } finally {
            m.stop(0L);
        }
        // Checked after stop, which is where the idle handler's destroy is expected to run exactly
        // once.
        assertEquals(1, CountingIdleHandler.destroys);
    }

    @Test
    public void processorFactoryBuildsProcessorConfig() throws Exception {
        // ProcessorFactory must keep the attribute value 7 and the log path exactly as the config
        // string built it.
        EventProcessor p = new ProcessorFactory().create(config("maxRecoveryAttempts=\"7\"", handler("One", "TestHandler1", 1))).getPrimaryProcessor();
        assertEquals(7, ((Processor) p).getMaxRecoveryAttempts());
        assertEquals(folder.getRoot().getAbsolutePath() + "/log", ((Processor) p).getLogPath());
        // with a path translator, a blank path keeps the processor's default
        String xml = "<event-processor><processor name=\"T\" type=\"com.fenmeto.processor.test.SampleProcessor\" primary=\"true\""
                + " pathTranslatorClass=\"com.fenmeto.processor.test.SamplePathTranslator\" processPath=\"work\" logPath=\" \">"
                + handler("One", "TestHandler1", 1) + "</processor></event-processor>";
        Processor translated = (Processor) new ProcessorFactory().create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getPrimaryProcessor();
        // The translator resolves the relative "work" under d:/temp, while the blank log path
        // leaves the default "log".
        assertEquals(new File("d:/temp", "work").getAbsolutePath(), translated.getProcessPath());
        assertEquals("log", translated.getLogPath());
    }

    /** A job that stops being serialisable once it holds an object. */
    static class HoldingJob extends SampleProcessorJob {
        private static final long serialVersionUID = 1L;
        /**
         * Set to a plain Object, this field makes the job fail serialisation on its next save.
         */
        Object held;
    }

    /**
     * A first save writes <id>.RECOVER; a second save that fails with SaveException must leave
     * that earlier file on disk.
     */
    @Test
    public void failedOverwriteKeepsTheSavedCopy() throws Exception {
        HoldingJob job = new HoldingJob();
        RecoverableFileLocation location = new RecoverableFileLocation(folder.getRoot().getAbsolutePath());
        job.save(location, true);
        File saved = new File(folder.getRoot(), job.getId() + ".RECOVER");
        assertTrue(saved.exists());
        job.held = new Object();
        try {
            job.save(location, true);
            fail("an unserialisable job cannot be saved");
        } catch (SaveException expected) {
        }
        assertTrue(saved.exists());
    }

    /**
     * The same handler object is renamed between registrations, yet the original keeps [One] while
     * the clone shows [One, Two]. So the clone has its own list, and each entry keeps the name it
     * had when it was registered.
     */
    @Test
    public void aClonesHandlerListsAreItsOwn() throws Exception {
        SampleProcessorJob job = new SampleProcessorJob();
        CountingIdleHandler handler = new CountingIdleHandler();
        handler.setName("One");
        job.registerActiveHandler(handler);
        ProcessorJob copy = (ProcessorJob) job.clone();
        handler.setName("Two");
        copy.registerActiveHandler(handler);
        assertEquals("[One]", job.getRegisteredEventHandlers().toString());
        assertEquals("[One, Two]", copy.getRegisteredEventHandlers().toString());
    }

    /**
     * A MultiProcessorJob whose job object is a String goes to the worker. Handler One must not
     * run, and no exception may escape processJob, or the test fails.
     */
    @Test
    public void workerPassesOverAJobThatHoldsNoProcessorJob() throws Exception {
        Processor p = processor("", handler("One", "TestHandler1", 1));
        MultiProcessorJob wrong = new MultiProcessorJob();
        wrong.setJobObject("not a job");
        wrong.setProcessor(p);
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            new MultiProcessorWorker("w").processJob(wrong);
        } finally {
            System.setOut(out);
            p.destroy();
        }
        assertFalse(captured.toString(), captured.toString().contains("One ran"));
    }
}
