/*
 * Accepts TCP connections on a configured port and hands each one to a TCPMultiManager, while
 * exposing restart and stop over RMI. start() starts the manager if needed, binds a ServerSocket,
 * runs a Listener on its own thread and binds a fresh TCPMultiServerController in the registry at
 * rmiPort. The listener wraps each accepted socket, with the shared read timeout, in a TCPMultiJob
 * and queues it on the manager. stop() clears the listener's flag, opens one local connection to
 * wake the blocked accept, stops the manager, waits for the listener and unbinds the controller.
 */
package com.fenmeto.net;

import com.fenmeto.thread.ThreadManagerException;
import com.fenmeto.thread.WorkerThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public final class TCPMultiServer {
	
	// Logging object.
	private final static Logger _LOGGER = Logger.getLogger(TCPMultiServer.class);
	
	public static final byte OK = 0x14;
	public static final byte ERROR = 0x15;
	public static final byte DATA = 0x16;
	
	/**
	 * Computed once when the class loads and applied to every accepted socket before it becomes a
	 * job.
	 */
	private static final int socketTimeout = TCPMultiClient.initSocketTimeout();
	
	// Uses a TCPMultiManager to process client requests and a TCPMultiServerController to control the server over RMI.
	private TCPMultiManager manager;
	/**
	 * When null, handleException logs the error instead of delegating.
	 */
	private TCPMultiErrorHandler errorHandler;
	private TCPMultiServerController controller;
	/**
	 * Replaced by a new instance whenever start has to bind the port; stop joins listenerThread.
	 */
	private Listener listener;
	private Thread listenerThread;

	
	/**
	 * Read by start to bind and by stop to open the wake-up connection, so change it only while
	 * the server is stopped.
	 */
	private int port;
	/**
	 * The registry is looked up at this port, or created there if it cannot be used.
	 */
	private int rmiPort = 1103;
	
	private int socketBacklog = 50;
	
	/**
	 * running picks which registry path start takes; stopping keeps a second stop from repeating
	 * the shutdown until start clears it.
	 */
	private boolean stopping = false;
	private boolean running = false;
	
	private String serverName = "TCP MultiServer";
	
	private class Listener implements Runnable {
	
		/**
		 * Volatile because stop writes it on another thread while run reads it between accepts.
		 */
		private volatile boolean listen = true;
		private final ServerSocket server;
		
		private Listener(ServerSocket server) {
			this.server = server;
		}
		
		@Override public void run() {
			try {
				try {
					_LOGGER.info(String.format("Created server socket [%s], bound to the port '%s'", serverName, port));
					
					while (listen) {
						boolean is_debug_logging_enabled = _LOGGER.isDebugEnabled();
						if (is_debug_logging_enabled) _LOGGER.debug(String.format("[%s] listening for connections", serverName));
						
						Socket newClientSocket = server.accept();	
						
						// The socket is closed in the finally unless its ownership passes to a job
						// below.
						boolean shouldCloseSocket = true;
						try {
							if (is_debug_logging_enabled) _LOGGER.debug(String.format("[%s] recieved connection from [%s]", serverName, newClientSocket.getRemoteSocketAddress()));
							
							// Checked again after accept because the wake-up connection from stop
							// arrives after the flag is cleared; that socket is then closed, not
							// queued.
							if (listen) {
								// Create a new job
							 	newClientSocket.setSoTimeout(socketTimeout);
								TCPMultiJob job = new TCPMultiJob(newClientSocket);
								// If addJob throws, the job is closed here; once it returns, the
								// manager owns the job.
								boolean shouldCloseJob = true;
								shouldCloseSocket = false;
								try {
									// Add job to the manager
							  		manager.addJob(job);
							  		shouldCloseJob= false;
								}
								finally {
									if (shouldCloseJob) IOUtils.closeQuietly(job);
								}
							} 
						}
						finally {
							if (shouldCloseSocket)  IOUtils.closeQuietly(newClientSocket);
						}								
					}
				}
				finally {		
					// Runs however the loop ends, including an exception from accept, so the port
					// is released and listen is false, which makes the next start create a new
					// listener.
					try {
						server.close();
					}
					catch(Throwable ex) {
						_LOGGER.error(String.format("[%s] error closing ServerSocket", serverName), ex);
					}
					listen = false;
				}
				
				_LOGGER.info(String.format("[%s] stopped listening", serverName));
			}
			catch (Throwable e) {
				// Error accepting connections
				handleException(e);
			}
		}	
	}
	
	public void handleException(Throwable exception) {
		if (errorHandler != null)
			errorHandler.handleException(exception);
		else
			_LOGGER.error(exception.getMessage(), exception);
	}
	
	public TCPMultiManager getManager() {
		return manager;
	}

	public void setManager(TCPMultiManager threadManager) {
		this.manager = threadManager;
	}
	
	public synchronized void start() throws TCPException {
		if (manager == null) throw new TCPException("Cannot start TCPMultiServer with null ThreadManager.  Please set a ThreadManager before calling start");
		if (!manager.isStarted()) { 
			try {
				manager.start();
			} catch (ThreadManagerException e) {
				throw new TCPException(e);
			}
		}
				
		// If a listener is already listening, start skips binding and only re-registers the RMI
		// controller.
		if (listener == null || !listener.listen) {

			// The port is bound here, so a start that cannot bind it fails and leaves no workers
			ServerSocket serverSocket;
			try {
				serverSocket = new ServerSocket(port, socketBacklog);
			} catch (IOException e) {
				// A failed bind stops the manager it may have just started, with a zero timeout.
				manager.stop(0);
				throw new TCPException(e);
			}
			// a stopped listener cannot be resumed, so always use a fresh one
			listener = new Listener(serverSocket);
			
			listenerThread = new Thread(listener, serverName + " Listener");
			listenerThread.start();
		}
		
		Registry reg = null;
		try {
			// register RMI interface
			controller = new TCPMultiServerController();
			controller.setServer(this);
			
			// LocateRegistry.getRegistry only builds a stub, so a missing registry shows up as an
			// exception from rebind; the fallback then creates one.
			if (running) {
				reg = LocateRegistry.getRegistry(rmiPort);
				reg.rebind(controller.getClass().getName(), controller);
			}
			else {
				try {
					reg = LocateRegistry.getRegistry(rmiPort);
					reg.rebind(controller.getClass().getName(), controller);
				}
				catch (Exception ignore) {
					reg = LocateRegistry.createRegistry(rmiPort);
					reg.rebind(controller.getClass().getName(), controller);
				}
			}
		}
		catch (RemoteException ex) {
			// Registry failures are printed but do not fail start; the server still listens.
			ex.printStackTrace();
		}		
				
		stopping = false;
		running = true;
		
		_LOGGER.info(String.format("%s started", serverName));
	}
	
	public synchronized void stop(long timeout) throws TCPException {
		// Does nothing but log when no listener is active or a stop already ran.
		if (!stopping && listener != null && listener.listen)  {
			// Cleared before the wake-up connection so the listener does not turn it into a job.
			listener.listen = false;
			Socket clientSocket = null;
			try {
				// connect once so the listener's blocking accept() returns
				clientSocket = new Socket(InetAddress.getLocalHost(), port);
				
			} catch (UnknownHostException e) {
				// The manager is still stopped by the finally below, but the flags stay unchanged.
				throw new TCPException(e);
				
			} catch (IOException e) {
				throw new TCPException(e);
				
			}
			finally {
				if (clientSocket != null) {
					try {
						clientSocket.close();
					} catch (IOException ignore) {
						ignore.printStackTrace();
					}
				}			
				
				manager.stop(timeout);
			}
			// The listener closes its server socket before this returns, so a restart can bind
			// the port again
			try {
				// Waits at most timeout milliseconds; Thread.join(0) waits without limit.
				listenerThread.join(timeout);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// unregister RMI interface
			try {
				Registry reg = LocateRegistry.getRegistry(rmiPort);
				// The controller is unbound under its class name, the same name start used for
				// rebind.
				UnicastRemoteObject.unexportObject(controller, true);
				if (reg != null) reg.unbind(controller.getClass().getName());
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (NotBoundException e) {
				e.printStackTrace();
			}
			
			stopping = true;
			running = false;
		}
		
		_LOGGER.info(String.format("[%s] stopped.\n\n\n", serverName));
	}
	
	public void stop() throws TCPException {
		// 60000 ms gives the manager stop and the listener join up to 60 seconds each.
		stop(60000);
	}

	public TCPMultiErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public void setErrorHandler(TCPMultiErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isStopping() {
		return stopping;
	}

	/**
	 * Creates a manager named "TCPMultiServer" on first use, so workers can be added before start;
	 * a later setManager replaces it.
	 */
	public synchronized void addWorker(WorkerThread worker) throws ThreadManagerException {
		if (manager == null) {
			manager = new TCPMultiManager("TCPMultiServer");
		}

		manager.addWorker(worker);
	}	

	public int getRmiPort() {
		return rmiPort;
	}

	public void setRmiPort(int rmiPort) {
		this.rmiPort = rmiPort;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getSocketBacklog() {
		return socketBacklog;
	}

	public void setSocketBacklog(int socketBacklog) {
		this.socketBacklog = socketBacklog;
	}
}
