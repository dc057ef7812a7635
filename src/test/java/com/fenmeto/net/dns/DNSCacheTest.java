/*
 * Runs dnsmasq on a free loopback port serving a single TXT record, and looks the record up
 * through DNSCache. It then shuts dnsmasq down and looks the record up again, so only a cached
 * answer can succeed.
 */
package com.fenmeto.net.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmeto.net.server.SocketServerTest;

import javax.naming.directory.Attributes;

import org.junit.Test;

/**
 * Runs dnsmasq on a loopback port as the DNS server (.ci/run installs dnsmasq-base).
 */
public class DNSCacheTest {

    @Test
    public void txtLookupIsServedFromTheCacheTheSecondTime() throws Exception {
        int port = SocketServerTest.freePort();
        // No config, resolv or hosts file is read, so the only record served is the TXT record
        // given here; the empty pid-file option keeps dnsmasq from writing a pid file.
        Process dnsmasq = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--no-resolv",
                "--no-hosts", "--listen-address=127.0.0.1", "--bind-interfaces", "--port=" + port, "--pid-file=",
                "--txt-record=cached.test,fenmeto-record").inheritIO().start();
        String server = "127.0.0.1:" + port;
        Attributes first;
        try {
            // Gives dnsmasq time to bind its port before the first query.
            Thread.sleep(500);
            first = DNSCache.getInstance().lookup(server, "cached.test", "TXT");
        } finally {
            // waitFor makes sure the process has exited before the second lookup runs.
            dnsmasq.destroy();
            dnsmasq.waitFor();
        }
        assertEquals("fenmeto-record", first.get("TXT").get());
        // dnsmasq is gone, so only the cache can answer
        Attributes second = DNSCache.getInstance().lookup(server, "cached.test", "TXT");
        // Identity rather than equality: the cache must hand back the very same Attributes object.
        assertTrue(first == second);
    }
}
