/*
 * Checks the stream classes of com.fenmeto.io by the bytes they produce and by their side effects.
 * Most inputs are short ASCII strings from in, so the expected output can be read off directly.
 * Each test covers one group: file move and copy, ranged piping, byte limits, line and full reads,
 * forking, throttling, splicing and counting, and wrappers that swallow close or expose their
 * buffer.
 */
package com.fenmeto.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.mail.util.SharedFileInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static InputStream in(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void safeWriterMovesAndCopies() throws Exception {
        File source = folder.newFile("test.eml");
        FileUtils.writeStringToFile(source, "mail", StandardCharsets.UTF_8);
        // create must run before getInstance returns the shared writer.
        SafeWriter.create();
        File copy = new File(folder.getRoot(), "copy.eml");
        // The copy is made first, because the move removes the source.
        SafeWriter.getInstance().copy(source, copy);
        File moved = new File(folder.newFolder("temp"), "test.eml");
        SafeWriter.getInstance().move(source, moved);
        assertFalse(source.exists());
        assertEquals("mail", FileUtils.readFileToString(moved, StandardCharsets.UTF_8));
        assertEquals("mail", FileUtils.readFileToString(copy, StandardCharsets.UTF_8));
    }

    @Test
    public void pipeKeepsToItsRange() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The range counts from 1 and includes both ends, so bytes 3 to 6 are '2' to '5': four
        // bytes, as the returned count says.
        assertEquals(4, StreamPipe.pipe(in("0123456789abcdefghij"), out, 3, 6));
        assertEquals("2345", out.toString("US-ASCII"));
        out.reset();
        // Without a range, all 20 bytes are piped and counted.
        assertEquals(20, StreamPipe.pipe(in("0123456789abcdefghij"), out));
        out.reset();
        StreamPipe.pipeMax(in("0123456789"), out, 4, 4);
        // Only the first four bytes are written.
        assertEquals("0123", out.toString("US-ASCII"));
    }

    @Test
    public void maxBytesCountsEachByteOnce() throws Exception {
        // With a limit of 10 over 6 bytes, reads return 4, then 2, then end of stream, because the
        // limit is never reached.
        MaxBytesInputStream limited = new MaxBytesInputStream(in("123456"), 10);
        byte[] buffer = new byte[4];
        assertEquals(4, limited.read(buffer));
        assertEquals(2, limited.read(buffer));
        assertEquals(-1, limited.read(buffer));
        try {
            // Twelve bytes against a limit of 10 must fail with an IOException rather than be cut
            // short without notice.
            IOUtils.toByteArray(new MaxBytesInputStream(in("0123456789ab"), 10));
            throw new AssertionError("limit not enforced");
        } catch (IOException expected) {
        }
        File file = folder.newFile("shared.txt");
        FileUtils.writeStringToFile(file, "123456", StandardCharsets.UTF_8);
        SharedFileInputStream shared = new SharedFileInputStream(file);
        try {
            MaxBytesSharedInputStream sharedLimited = new MaxBytesSharedInputStream(shared, 10);
            assertEquals(6, sharedLimited.read(new byte[8]));
            assertEquals(-1, sharedLimited.read(new byte[8]));
        } finally {
            // The SharedFileInputStream holds the file open, so it is closed even if an assert
            // fails.
            shared.close();
        }
    }

    /**
     * The timeout fails the test if readFully keeps retrying once the limited stream starts
     * throwing after 20 of its 100 bytes.
     */
    @Test(timeout = 10000)
    public void readFullyEndsAtAFailingRead() {
        com.fenmeto.io.IOUtils.readFully(new MaxBytesInputStream(new ByteArrayInputStream(new byte[100]), 20), 8);
    }

    @Test
    public void aLineIsReadBackAsItsOwnBytes() throws Exception {
        // 0xE9 is outside ASCII. The line comes back byte for byte without its newline, and the
        // 'b' after it is left unread.
        byte[] line = com.fenmeto.io.IOUtils.readLineAsBytes(new ByteArrayInputStream(new byte[] { 'a', (byte) 0xE9, '\n', 'b' }));
        assertArrayEquals(new byte[] { 'a', (byte) 0xE9 }, line);
    }

    @Test
    public void forkCopiesWhatIsReadAndNoEndMarker() throws Exception {
        ByteArrayOutputStream fork = new ByteArrayOutputStream();
        ForkedInputStream forked = new ForkedInputStream(in("ab"), fork);
        // The stream is read to its end, and the -1 that marks the end must not reach the fork's
        // copy.
        while (forked.read() != -1) {
        }
        assertArrayEquals("ab".getBytes(StandardCharsets.US_ASCII), fork.toByteArray());
    }

    @Test
    public void throttlingSlowsAndLargeWritesDoNotOverflow() throws Exception {
        long start = System.currentTimeMillis();
        new ThrottledOutputStream(new ByteArrayOutputStream(), ThrottledOutputStream.BIT_RATE_64K).write(new byte[1000]);
        // 1000 bytes are 8000 bits, and at BIT_RATE_64K sending them must take at least 100 ms.
        assertTrue(System.currentTimeMillis() - start >= 100);
        // 268436 bytes are 2^31 + 4352 milliseconds times bits: past int, a pause of 1 ms
        new ThrottledOutputStream(new ByteArrayOutputStream(), 2000000000L).write(new byte[268436]);
        // The read side, at the same size and rate, must return all 268436 bytes in one read.
        assertEquals(268436, new ThrottledInputStream(new ByteArrayInputStream(new byte[268436]), 2000000000L).read(new byte[268436]));
    }

    @Test
    public void spliceCountAndDeleteAfter() throws Exception {
        // The output starts at offset 3 of the input and runs to its end, "3456789".
        assertEquals("3456789", IOUtils.toString(new SplicedInputStream(in("0123456789"), 3, 4), StandardCharsets.US_ASCII));
        ByteCounterInputStream counter = new ByteCounterInputStream(in("12345"));
        for (int i = 0; i < 3; i++) {
            counter.read();
        }
        // After three single-byte reads, a four-byte buffer gets only the last two bytes.
        // getByteCount counts single and bulk reads alike, giving 5, and the read at end of stream
        // adds nothing.
        assertEquals(2, counter.read(new byte[4]));
        assertEquals(-1, counter.read());
        assertEquals(5, counter.getByteCount());
        File file = folder.newFile("gone.txt");
        FileDeleteAfterInputStream deleting = new FileDeleteAfterInputStream(file.getAbsolutePath());
        // Closing deletes the file even though nothing was read from it.
        deleting.close();
        assertFalse(file.exists());
    }

    @Test
    public void nonClosingAndSeeThroughStreams() throws Exception {
        final boolean[] closed = new boolean[1];
        OutputStream target = new ByteArrayOutputStream() {
            public void close() {
                closed[0] = true;
            }
        };
        new NonClosingOutputStream(target).close();
        new NonClosingInputStream(new ByteArrayInputStream(new byte[0]) {
            public void close() {
                closed[0] = true;
            }
        }).close();
        // closed is still false only if neither wrapper passed close on to the stream it wraps.
        assertFalse(closed[0]);
        SeeThroughByteArrayOutputStream out = new SeeThroughByteArrayOutputStream();
        out.write(new byte[] { 1, 2, 3 });
        // The input view starts at position 0 with the three written bytes available, and one read
        // moves the position to 1.
        SeeThroughByteArrayInputStream back = out.toInputStream();
        assertEquals(3, back.getActiveCount());
        assertEquals(1, back.read());
        assertEquals(1, back.getPos());
    }
}
