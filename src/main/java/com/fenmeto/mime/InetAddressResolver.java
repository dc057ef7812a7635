package com.fenmeto.mime;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * A simple caching implementation of an InetAddressResolver
 */
public class InetAddressResolver implements IInetAddressResolver {

    private static final Logger _LOGGER = Logger.getLogger(InetAddressResolver.class);

    /**
     * Cache of looked up hosts
     */
    private HashMap<String, CachedInetAddress> inetAddressCache;

    /**
     * TTL.
     */
    private final long ttl = 86400;

    /**
     * Once the cap is passed, new hosts are not stored, so later calls look them up again.
     */
    private final int maxCache = 10000;

    /**
     * Create a new InetAddress Resolver.
     */
    public InetAddressResolver() {

        // Enable JVM resolver caching of successful and failed lookups
        try {
            // These are JVM-wide properties that affect every InetAddress lookup in the process,
            // not just this resolver. Failed lookups are also cached for 86400 seconds.
            Security.setProperty("networkaddress.cache.ttl", "86400");
            Security.setProperty("networkaddress.cache.negative.ttl", "86400");
        } catch (SecurityException ex) {
            _LOGGER.error("Exception setting networking properties", ex);
        }
    }

    @Override
    public InetAddress getByName(String host) throws UnknownHostException {

        if (host == null) {
            return null;
        }

        CachedInetAddress cached = null;
        InetAddress addr = null;

        if (inetAddressCache == null) {
            inetAddressCache = new HashMap<>();
        }

        // Find it in the cache
        cached = inetAddressCache.get(host);

        // cachedAt and the expiry check both use this value in seconds, the unit of ttl.
        long time = System.currentTimeMillis() / 1000L;

        if (cached != null) {

            // Is it expired?
            if (time - cached.getCachedAt() > cached.getTtl() && cached.getTtl() > 0) {
                inetAddressCache.remove(host);

                return this.getByName(host);
            }

            // Cached result
            return cached.getInetAddress();
        }

        // Only cache if we aren't over the limit
        if (inetAddressCache.size() <= maxCache) {
            cached = new CachedInetAddress();
            cached.setCachedAt(time);
            cached.setTtl(ttl);
            cached.setHostname(host);
        }

        // Try to look it up
        try {
            addr = InetAddress.getByName(host);

            // Grab a bunch of properties
            addr.getHostName();
            // Called for their side effect, so the address fields are filled in before the object
            // is cached.
            addr.getAddress();
            addr.getHostAddress();

            if (cached != null) {
                cached.setInetAddress(addr);
            }

        } catch (UnknownHostException e) {

            if (cached != null) {
                // Failed lookups are cached too, so later calls rethrow from the entry until it
                // expires.
                cached.unknown = true;
            }

            throw e;
        } finally {
            // Runs on success and failure alike, so every looked-up host gets an entry, except
            // over the cap, where nothing is stored.
            if (cached != null) {
                inetAddressCache.put(host, cached);
            }
        }

        return addr;
    }

    // Not cached
    @Override
    public InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

}
