/*
 * Checks Received-header parsing through MimeUtils with the generic parser and an
 * InetAddressResolver, and checks the fields of the resolver's cache entries.
 */
package com.fenmeto.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class ReceivedHeaderTest {

    @Test
    public void receivedHeadersGiveIpHostsAndDate() throws Exception {
        // The first header is folded across two lines, with the date after a tab; the second
        // header is not in Received syntax.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream((
                "Received: from mail.sender.test (mail.sender.test [192.0.2.7]) by mx.receiver.test with ESMTP id 1;\r\n"
                + "\tMon, 1 Jun 2020 10:00:00 +0000\r\n"
                + "Received: not a received line\r\n"
                + "Subject: x\r\n\r\nbody\r\n").getBytes(StandardCharsets.US_ASCII)));
        // With the last argument true, the malformed header is expected to be skipped, leaving one
        // result; with false, the same message is expected to throw MimeParseException.
        IReceivedHeaderParserData[] data = MimeUtils.parseHeaders(message, new GenericReceivedHeaderParser(), new InetAddressResolver(), true);
        assertEquals(1, data.length);
        assertEquals("192.0.2.7", data[0].getSenderIPAddress());
        assertEquals("mail.sender.test", data[0].getSenderHostName());
        assertEquals("mx.receiver.test", data[0].getReceiverHostName());
        // Reading the date in UTC makes the hour check independent of the JVM's default zone; the
        // header's +0000 offset gives hour 10.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTime(data[0].getDateReceived());
        assertEquals(10, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(2020, date.get(Calendar.YEAR));
        try {
            MimeUtils.parseHeaders(message, new GenericReceivedHeaderParser(), new InetAddressResolver(), false);
            throw new AssertionError("bad header accepted");
        } catch (MimeParseException expected) {
        }
        try {
            // A from clause holding only a bracketed address has no host name before by, so the
            // parser must reject it rather than take by as the sender host.
            new GenericReceivedHeaderParser().parse("from [192.0.2.7] by mx.example.test; Mon, 1 Jun 2020 10:00:00 +0000", new InetAddressResolver());
            throw new AssertionError("'by' taken as the sender host");
        } catch (MimeParseException expected) {
        }
    }

    @Test
    public void resolverCachesForItsTtlInSeconds() throws Exception {
        InetAddressResolver resolver = new InetAddressResolver();
        InetAddress first = resolver.getByName("localhost");
        assertSame(first, resolver.getByName("localhost"));
        // The cache field is private, so reflection reads the entry for localhost to check its
        // fields.
        Field field = InetAddressResolver.class.getDeclaredField("inetAddressCache");
        field.setAccessible(true);
        CachedInetAddress cached = (CachedInetAddress) ((Map<?, ?>) field.get(resolver)).get("localhost");
        long nowSeconds = System.currentTimeMillis() / 1000L;
        // getCachedAt is compared with the current time in seconds and must be within five seconds
        // of it, so a value kept in milliseconds would fail.
        assertTrue(Math.abs(nowSeconds - cached.getCachedAt()) < 5);
        // The expected TTL is 86400 seconds, one day.
        assertEquals(86400, cached.getTtl());
    }
}
