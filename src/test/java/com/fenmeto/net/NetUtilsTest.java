/*
 * Pins NetUtils edge cases: private IPv4 ranges, conversions between numbers and byte arrays, and
 * subnet masking. Also covers the local IP list from NICCache and URLParser's query parsing.
 */
package com.fenmeto.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetUtilsTest {

    @Test
    public void privateAddressesIncludeShortOnesIn172() {
        assertTrue(NetUtils.isPrivateIPv4("172.16.0.1", false));
        assertTrue(NetUtils.isPrivateIPv4("172.31.255.255", false));
        assertFalse(NetUtils.isPrivateIPv4("172.32.0.1", false));
        assertTrue(NetUtils.isPrivateIPv4("10.1.2.3", false));
        // The second argument decides whether loopback counts as private; an empty string is
        // expected to give false rather than an exception.
        assertTrue(NetUtils.isPrivateIPv4("127.0.0.1", true));
        assertFalse(NetUtils.isPrivateIPv4("127.0.0.1", false));
        assertFalse(NetUtils.isPrivateIPv4("", true));
    }

    @Test
    public void longsRoundTripThroughAFixedArray() {
        // Negative values and the maximum value check that all eight bytes and the sign survive
        // the round trip; 258 is 0x0102, which spans two non-zero bytes.
        assertEquals(1L, NetUtils.byteToLong(NetUtils.longToByte(1L, new byte[8])));
        assertEquals(-2L, NetUtils.byteToLong(NetUtils.longToByte(-2L, new byte[8])));
        assertEquals(Long.MAX_VALUE, NetUtils.byteToLong(NetUtils.longToByte(Long.MAX_VALUE, new byte[8])));
        assertEquals(258, NetUtils.byteToInt(NetUtils.intToByte(258)));
    }

    @Test
    public void subnetMaskAndBadOctets() throws Exception {
        // Masking with a last octet of 0 is expected to clear only the last octet of the address.
        assertEquals("192.168.1.0", NetUtils.applySubnetMask("192.168.1.77", "255.255.255.0"));
        try {
            // An octet above 255 is expected to raise IPAddressException rather than be masked.
            NetUtils.applySubnetMask("300.1.1.1", "255.0.0.0");
            throw new AssertionError("octet 300 accepted");
        } catch (IPAddressException expected) {
        }
    }

    @Test
    public void localIPsAndUrlParameters() throws Exception {
        assertTrue(NICCache.getInstance().getLocalIPs().contains("127.0.0.1"));
        // A repeated key keeps all of its values in order while getParameter gives the first; a
        // key with no equals sign is expected to give null.
        URLParser parser = new URLParser("http://localhost/path?a=1&b=2&a=3&empty");
        assertEquals("1", parser.getParameter("a"));
        assertArrayEquals(new String[] { "1", "3" }, parser.getParameterValues("a"));
        assertNull(parser.getParameter("empty"));
        // Only the first equals sign splits key from value, so trailing padding and an embedded
        // k=v stay intact.
        parser = new URLParser("http://localhost/path?token=YWJj==&c=k=v");
        assertEquals("YWJj==", parser.getParameter("token"));
        assertEquals("k=v", parser.getParameter("c"));
    }
}
