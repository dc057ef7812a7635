package com.fenmeto.net.server;

import com.fenmeto.cache.TTLCache;
import com.fenmeto.net.server.pool.ObjectPool;
import com.fenmeto.net.server.pool.PooledObjectFactory;
import com.fenmeto.net.server.remote.ISocketServerController;
import com.fenmeto.net.server.remote.SocketServerController;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Very simple Abstract layer to socket connections.  This needs to be
 * provided with an ISocketHandler implementation specific to the target
 * protocol handler.
 *
 */
public abstract class AbstractSocketServer implements ISocketServer {

	static Logger logger = Logger.getLogger(AbstractSocketServer.class);

   
    
    /**
     * Port to bind to
     */
    protected int port;
    
    /**
     * Address to bind the port to
     */
    protected InetAddress bindAddress;
    
    /**
     * Client timeout to impose if no data is sent before the request times out
     */
    protected long timeout;
    
    /**
     * Idle pool of handlers
     */
    protected ObjectPool handlers;
    
    /**
     * Factory implementation to create socket handlers
     */
    protected PooledObjectFactory objectFactory;
    
    /**
     * Flag to control the running state of the server
     */
    protected volatile boolean running = false;
    
    /**
     * Flag to indicate whether the server has been initialised
     */
    protected volatile boolean initialised = false;
    
    /**
     * Running flag to indicate the server has started
     */
    private boolean started = false;
    
    /**
     * Socket Server
     */
    private ServerSocket server;
    
    /**
     * Controller interface
     */
    private ISocketServerController controller = null;
    
    /**
     * RMI Registry
     */
    private Registry registry;
    
    /**
     * Remote Access flag
     */
    private boolean bRemote = false;

    /**
     * Remote server port.  This is the port at which this server is accessible through Java RMI
     */
    private int rmiPort;
    
    /**
     * Denial of Service flag.
     */
    private boolean doSEnabled = false;
    
    /**
     * Tarpit DoS Attacks
     */
    private boolean tarpitEnabled = false;

    /**
     * This is the minimum time (in milliseconds) between connections from a single host
     */
    private long doSTTL = 5*1000;
    
    /**
     * Untrusted Tarpit time.  20 seconds
     */
    private long untrustedTarpitTime = 20*1000;
    
    /**
     * Trusted Tarpit time.  5 seconds
     */
    private long trustedTarpitTime = 5*1000;
    
    /**
     * Trust TTL.  60 minutes
     */
    private long trustTTL = 60*60*1000;
    
    /**
     * Maximum untrusted connections (if DoS Enabled)
     */
    private int maxUntrusted = 3;
    
    /**
     * Connections Cache
     */
    private TTLCache<DoSSocketHandler.RemoteConnection> dosCache;
    
    /**
     * Trusted Cache
     */
    private TTLCache<InetSocketAddress> trustCache;
    

    /**
     * Callback for exceptions thrown by threads
     * 
     * @param exception
     */
    public void callbackException(Exception exception) {
        // Exceptions reported by handler threads all go to the subclass's handleException.
        handleException(exception);
    }

    /**
     * Callback for thread completion.  Closes the handler and returns it
     * to the pool
     */
    public void callbackHandlerCompleted(ISocketHandler handler) throws SocketServerException {
        if(logger.isDebugEnabled())
            logger.debug("Server caught completion callback from " + handler.getClass().getName());

        // A close failure is rethrown wrapped, but the finally block still returns the handler to
        // the pool. A failure to return it goes to handleException so it does not replace the
        // close exception.
        try {
            handler.close();
            
        } catch(Exception e) {
            throw new SocketServerException(e);
            
        } finally {
            try {
                handlers.returnObject(handler);
                
            } catch (Exception e) {
                handleException(e);
            }
        }
    }
    
    /**
     * Abstract method for sub-classes to implement in order to handle
     * the occurred exception
     * 
     * @param e
     */
    public abstract void handleException(Exception e);

    public abstract String getWelcomeMessage();
    
    /**
     * Properties.load does not close the stream, so the caller keeps ownership of it.
     */
    public void init(InputStream in) throws IOException, SocketServerException {
    	
    	Properties props = new Properties();
    	
    	props.load(in);
    	 
    	init(props);
    	
    }
    
    /**
     * This class is the conduit to the servers actual
     * implementation.  Sub-classes must call this method
     * from their own implementation in order to initialise
     * this server implementation.
     * @param properties The context containing all the server variables
     * @throws SocketServerException In the event the server failed to
     *                               initalise some part.
     */
    @SuppressWarnings("deprecation")
	public void init(Properties properties) throws SocketServerException {
    	logger.info("Initialising " + getClass().getName());
    	
        // If an object factory is specified on the properties, use it
        String strObjectFactory = properties.getProperty("objectFactory");
        // A class named by objectFactory replaces any factory a subclass has already set. It must
        // have a public no-arg constructor and implement PooledObjectFactory, otherwise init fails
        // with SocketServerException.
        if(!isEmpty(strObjectFactory)) {
            try {
                objectFactory = (PooledObjectFactory) Class.forName(strObjectFactory).newInstance();
                
            } catch (Exception e) {
                throw new SocketServerException(e);
            }
        }
        
        // Establish Denial of Service and Tarpit Capability
        // Plain DoS is enabled simply by setting dos.enabled to true
        //
        // Tarpit Denial of Service is only enabled if dos.tarpit.enabled is true
        if(properties.getProperty("dos.enabled") != null)
            doSEnabled = Boolean.parseBoolean(
                            properties.getProperty("dos.enabled").trim().toLowerCase());
        
        // Any dos.* key that is absent keeps the field default, e.g. dos.ttl stays 5000 ms.
        // Boolean values are true only for "true" in any case. A malformed number throws
        // NumberFormatException out of init.
        if(properties.getProperty("dos.tarpit.enabled") != null)
            tarpitEnabled = Boolean.parseBoolean(
                                    properties.getProperty("dos.tarpit.enabled").trim().toLowerCase());
        
        if(properties.getProperty("dos.ttl") != null)
            doSTTL = Long.parseLong(properties.getProperty("dos.ttl").trim());
        
        if(properties.getProperty("dos.untrusted.tarpit.time") != null)
            untrustedTarpitTime = Long.parseLong(properties.getProperty("dos.untrusted.tarpit.time").trim());
        
        if(properties.getProperty("dos.trusted.tarpit.time") != null)
            trustedTarpitTime = Long.parseLong(properties.getProperty("dos.trusted.tarpit.time").trim());

        if(properties.getProperty("dos.trust.ttl") != null)
            trustTTL = Long.parseLong(properties.getProperty("dos.trust.ttl").trim());
        
        if(properties.getProperty("dos.max.connections") != null)
            maxUntrusted = Integer.parseInt(properties.getProperty("dos.max.connections").trim());
        
        
        if(doSEnabled) {
            logger.info("Denial of Service extensions enabled for server [" + getClass().getSimpleName() + "]");
            // The caches exist only when DoS is enabled. They are shared by every DoS wrapper
            // created in start(), so per-host counts and trust outlive a single connection.
            // trustHost and untrustHost depend on them.
            dosCache = new TTLCache<DoSSocketHandler.RemoteConnection>(10, 5000);
            trustCache = new TTLCache<InetSocketAddress>(10, 5000);
            
            if(tarpitEnabled) {
                logger.info("Tarpitting extensions enabled for server [" + getClass().getSimpleName() + "]");
            }
            
            logger.info("dos.ttl\t\t\t:" + doSTTL);
            logger.info("dos.untrusted.tarpit.time\t:" + untrustedTarpitTime);
            logger.info("dos.trusted.tarpit.time\t:" + trustedTarpitTime);
            logger.info("dos.trust.ttl\t\t\t:" + trustTTL);
            logger.info("dos.max.connections\t\t:" + maxUntrusted);
        }
        
        // Create the concrete object pool.  A complete Config object is required
        // to access specific configuration for the pool.
        ObjectPool.Config config = new ObjectPool.Config();
        // These pool keys are required: a missing key throws NullPointerException at trim() and a
        // non-numeric one throws NumberFormatException. testOnBorrow and testOnReturn are true
        // only for the value 1, so "0" and "2" both give false. whenExhaustedAction must fit in a
        // byte (-128..127).
        config.maxIdle = Integer.parseInt(properties.getProperty("maxIdle").trim());
        config.minIdle = Integer.parseInt(properties.getProperty("minIdle").trim());
        config.maxWait = Integer.parseInt(properties.getProperty("maxWait").trim());
        config.testOnBorrow = (Integer.parseInt(properties.getProperty("testOnBorrow").trim()) == 1);
        config.testOnReturn = (Integer.parseInt(properties.getProperty("testOnReturn").trim()) == 1);
        config.reapPoll = Integer.parseInt(properties.getProperty("reapPoll").trim());
        config.whenExhaustedAction = Byte.parseByte(properties.getProperty("whenExhaustedAction").trim());
        
        // Now actually create the pool
        this.handlers = new ObjectPool(config, objectFactory);
        
        // Obtain the server bind address.  if the specified host name does not
        // resolve correctly, default to all interfaces
        String strBindAddress = properties.getProperty("strBindAddress");
        // The property key is "strBindAddress". If it does not resolve, bindAddress keeps whatever
        // it held before, and when that is null start() binds all interfaces.
        if(strBindAddress != null) {
            try {
                bindAddress = InetAddress.getByName(strBindAddress);
            } catch (UnknownHostException e) {
                logger.error("Enable to bind to the specified address [" + strBindAddress + "].  All addresses will be bound", e);
            }
        }
        
        // port and timeout are required and have no defaults.
        port = Integer.parseInt(properties.getProperty("port").trim());        
        timeout = Long.parseLong(properties.getProperty("timeout").trim());

        // Check to see if remote access is required for this server
        String strRemote = properties.getProperty("remote");
        // Remote control is set up only when "remote" parses as true and rmiPort is present.
        // Without rmiPort no registry is created and stop() skips the RMI cleanup.
        if(strRemote != null) {
            bRemote = Boolean.parseBoolean(strRemote);
            
            if(bRemote) {
                String strRemotePort = properties.getProperty("rmiPort");
                if(strRemotePort != null) {
                    this.rmiPort = Integer.parseInt(strRemotePort);
                    
                    // Now create the server controller
                	try {
	                	// If the controller has not been set, use the default one
	                	if(this.controller == null)
	                		this.controller = new SocketServerController(this);
                		
	               	 	// A controller assigned before init is kept; the default one is built only
	               	 	// when none is set.
	               	 	logger.info("Binding remote controller [" + this.controller.getClass().getName() + "] to port [" + this.rmiPort + "]");
	               	 	
	                    // createRegistry throws RemoteException if a registry cannot be exported
	                    // on that port, e.g. one already exists there. The controller is bound
	                    // under its class name, and stop() unbinds it under the same name.
	                    this.registry = LocateRegistry.createRegistry(rmiPort);
	                    this.registry.rebind(this.controller.getClass().getName(), controller);
                    
                	} catch (RemoteException e) {
                		throw new SocketServerException(e);
                	}
                }
            }
        }
        
        // Finally, set this to true
        initialised = true;
    }

    /**
     * Blocks the calling thread in the accept loop until stop() or a socket error. The method is
     * synchronized and guarded by started, so a second call returns at once.
     */
    public synchronized void start() throws SocketServerException {
    	
    	// Only start if not already started
    	if(started)
    		return;
    	
    	// started is set before the checks below, so a start() that throws still counts as started
    	// until stop() clears it.
    	started= true;
    	
        logger.info("Starting " + getClass().getName());        
        
        if(this.running) {
            throw new SocketServerException("Server already running");
            
        } else if(!initialised) {
            throw new SocketServerException("Cannot start an uninitialised server.  Please call the init() method first.");
        }

        running = true;
        try {
            // Create the socket server using the appropriate constructor.  If the bind address is not specified, default
        	// is to bind to all interfaces.  Otherwise, bind to the specified address
            if(bindAddress != null) {
                // Create the empty socket server and use bind() to open the socket and listen for connections 
                InetSocketAddress address = new InetSocketAddress(bindAddress, port);
                
                // A specific address needs an unbound socket followed by bind().
                // ServerSocket(port) binds all interfaces.
                this.server = new ServerSocket();
                this.server.bind(address);
                
            } else {
                this.server = new ServerSocket(port);
            }
            
            logger.info(getClass().getName() + " bound to " + this.server.getInetAddress() + " on " + "port " + server.getLocalPort());
            
        } catch (IOException e) {
            throw new SocketServerException(e);
            
        } 
        
        Socket socket = null;
        
        logger.info(getWelcomeMessage());
        // Listen for incoming connections, handing each to a pooled handler
        while(running) {
            try {
                if(!this.server.isClosed()) {
                    logger.info("Server listening on port " + port);
                    
                    // stop() clears running and then closes the server socket, so the
                    // SocketException this throws is treated as shutdown rather than an error.
                    socket = this.server.accept();
                    
                    // Socket accepted, pass it to a handler from the pool
                    if((socket != null) && running) {
                        try {
                            logger.info("Accepted connection from " + socket.getRemoteSocketAddress());
                            
                            // Borrow a handler from the pool
                            ISocketHandler handler =
                                (ISocketHandler) this.handlers.borrowObject();
                            
                            // A fresh DoS wrapper is built around the pooled handler for every
                            // connection. Its state lives in the shared caches, not in the
                            // wrapper.
                            if(this.doSEnabled) 
                                handler = createDosHandler(handler);
                            
                            // Handle the Socket
                            ISocketHandlerResult result = handler.handleSocket(this, socket, timeout);
                            
                            // A result flagged trusted refreshes or adds trust, and the untrusted
                            // check is skipped. If both flags are set, trust wins.
                            if(doSEnabled) {
                                if(result.isRemoteIPTrusted()) {
                                    trustHost((InetSocketAddress) socket.getRemoteSocketAddress());
                                    continue;
                                    
                                }
                                
                                if(result.isRemoteIPUnTrusted()) {
                                    untrustHost((InetSocketAddress) socket.getRemoteSocketAddress());
                                }
                            }

                        } catch(Exception e) {
                            // A failure on one connection is reported, its socket closed, and the
                            // loop keeps accepting.
                            handleException(e);
                            try {
                                socket.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                    
                } else {
                    this.handleException(new SocketException("Cannot start socket.  Socket was closed."));
                }
                
            } catch (SocketException e) {
                // A socket error while running ends start() by throwing. After stop() it is only
                // logged.
                if(this.running) {
                    throw new SocketServerException(e);
                } else {
                    logger.info("Socket closed");
                }
            } catch (IOException e) {
                if(this.running)
                    throw new SocketServerException(e);
                else
                    logger.error("Socket error", e);
            }
        }
    }
    
    /**
     * Method to create a Socket Handler for Denial of Service protection,
     * wrapping the given handler.
	 * 
	 * @param handler
     */
	private ISocketHandler createDosHandler(ISocketHandler handler) {
	    // Only called when DoS is enabled. Tarpitting takes precedence over plain DoS and receives
	    // the same caches and limits plus the two tarpit times.
	    ISocketHandler dosHandler = null;
	    
	    if(tarpitEnabled) {
            dosHandler = new TarpitSocketHandler(handler, 
                                                 dosCache, 
                                                 trustCache,
                                                 doSTTL,
                                                 trustTTL,
                                                 maxUntrusted,
                                                 untrustedTarpitTime,
                                                 trustedTarpitTime);
                                
	    } else {
            // Activate DoS mitigation ONLY
	        dosHandler = new DoSSocketHandler(handler, 
            		                          dosCache,
            		                          trustCache,
                                              doSTTL, 
                                              trustTTL, 
                                              maxUntrusted);
	    }

        return dosHandler;
	}

	/**
     * Bring the server to an orderly shutdown.  This
     * calls closure on the handler implementation
     */
    public void stop() throws SocketServerException {
        // running is cleared before the server socket is closed so the accept loop exits quietly.
        // The finally block releases RMI resources even when closing throws or the server was
        // never started.
        try {
	    	// Only stop if the server is already started
	    	if(started) {
	    		started = false;
	    		running = false;

	    		if(this.handlers != null)
	    			this.handlers.destroy();
	    	
	    		if(this.server != null && !this.server.isClosed()) {
	    			try {
	    				if(logger.isDebugEnabled())
	    					logger.debug("Closing socket server socket");
	    				
	    				this.server.close();
	    			
	    			} catch (IOException e) {
	    				throw new SocketServerException(e);
	    			}
	    		}
	    	}
        } finally {
        	// If the remote access is enabled
        	if(this.bRemote && (this.registry != null)) {
        		try {
        	    	// Unbind the controller from the registry
                    logger.info("Unbinding remote controller [" + this.controller.getClass().getName() + "]");
                    
                    // Unexport the Remote interface
                    try {
                    	// Forced unexport drops any calls still in progress. A controller that was
                    	// never exported is only logged.
                    	UnicastRemoteObject.unexportObject(this.controller, true);
                    } catch (NoSuchObjectException e) {
                    	logger.warn("ISocketServer Remote Controller not exported.  Ignoring RMI Unicast Export");
                    }
                    registry.unbind(this.controller.getClass().getName());
                    
                    logger.info("Remote controller ["  + this.controller.getClass().getName() + "] unbound");
        		} catch(RemoteException e) {
        			logger.error("Error unbinding rmi registry", e);
        		} catch (NotBoundException e) {
        			logger.warn("RMI registry not bound", e);
        		}
        	}
        }
    }
    
    /**
     * Truth on string blank 
     * @param strString
     * @return
     */
    protected boolean isEmpty(String strString) {
       // True for null, empty or whitespace-only strings.
       if((strString == null) || strString.trim().equals(""))
           return true;
       
       return false;
    }

    public long getClientTimeout() {
        return this.timeout;
    }
    
    public InetAddress getBindAddress() {
		return bindAddress;
	}

	public void setBindAddress(InetAddress bindAddress) {
		this.bindAddress = bindAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getRmiPort() {
		return rmiPort;
	}

	public void setRmiPort(int rmiPort) {
		this.rmiPort = rmiPort;
	}

	public boolean isInitialised() {
		return initialised;
	}

	public boolean isRunning() {
		return running;
	}

	public long getTimeout() {
		return timeout;
	}
	
    public boolean isDoSEnabled() {
        return doSEnabled;
    }

    public void setDoSEnabled(boolean doSEnabled) {
        this.doSEnabled = doSEnabled;
    }

    public long getDoSTTL() {
        return doSTTL;
    }

    public void setDoSTTL(long minimumTTL) {
        this.doSTTL = minimumTTL;
    }

    public boolean isTarpitEnabled() {
        return tarpitEnabled;
    }

    public void setTarpitEnabled(boolean tarpitEnabled) {
        this.tarpitEnabled = tarpitEnabled;
    }

    public long getUntrustedTarpitTime() {
        return untrustedTarpitTime;
    }

    public void setUntrustedTarpitTime(long tarpitTime) {
        this.untrustedTarpitTime = tarpitTime;
    }

    public long getTrustedTarpitTime() {
        return trustedTarpitTime;
    }

    public long getTrustTTL() {
        return trustTTL;
    }

    public void setTrustTTL(long trustTTL) {
        this.trustTTL = trustTTL;
    }

    public void setTrustedTarpitTime(long trustedTarpitTime) {
        this.trustedTarpitTime = trustedTarpitTime;
    }

    /**
     * Keyed by IP address alone, so every port from one host shares trust. An existing entry only
     * has its TTL extended and keeps the address first stored. Requires DoS to be enabled, since
     * trustCache is created only then.
     */
    public void trustHost(InetSocketAddress host) throws SocketException {
        String key = host.getAddress().getHostAddress();
        if(trustCache.exists(key))
            trustCache.extendTTL(key);
        else
            trustCache.put(key, host, trustTTL);
    }

    /**
     * Trust is dropped for every connection from that IP, whatever the port.
     */
    public void untrustHost(InetSocketAddress host) throws SocketException {
        String key = host.getAddress().getHostAddress();
        
        trustCache.remove(key);
    }

}
