package com.fenmeto.net.server;

import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Handlers receive this in handleSocket and report back through it. callbackHandlerCompleted hands
 * the handler back to the server's pool, and trustHost and untrustHost change the shared trust
 * state. AbstractSocketServer keys trust by IP address alone and needs DoS enabled for those two
 * methods.
 */
public interface ISocketServer {

    /**
     * Callback for exceptions thrown by threads
     * 
     * @param exception
     */
    public void callbackException(Exception exception);

    /**
     * Callback for thread completion.  Closes the thread and calls the
     * close method on the server to complete closure of the thread socket
     * @throws SocketServerException
     */
    public void callbackHandlerCompleted(ISocketHandler handler) throws SocketServerException;

    /**
     * Client timeout.  This allows interface access to the time a client must
     * wait before the connection is terminated.
     * @return long The number of milliseconds to wait for a client before the
     *              request times out.
     */
    public long getClientTimeout();
    
    /**
     * Start the server
     * @throws SocketServerException
     */
    public void start() throws SocketServerException;
    
    /**
     * Stop the server
     * @throws SocketServerException
     */
    public void stop() throws SocketServerException;
    
    /**
     * This is the interface method through which a server may tell an external actor to
     * trust the specified host
     * @param host
     */
    public void trustHost(InetSocketAddress host) throws SocketException;
    
    /**
     * This is the interface method through which a server may tell an external actor to
     * stop trusting the specified host
     * @param host
     */
    public void untrustHost(InetSocketAddress host) throws SocketException;
    
    /**
     * Indicator flag to confirm whether this server is running with Denial of Service protection enabled.
     * 
     * @return
     */
    public boolean isDoSEnabled();
}
