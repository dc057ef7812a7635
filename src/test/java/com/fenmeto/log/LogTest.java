/*
 * Checks the logging classes by what they write: the file and console writers built from a small
 * XML config, a file writer whose file cannot be opened, and three log4j appenders set up together
 * from properties. The file tests poll for up to five seconds for the expected lines or thread
 * state rather than reading once. The log4j test replaces the global configuration and restores
 * the project's log4j.properties in finally, so later tests see the usual setup.
 */
package com.fenmeto.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenmeto.xml.XmlUtility;

public class LogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static LogWriter fromXml(String xml) throws Exception {
        // The XML is parsed into a DOM, and LogWriterConfiguration builds the writer from its
        // log-writer element, where type names the class and level the threshold.
        return LogWriterConfiguration.create(XmlUtility.toDOMDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void fileWriterFromXmlWritesEveryEntryInOrder() throws Exception {
        File file = new File(folder.getRoot(), "entries.log");
        LogWriter writer = fromXml("<config><log-writer type=\"com.fenmeto.log.FileLogWriter\" level=\"DEBUG\" file=\""
                + file.getAbsolutePath() + "\"/></config>");
        for (int i = 1; i <= 5; i++) {
            writer.writeInfo("entry " + i);
        }
        // destroy runs before the file is read. The file is then polled for up to five seconds
        // until it holds exactly five lines.
        writer.destroy();
        long end = System.currentTimeMillis() + 5000;
        List<String> lines = null;
        while (System.currentTimeMillis() < end) {
            lines = file.exists() ? FileUtils.readLines(file, StandardCharsets.UTF_8) : null;
            if (lines != null && lines.size() == 5) {
                break;
            }
            Thread.sleep(20);
        }
        // Comparing the list as text checks both the number of entries and their order.
        assertEquals("[entry 1, entry 2, entry 3, entry 4, entry 5]", String.valueOf(lines));
    }

    @Test
    public void fileWriterWhoseFileCannotBeOpenedStopsWhenDestroyed() throws Exception {
        FileLogWriter writer = new FileLogWriter();
        // The parent folder does not exist, so the log file cannot be opened.
        writer.setLogFile(new File(folder.getRoot(), "missing/entries.log"));
        writer.init();
        writer.writeInfo("lost");
        writer.destroy();
        long end = System.currentTimeMillis() + 5000;
        // The writer thread must end within five seconds of destroy, even though its file never
        // opened.
        while (writerThreadAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(writerThreadAlive());
    }

    private static boolean writerThreadAlive() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matching on the nested class name finds a writer thread from any FileLogWriter, so
            // one left running by another test would also count here.
            if (thread.getClass().getName().endsWith("$LogEntryWriter") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void systemOutWriterKeepsToItsLevel() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            // With level WARN, info is dropped while warnings and errors are printed, each line
            // starting with its level and a tab.
            LogWriter writer = fromXml("<config><log-writer type=\"com.fenmeto.log.SystemOutLogWriter\" level=\"WARN\"/></config>");
            writer.writeInfo("hidden");
            writer.writeWarning("shown");
            writer.writeError("also shown");
        } finally {
            System.setOut(out);
        }
        String text = captured.toString();
        assertTrue(text, text.startsWith("WARN\t") && text.contains("shown") && text.contains("ERROR\t"));
        assertTrue(text, !text.contains("hidden"));
    }

    @Test
    public void appendersWriteAndRollThroughALog4jConfiguration() throws Exception {
        String base = folder.getRoot().getAbsolutePath();
        Properties config = new Properties();
        // The root logger is off, so only the named loggers below write anywhere.
        config.setProperty("log4j.rootLogger", "OFF");
        config.setProperty("log4j.logger.query.test", "DEBUG, recorder");
        config.setProperty("log4j.appender.recorder", "com.fenmeto.log.hibernate.HibernateQueryRecorder");
        // With trigger 3 and top 2, three identical queries make the recorder log a report whose
        // heading gives top [2] and call count [3].
        config.setProperty("log4j.appender.recorder.trigger", "3");
        config.setProperty("log4j.appender.recorder.top", "2");
        // The recorder's own class logger is routed to the dated appender, so its report lands in
        // dated.log.
        config.setProperty("log4j.logger.com.fenmeto.log.hibernate.HibernateQueryRecorder", "INFO, dated");
        config.setProperty("log4j.appender.dated", "com.fenmeto.log.Log4jDatedRollingLogFileAppender");
        config.setProperty("log4j.appender.dated.File", base + "/dated/dated.log");
        // The 1KB limit lets the thirty filler lines below make the file roll over.
        config.setProperty("log4j.appender.dated.MaxFileSize", "1KB");
        config.setProperty("log4j.appender.dated.layout", "org.apache.log4j.PatternLayout");
        config.setProperty("log4j.appender.dated.layout.ConversionPattern", "%m%n");
        config.setProperty("log4j.logger.smart.test", "INFO, smart");
        config.setProperty("log4j.appender.smart", "com.fenmeto.log.SmartRollingFileAppender");
        // new/dir does not exist yet, so the smart appender has to create it before writing.
        config.setProperty("log4j.appender.smart.File", base + "/new/dir/smart.log");
        config.setProperty("log4j.appender.smart.MaxFileSize", "1KB");
        config.setProperty("log4j.appender.smart.MaxBackupIndex", "2");
        config.setProperty("log4j.appender.smart.layout", "org.apache.log4j.PatternLayout");
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(config);
        try {
            for (int i = 0; i < 3; i++) {
                Logger.getLogger("query.test").debug("select * from jobs where id = ?");
            }
            String dated = FileUtils.readFileToString(new File(base, "dated/dated.log"), StandardCharsets.UTF_8);
            assertTrue(dated, dated.contains("Printing top [2] query calls executed: (Call count is [3])"));
            assertTrue(dated, dated.contains("select * from jobs where id = ?"));
            for (int i = 0; i < 30; i++) {
                // The logger name is built from this package and matches the recorder's class
                // logger, so these lines also go to dated.log.
                Logger.getLogger(LogTest.class.getPackage().getName() + ".hibernate.HibernateQueryRecorder").info("filling line " + i + " of the dated log file");
                Logger.getLogger("smart.test").info("filling line " + i + " of the smart rolling log file");
            }
            String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
            // The rolled dated file is named with today's date as yyyyMMdd followed by index 1.
            assertTrue(new File(base, "dated/dated.log." + today + ".1").exists());
            // The smart appender's first backup takes the suffix .1 in the folder it created.
            assertTrue(new File(base, "new/dir/smart.log.1").exists());
        } finally {
            LogManager.resetConfiguration();
            PropertyConfigurator.configure(LogTest.class.getResource("/log4j.properties"));
        }
    }
}
