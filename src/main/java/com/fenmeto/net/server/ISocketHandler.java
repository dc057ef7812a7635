package com.fenmeto.net.server;

import com.fenmeto.net.server.pool.PooledObject;

import java.net.Socket;

/**
 * Basic interface for socket handling.  All concrete implementations
 * must implement this.
 * 
 *
 */
public interface ISocketHandler extends PooledObject {

    /**
     * This method should perform all activities required in order to read the
     * request from connected client and formulate and send the response.
     * @param server    ISocketServer reference providing the tool needed to respond back to
     *                  the event thread.
     * @param socket    Client socket
     * @param timeout   Client timeout
     * @return ISocketHandlerResult 
     * @throws SocketServerException
     */
    public ISocketHandlerResult handleSocket(ISocketServer server, Socket socket, long timeout) throws SocketServerException;
    
    /**
     * All-inclusive initialisation for the handler, this should allow the object to
     * perform all required initialisation before handing in to the server request.
     * @throws SocketServerException
     */
    public void start() throws SocketServerException;

    /**
     * Orderly closure of the socket.  This should include closing of the output stream
     * and the socket itself, although this can be done prior to the calling of the
     * callbackCompleted() method.
     * @throws SocketServerException
     */
    public void close() throws SocketServerException;
    
    /**
     * Sub-classes from this interface should make sure they create an appropriate
     * delay.  This should allow the calling code (normal handler) to instruct
     * the handler to slow down its responses in order to prevent DoS attacks from
     * overloading the server.
     * @param time
     * @throws SocketServerException
     */
    public void delay(long time) throws SocketServerException;
}
