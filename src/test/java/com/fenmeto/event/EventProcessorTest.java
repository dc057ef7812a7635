/*
 * Exercises the event framework both from an XML configuration and with handlers built by hand.
 * The config tests build a manager from sample-config.xml through EventProcessorFactory, capture
 * System.out to check the order handlers print in, and read counts back from the processors. The
 * hand-built tests register Step handlers on a SampleProcessor out of priority order. Each Step
 * logs its name when it runs, so the log shows which handlers ran after a goto, a stop or a killed
 * handler.
 */
package com.fenmeto.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmeto.event.test.SampleEvent;
import com.fenmeto.event.test.SampleProcessor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventProcessorTest {

    private static InputStream sampleConfig() {
        return EventProcessorTest.class.getClassLoader().getResourceAsStream("com/fenmeto/event/test/sample-config.xml");
    }

    @Test
    public void gatewayForwardsToPrioritisedHandlersWithMaintenance() throws Exception {
        // init runs before any event is sent, and the matching destroy sits in the finally block
        // so it also runs when processing throws.
        EventProcessorManager manager = new EventProcessorFactory().create(sampleConfig());
        manager.init();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Output is redirected so the sample handlers' printed lines can be checked for order. The
        // original stream is restored in finally, before any assertion runs.
        System.setOut(new PrintStream(captured, true));
        try {
            SampleEvent event = new SampleEvent("e");
            manager.getProcessor("MasterProcessor").processEvent(event);
            manager.getPrimaryProcessor().processEvent(new SampleEvent("e"));
            manager.getPrimaryProcessor().processEvent(new SampleEvent("e"));
            manager.getPrimaryProcessor().processEvent(new SampleEvent("e"));
        } finally {
            System.setOut(out);
            manager.destroy();
        }
        String text = captured.toString();
        assertTrue(text, text.indexOf("Gateway handling event e") < text.indexOf("First handling event e"));
        assertTrue(text, text.indexOf("First handling event e") < text.indexOf("Second handling event e"));
        assertTrue(text, text.contains("Processing maintenance [3]"));
        // The count of 4 includes the event sent through MasterProcessor as well as the three sent
        // straight to the primary processor.
        assertEquals(4, manager.getPrimaryProcessor().getNumProcessed());
    }

    @Test
    public void managerTakesTheConfiguredNameAndOneFactoryCreatesTwice() throws Exception {
        EventProcessorFactory factory = new EventProcessorFactory();
        assertEquals("SampleManager", factory.create(sampleConfig()).getName());
        // The same factory is used a second time: another create call on a new stream yields a
        // manager with the same name and the same single handler.
        EventProcessorManager second = factory.create(sampleConfig());
        assertEquals("SampleManager", second.getName());
        assertEquals(1, second.getProcessor("MasterProcessor").getEventHandlers().size());
        assertEquals("SampleProcessor", second.getProcessor("MasterProcessor").getEventHandlers().get(0).getParameter("next"));
    }

    /** Records its name and answers with the result it was given, once. */
    static class Step extends EventHandler {
        private static final long serialVersionUID = 1L;
        final List<String> log;
        /**
         * result is not final because handleEvent replaces it with CONTINUE after the first call.
         */
        EventProcessResult result;

        Step(String name, int priority, List<String> log, EventProcessResult result) {
            setName(name);
            setPriority(priority);
            this.log = log;
            this.result = result;
        }

        public EventProcessResult handleEvent(Event event) {
            log.add(getName());
            EventProcessResult r = result;
            // Resetting to CONTINUE keeps a handler that is reached again from repeating its jump.
            result = EventProcessResult.CONTINUE;
            return r;
        }

        public void init() {
        }

        public void destroy() {
        }
    }

    /**
     * Handlers are added as c, a, b, d, and the processor sorts them by priority to a, b, c, d at
     * indices 0 to 3. Only a returns the result under test, and d always stops. Each handler named
     * in dead is killed before the event is sent.
     */
    private static List<String> run(EventProcessResult jump, String... dead) throws Exception {
        List<String> log = new ArrayList<String>();
        SampleProcessor processor = new SampleProcessor();
        processor.registerEventHandler(new Step("c", 3, log, EventProcessResult.CONTINUE));
        processor.registerEventHandler(new Step("a", 1, log, jump));
        processor.registerEventHandler(new Step("b", 2, log, EventProcessResult.CONTINUE));
        processor.registerEventHandler(new Step("d", 4, log, EventProcessResult.STOP));
        for (String name : dead) {
            // The index comes from getHandlerIndexByName, so it is the handler's place after
            // sorting.
            processor.getEventHandlers().get(processor.getHandlerIndexByName(name)).kill();
        }
        processor.processEvent(new SampleEvent("e"));
        return log;
    }

    @Test
    public void gotoRunsTheTargetHandler() throws Exception {
        // a, at index 0, jumps to index 2, so b is skipped and the log reads a, c, then d, which
        // stops. A target name that matches no handler gives a and d only, so neither b nor c
        // runs.
        assertEquals("[a, c, d]", run(EventProcessResult.gotoHandlerIndex(2)).toString());
        assertEquals("[a, c, d]", run(EventProcessResult.gotoHandlerName("c")).toString());
        assertEquals("[a, d]", run(EventProcessResult.gotoHandlerName("none")).toString());
    }

    /**
     * The timeout fails the test if passing over a dead handler never ends.
     */
    @Test(timeout = 5000)
    public void deadHandlersArePassedOver() throws Exception {
        // A jump to the killed c goes on to d, and a killed first handler leaves b, c, d to run in
        // order.
        assertEquals("[a, d]", run(EventProcessResult.gotoHandlerIndex(2), "c").toString());
        assertEquals("[b, c, d]", run(EventProcessResult.CONTINUE, "a").toString());
    }

    /** Counts its idle passes. */
    static class Idle extends AbstractIdleHandler {
        private static final long serialVersionUID = 1L;
        int passes;

        protected void processIdleTasks(Object event) {
            passes++;
        }
    }

    @Test
    public void idleHandlerRunsItsTasksOncePerIdleTime() throws Exception {
        // init is called directly because no manager is used in this test.
        Idle idle = new Idle();
        idle.init();
        SampleProcessor processor = new SampleProcessor();
        processor.registerEventHandler(idle);
        // The idle handler lets the event go on with CONTINUE. Two events sent back to back give
        // one pass of its tasks, not two.
        assertEquals(EventProcessResult.CONTINUE, processor.processEvent(new SampleEvent("e")));
        processor.processEvent(new SampleEvent("e"));
        assertEquals(1, idle.passes);
    }

    @Test
    public void registeredHandlersKnowTheirNeighbours() {
        List<String> log = new ArrayList<String>();
        SampleProcessor processor = new SampleProcessor();
        // A null result is harmless here because no event is processed; only the links made at
        // registration are checked.
        Step last = new Step("last", 30, log, null);
        Step first = new Step("first", 10, log, null);
        Step middle = new Step("middle", 20, log, null);
        processor.registerEventHandler(last);
        processor.registerEventHandler(first);
        processor.registerEventHandler(middle);
        // Registration orders handlers by priority whatever order they were added in and links
        // each one to its neighbours: first (10), then middle (20), then last (30), leaving last
        // at index 2 with previous index 1.
        assertEquals(middle, first.getNextHandler());
        assertEquals(last, middle.getNextHandler());
        assertEquals(2, last.getIndex());
        assertEquals(1, last.getPreviousHandlerIndex());
        assertEquals(0, middle.getPreviousHandlerIndex());
    }
}
