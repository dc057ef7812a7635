package com.fenmeto.net.server;

/**
 * Callback result from occuring from an ISocketHandler object.  This
 * allows us to communicate our result from an ISocketHandler back up the 
 * stack, as an additional step through which other objects are accessible
 * 
 *
 */
public interface ISocketHandlerResult {
    
    /**
     * Trusted Connector flag
     * @return
     */
    public boolean isRemoteIPTrusted();
    
    /**
     * UnTrusted Connector
     * @return
     */
    public boolean isRemoteIPUnTrusted();
}
