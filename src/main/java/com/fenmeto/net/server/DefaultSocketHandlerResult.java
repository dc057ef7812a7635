package com.fenmeto.net.server;

/**
 * Default implementation of ISocketHandlerResult to
 * handle the result from an ISocketHandlerResult call
 *
 */
public class DefaultSocketHandlerResult implements ISocketHandlerResult {

    /**
     * Trusted Connector flag
     */
    private boolean remoteIPTrusted;
    
    /**
     * UnTrusted Connector
     */
    private boolean remoteIPUnTrusted;

    /**
     * Both flags default to false: neither trusted nor untrusted, so the server leaves trust state
     * unchanged.
     */
    public DefaultSocketHandlerResult() {
        
    }

    /**
     * Constructor to provide trusted and untrusted flags
     * @param trusted   Trusted or not
     * @param untrusted Untrusted or not
     */
    public DefaultSocketHandlerResult(boolean trusted, boolean untrusted) {
        // If both are true, AbstractSocketServer.start handles trust and ignores the untrusted
        // flag.
        this.remoteIPTrusted = trusted;
        this.remoteIPUnTrusted = untrusted;
    }

    public boolean isRemoteIPTrusted() {
        return remoteIPTrusted;
    }
    
    public void setRemoteIPTrusted(boolean trusted) {
        this.remoteIPTrusted = trusted;
    }

    public boolean isRemoteIPUnTrusted() {
        return remoteIPUnTrusted;
    }
    
    public void setRemoteIPUnTrusted(boolean untrusted) {
        this.remoteIPUnTrusted = untrusted;
    }
}
