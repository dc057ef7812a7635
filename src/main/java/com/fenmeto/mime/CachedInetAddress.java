/*
 * Holds one host-name lookup result along with the time it was stored and its lifetime.
 * InetAddressResolver keeps these in its cache and marks failed lookups through the unknown field.
 */
package com.fenmeto.mime;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class CachedInetAddress implements Serializable {

    private static final long serialVersionUID = 9114471835507069380L;

    protected long cachedAt;

    protected InetAddress inetAddress;

    protected long ttl;

    /**
     * Set directly by same-package code after a failed lookup; this class has no setter for it.
     */
    protected boolean unknown = false;

    protected String hostname;

    public CachedInetAddress() {
    }

    public long getCachedAt() {
        return cachedAt;
    }

    public void setCachedAt(long cachedAt) {
        this.cachedAt = cachedAt;
    }

    public InetAddress getInetAddress() throws UnknownHostException {

        // A remembered failed lookup comes back as a new UnknownHostException naming the host, so
        // callers see the same failure again.
        if (unknown) {
            throw new UnknownHostException(this.hostname);
        }

        return inetAddress;
    }

    public void setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String host) {
        this.hostname = host;
    }

}
