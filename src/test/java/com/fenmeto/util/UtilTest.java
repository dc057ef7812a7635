/*
 * Exercises the utility helpers with small worked inputs. It covers date differences, array
 * growth, path separators, present value, day counts, non-ASCII file names, concurrent directory
 * creation, a map that keeps every value under a key, cached lists, a zip round trip and a few
 * one-line helpers. captureOut swaps System.out for a buffer so that methods which print can be
 * checked, and the temporary folder rule gives each test its own files.
 */
package com.fenmeto.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CyclicBarrier;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The original stream is restored in finally, so a throwing action cannot leave System.out
     * redirected; the autoflushing PrintStream puts output in the buffer before it is read.
     */
    private static String captureOut(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    public void dateDiffAndItsReportedExpectation() {
        Calendar from = new GregorianCalendar(2005, Calendar.JANUARY, 10);
        // From the 10th to the 9th a year later: eleven whole months reach the 10th of the final
        // month, and 30 more days reach the end date.
        DateDiff diff = DateDiff.diff(from, new GregorianCalendar(2006, Calendar.JANUARY, 9));
        assertEquals(0, diff.getYears());
        assertEquals(11, diff.getMonths());
        assertEquals(30, diff.getDays());
        // the borrowed February is shorter than the 31st: one month and one day, all forward
        DateDiff endOfMonth = DateDiff.diff(new GregorianCalendar(2005, Calendar.JANUARY, 31), new GregorianCalendar(2005, Calendar.MARCH, 1));
        assertEquals(1, endOfMonth.getMonths());
        assertEquals(1, endOfMonth.getDays());
        // The true difference is one year and one day, so the expected 1,0,2 must be printed as a
        // failure ending with those values.
        String line = captureOut(() -> DateDiff.test(from, new GregorianCalendar(2006, Calendar.JANUARY, 11), 1, 0, 2));
        assertTrue(line, line.trim().endsWith("failed should be 1,0,2."));
    }

    @Test
    public void utilityMainsComputations() throws Exception {
        String[] grown = (String[]) ArrayUtility.add(new String[] { "A", "B", "C" }, "D");
        assertArrayEquals(new String[] { "A", "B", "C", "D" }, grown);
        // addMust accepts a null array and returns a new one holding just the added element.
        assertArrayEquals(new String[] { "F" }, (String[]) ArrayUtility.addMust(null, "F"));
        // Every backslash becomes a forward slash, and the wildcard is left as it is.
        assertEquals("c:/te/m/p/jac*.txt", FileUtility.separatorsToSystem("c:\\te/m/p\\jac*.txt"));
        // The result is compared to within a cent.
        assertEquals(507965.88, ExcelFunctions.calcPV(0.005833333333333334d, 60, 10000), 0.01);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        // The two years between these dates include a leap day, so they span 731 days, and
        // swapping the arguments flips the sign.
        assertEquals(731, DateUtility.dayDiff(format.parse("10/07/1999"), format.parse("10/07/2001")));
        assertEquals(-731, DateUtility.dayDiff(format.parse("10/07/2001"), format.parse("10/07/1999")));
        File plain = folder.newFile("plain.txt");
        File accented = folder.newFile("caf\u00e9.txt");
        // Only the accented name is printed, as one absolute path; the ASCII name is skipped.
        String printed = captureOut(() -> PrintNonAsciiFilenames.printNonAsciiFiles(folder.getRoot()));
        assertEquals(accented.getAbsolutePath(), printed.trim());
        assertTrue(PrintNonAsciiFilenames.isPureAscii(plain.getName()));
    }

    @Test
    public void concurrentMakePathForTheSameFolderSucceedsInEveryThread() throws Exception {
        // Fifty rounds, each on a fresh path eight folders deep, raise the odds that threads
        // collide while creating the same parents.
        for (int round = 0; round < 50; round++) {
            File target = new File(folder.getRoot(), "r" + round + "/a/b/c/d/e/f/g/h");
            // The barrier releases all eight threads together, so their makePath calls overlap.
            CyclicBarrier barrier = new CyclicBarrier(8);
            List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();
            List<Thread> threads = new ArrayList<Thread>();
            for (int i = 0; i < 8; i++) {
                Thread thread = new Thread(() -> {
                    try {
                        barrier.await();
                        FileUtility.makePath(new File(target, "file.txt"));
                    } catch (Throwable t) {
                        errors.add(t);
                    }
                });
                thread.start();
                threads.add(thread);
            }
            for (Thread thread : threads) {
                thread.join();
            }
            // Errors are collected and checked on the test thread, because an exception thrown
            // inside a worker thread would not fail the test.
            assertTrue(errors.toString(), errors.isEmpty());
            assertTrue(target.isDirectory());
        }
    }

    @Test
    public void chainedMapFindsValuesBesideNulls() {
        ChainedMap map = new ChainedMap();
        // Both values put under a, the null and "one", are kept, so get returns a list of two and
        // containsValue finds either.
        map.put("a", null);
        map.put("a", "one");
        map.put("b", "two");
        assertTrue(map.containsValue("one"));
        assertTrue(map.containsValue(null));
        assertFalse(map.containsValue("three"));
        assertEquals(2, ((List<?>) map.get("a")).size());
    }

    @Test
    public void cachesLoadTheirResources() {
        List<String> countries = CountryCache.getCountryList();
        assertTrue(countries.contains("France"));
        // The list keeps alphabetical order, at least for these two entries.
        assertTrue(countries.indexOf("Austria") < countries.indexOf("Zambia"));
        StandardTimeZoneCache.Zone zone = StandardTimeZoneCache.getTimeZone("Europe/Paris");
        assertNotNull(zone);
        assertEquals("Europe/Paris", zone.getId());
        assertTrue(StandardTimeZoneCache.getZones().size() > 100);
        assertFalse(LocaleCache.getLocales().isEmpty());
        assertFalse(TimeZoneCache.getZones().isEmpty());
    }

    @Test
    public void zipRoundTrip() throws IOException {
        File source = folder.newFolder("source");
        FileUtils.writeStringToFile(new File(source, "sub/a.txt"), "zipped", StandardCharsets.UTF_8);
        File zip = new File(folder.getRoot(), "out.zip");
        // Zipping the folder and unzipping it elsewhere must keep both the nested file's relative
        // path and its content.
        ZipUtility.zipFolder(source, zip);
        File target = folder.newFolder("target");
        ZipUtility.unzipFolder(zip, target);
        assertEquals("zipped", FileUtils.readFileToString(new File(target, "sub/a.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void smallUtilities() throws Exception {
        assertTrue(NumberUtility.isNumeric("-125"));
        assertFalse(NumberUtility.isNumeric("12a"));
        // The average of 1 and 3 is 2.
        assertEquals(2.0, NumberUtility.average(new Number[] { 1, 3 }).doubleValue(), 0);
        assertTrue(BooleanUtility.parseBooleanSafe("true"));
        // A null string gives false instead of throwing.
        assertFalse(BooleanUtility.parseBooleanSafe((String) null));
        BoundStack<String> stack = new BoundStack<String>(2);
        stack.push("1");
        stack.push("2");
        stack.push("3");
        // With a bound of 2, pushing a third element drops the oldest, which leaves 2 and 3.
        assertEquals("[2, 3]", stack.toString());
        Exception wrapped = new Exception(new IllegalStateException("root"));
        // isCausedBy finds the cause one level down the chain.
        assertTrue(ErrorUtility.isCausedBy(wrapped, IllegalStateException.class));
        // The same exception hashes to the same value on each call.
        assertEquals(ErrorUtility.getExceptionHash(wrapped), ErrorUtility.getExceptionHash(wrapped));
    }
}
