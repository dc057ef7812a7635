package com.fenmeto.net.server;

import com.fenmeto.cache.TTLCache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Base class layer to manage Denial of Service Attacks
 * 
 * This class, if used with a concrete implemntation such as
 * TarPit will delay responses and force each response to take
 * a minimum of time.
 *
 */
public class DoSSocketHandler implements ISocketHandler {

    private static Logger logger = Logger.getLogger(DoSSocketHandler.class);
    
    /**
     * OK: first connection from the host within connectionTTL, handed to the wrapped handler.
     * EXISTS: a repeat within the window, refused. EXHAUSTED: the count has reached maxConnections
     * and the host is untrusted, refused.
     */
    protected enum DoSState {OK, EXISTS, EXHAUSTED };
    
    /**
     * Concrete implementation of ISocketHandler
     */
    private ISocketHandler handler;
    
    /**
     * Minimum Time Between calls, in milliseconds.  If two attempts to connect from the
     * same IP address occur within this time period, one will be refused.
     */
    protected long connectionTTL = 5*1000;
    
    /**
     * Trust Time-To-Live.  A trusted IP needs to be re-trusted after this time
     */
    protected long trustTTL = 60*60*1000;
    
    /**
     * Maximum number of concurrent connections to permit from any one IP
     */
    protected int maxConnections = 3;
    
    /**
     * IP Address Cache
     */
    private TTLCache<RemoteConnection> connectionCache;
    
    /**
     * Trust Cache
     */
    private TTLCache<InetSocketAddress> trustCache;
    
    /**
     * Basic DoS handler.  This needs to be provided with an implementation
     * of ISocketHandler in order to work
     * @param handler
     */
    public DoSSocketHandler(ISocketHandler handler, TTLCache<RemoteConnection> connectionCache,
            TTLCache<InetSocketAddress> trustCache, long connectionTTL, long trustTTL,
            int maxConnections) {
        this.handler = handler;
        this.connectionCache = connectionCache;
        this.trustCache = trustCache;
        
        this.connectionTTL = connectionTTL;
        this.trustTTL = trustTTL;
        this.maxConnections = maxConnections;
    }

    public void init() throws Exception {
        handler.init();
    }

    public void remove() throws Exception {
        handler.remove();
    }

    public boolean validate() throws Exception {
        return handler.validate();
    }

    public void close() throws SocketServerException {
        handler.close();
    }

    /**
     * Only an OK check reaches the wrapped handler. Both EXISTS and EXHAUSTED close the socket
     * here.
     */
    public ISocketHandlerResult handleSocket(ISocketServer server, Socket socket, long timeout)
            throws SocketServerException {
        ISocketHandlerResult result = null;
        
        boolean terminate = false;
        
        switch(checkDoS(server, socket)) {
            case OK:
                result = handler.handleSocket(server, socket, timeout);
                break;
                
            case EXISTS:
                terminate = true;
                break;
                
            case EXHAUSTED:
                terminate = true;
                break;
        }
        
        // If we have to terminate the connection, do so now
        if(terminate) {
            try {
                // A refused connection reports neither flag, so refusal never changes trust.
                result = defaultResult(false, false);
                
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
            } catch (IOException e) {
            	throw new SocketServerException(e);
            	
            } finally {
                // In finally so the handler is handed back to the server even when shutting the
                // socket down fails.
                server.callbackHandlerCompleted(handler);
            }
        }
        
        // A trusted result also records trust here, keyed by IP, and the server then extends the
        // same entry.
        if(result.isRemoteIPTrusted())
            trustConnector(server, socket);
        
        return result;
    }

    public void start() throws SocketServerException {
        handler.start();
    }
    
    /**
     * Add this connector to the trusted TTL Cache
     * @param connector
     */
    protected void trustConnector(ISocketServer server, Socket connector) {
        InetSocketAddress remote = 
                (InetSocketAddress) connector.getRemoteSocketAddress();
        
        String key = remote.getAddress().getHostAddress();
        
        boolean trusted = trustCache.exists(key);
        if(trusted) {
            trustCache.extendTTL(key);
            
        } else {
            trustCache.put(key, remote, this.trustTTL);
        }
    }
    
    /**
     * Checks whether the connecting host is trusted, extending its trust
     * TTL if it is
     * @param connector
     * @return
     */
    protected boolean isTrusted(ISocketServer server, Socket connector) {
        InetSocketAddress remote = 
                (InetSocketAddress) connector.getRemoteSocketAddress();
        
        String key = remote.getAddress().getHostAddress();
        
        return isTrusted(key);
    }
    
    /**
     * Checking has a side effect: a trusted host's TTL is extended, so each check keeps it
     * trusted.
     */
    protected boolean isTrusted(String key) {
        boolean trusted = trustCache.exists(key);
        
        if(trusted) {
            trustCache.extendTTL(key);
        }
        
        return trusted;
    }
    
    /**
     * Example with maxConnections 3 and connectionTTL 5000: the first connection creates count 1
     * and gives OK. The next two within the window raise the count to 2 and then 3, each giving
     * EXISTS. The fourth finds 3 >= 3 and gives EXHAUSTED unless trusted. Every repeat extends the
     * TTL, so a host that keeps reconnecting stays in the cache.
     */
    protected DoSState checkDoS(ISocketServer server, Socket socket) throws SocketServerException {
        
            InetSocketAddress remote = (InetSocketAddress) socket.getRemoteSocketAddress();
            String key = remote.getAddress().getHostAddress();
            
            // Check if remote address is in the cache.  if it is, reject the connection.
            // if not, add it to the cache as an untrusted Remote IP
            if(connectionCache.exists(key)) {
                logger.info("Remote host [" + key + "] has connected more than once within the minimum allowed time [" +
                        this.connectionTTL + "].  Connection may be refused");
                
                // Extending before reading keeps the entry alive for the rest of this check.
                connectionCache.extendTTL(key);
                RemoteConnection conn = connectionCache.get(key);
                
                if(logger.isDebugEnabled())
                    logger.debug("Remote host [" + key + "] has connected [" + conn.getConnections() + "] times");
                                
                // Trust only lifts the EXHAUSTED limit; a trusted repeat still gets EXISTS.
                boolean trusted = isTrusted(key);
                
                // Check the number of concurrent connectors
                if((conn.getConnections() >= this.maxConnections) && !trusted) {
                    logger.info("Remote host [" + key + "] has exhausted the maximum number of concurrent connections [" + 
                                    this.maxConnections + "].  Connection(s) may be refused");
                    return DoSState.EXHAUSTED;
                }
                
                // If we get here, increment the connector counter  
                conn.connected();
                
                return DoSState.EXISTS;
                
            } else {
                // Create a new entry to start the counter
                RemoteConnection conn = new RemoteConnection(remote);
                // A new entry starts at one connection and lasts connectionTTL.
                connectionCache.put(key, conn, this.connectionTTL);
            }
            
        return DoSState.OK;
    }
    
    public long getConnectionTTL() {
        return connectionTTL;
    }

    public void setConnectionTTL(long minConnectionInterval) {
        this.connectionTTL = minConnectionInterval;
    }
    
    public ISocketHandler getHandler() {
        return handler;
    }

    protected TTLCache getConnectionCache() {
        return connectionCache;
    }

    protected TTLCache getTrustCache() {
        return trustCache;
    }
    
    protected ISocketHandlerResult defaultResult(boolean trust, boolean untrust) {
        DefaultSocketHandlerResult result = new DefaultSocketHandlerResult();
        result.setRemoteIPTrusted(trust);
        result.setRemoteIPUnTrusted(untrust);
        
        return result;
    }

    /**
     * This is a dummy delay implementation for a non-existant tarpit.
     * this method is therefore not implemented
     */
    public void delay(long delay) throws SocketServerException {
        // Place holder method - do nothing
    }
    
    
    /**
     * Equality, ordering and hash use only the IP string, so the port is ignored. Connection
     * counting is synchronized because one entry is shared by every handler that sees that host.
     */
    protected class RemoteConnection implements Comparable<RemoteConnection> {
        
        private InetSocketAddress address;
        
        private int connections;
        
        public RemoteConnection(InetSocketAddress address) {
            this.address = address;
            this.connections = 1;
        }

        public InetSocketAddress getAddress() {
            return address;
        }

        public int getConnections() {
            return connections;
        }

        public int compareTo(RemoteConnection o) {
            return address.getAddress().getHostAddress().compareTo(
                        o.getAddress().getAddress().getHostAddress());
        }
        
        @Override
        public boolean equals(Object obj) {
            return address.getAddress().getHostAddress().equals(
                        ((RemoteConnection)obj).getAddress().getAddress().getHostAddress());
        }
        
        @Override
        public int hashCode() {
        	return address.getAddress().getHostAddress().hashCode();
        }
        
        @Override
        public String toString() {
            return address.toString();
        }
        
        public synchronized void connected() {
            connections++;
        }
        
        public synchronized void disconnected() {
            connections--;
        }
    }
}
