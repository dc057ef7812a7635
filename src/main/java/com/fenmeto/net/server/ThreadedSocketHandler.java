package com.fenmeto.net.server;

import com.fenmeto.net.server.pool.ObjectPoolException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * This abstract class is implemented by {@link ISocketHandler}s that need to
 * implement their request handling in a thread. In addition to the
 * {@link ISocketHandler} interface, a method to handle the &quot;run&quot;
 * operation for each request is required to be implemented
 * <code>ISocketHandlerResult handleSocketThread(ISocketServer server, Socket socket)</code>.
 * When thread is started, it checks for sockets, closes them and wait for a new socket.
 * Supports pooling.
 */
public abstract class ThreadedSocketHandler extends Thread implements
		ISocketHandler {

	boolean running = false;
	boolean starting = false;
	boolean started = false;
	boolean firstRun = true;
	boolean closed = true;
	protected Socket socket;
	private ISocketServer server;
	protected long clientTimeout;
	private long delay = -1;

	private static Logger logger = Logger
			.getLogger(ThreadedSocketHandler.class);

	private static final ISocketHandlerResult DEFAULT_RESULT = new DefaultSocketHandlerResult(
			false, false);

	public ThreadedSocketHandler() {
		super(ThreadedSocketHandler.class.getName());
	}

	public ThreadedSocketHandler(Runnable target) {
		super(target);
	}

	public ThreadedSocketHandler(String name) {
		super(name);
	}

	public ThreadedSocketHandler(ThreadGroup group, Runnable target) {
		super(group, target);
	}

	public ThreadedSocketHandler(Runnable target, String name) {
		super(target, name);
	}

	public ThreadedSocketHandler(ThreadGroup group, String name) {
		super(group, name);
	}

	public ThreadedSocketHandler(ThreadGroup group, Runnable target, String name) {
		super(group, target, name);
	}

	public ThreadedSocketHandler(ThreadGroup group, Runnable target,
			String name, long stackSize) {
		super(group, target, name, stackSize);
	}

	public synchronized void start() {
		starting = true;
		super.start();
		try {
			wait(); // wait for firstRun to happen
		} catch (InterruptedException e) {
		}
		started = true;
		starting = false;
		notifyAll();
	}

	/**
	 * Handle socket
	 * 
	 * @param server
	 *            <code>ISocketServer</code> server handling the socket
	 *            request.
	 * @param socket
	 *            <code>Socket</code> socket request.
	 * @param timeout
	 *            <code>long</code> number of milliseconds to wait before
	 *            timeout
	 * @return ISocketHandlerResult the default result; the actual handling
	 *         happens in the handler thread.
	 * @throws SocketServerException
	 *             if the handler is not running.
	 * @see com.fenmeto.net.server.ISocketHandler#handleSocket
	 */
	public synchronized ISocketHandlerResult handleSocket(
			ISocketServer server, Socket socket, long timeout)
			throws SocketServerException {
		if (!this.running) {
			throw new SocketServerException(
					"Cannot add socket request to idle handler");
		}

		this.socket = socket;
		this.server = server;
		notifyAll();
		return DEFAULT_RESULT;
	}

	/**
	 * Concrete classes need to provide an implementation for how to handle the
	 * socket.
	 * 
	 * @param server
	 *            <code>ISocketServer</code> server handling the socket
	 *            request.
	 * @param socket
	 *            <code>Socket</code> socket request.
	 * @return ISocketHandlerResult If handler provided a result (triggered
	 *         conditions), it is return.
	 * @throws SocketServerException
	 * @see com.fenmeto.net.server.ISocketHandler#handleSocket
	 */
	protected abstract ISocketHandlerResult handleSocketThread(
			ISocketServer server, Socket socket) throws SocketServerException;

	/**
	 * Stops the thread, calls notify() and waits for a join(), which will
	 * finish the handler only if it is currently processing or waiting for a
	 * new socket request.
	 * 
	 * @throws SocketServerException
	 *             on server exception.
	 * @see com.fenmeto.net.server.ISocketHandler#finish
	 */
	public synchronized void finish(long timeout) throws SocketServerException {
		running = false;
		notify();
		// the handler's own thread, removed on its return to a destroyed pool, does not join itself
		if (currentThread() == this)
			return;

		long time = System.currentTimeMillis();
		try {
			join(timeout);
			if (timeout > 0) {
				if (((System.currentTimeMillis() - time) >= timeout)
						&& isAlive()) {
					interrupt();
				}
			}
		} catch (InterruptedException e) {
			throw new SocketServerException(e);
		}
	}

	/**
	 * Intended to be called only by the <code>java.lang.Thread</code>
	 * super-class.
	 */
	public void run() {
		running = true;
		ISocketHandlerResult result = null;

		while (running) {
			if (firstRun) {
				synchronized (this) {
					notifyAll();
				}
				firstRun = false;
			}
			if (socket != null && ! socket.isClosed()) {
				closed = false;
				try {
					/**
					 * Wait before handling the request if a delay was requested.
					 */
					if (delay > 0) {
						synchronized(this) {
							this.wait(delay);
						}
					}
					result = handleSocketThread(this.server,
							this.socket);
					if (this.server.isDoSEnabled()) {
						if (result.isRemoteIPTrusted()) {
							this.server
									.trustHost((InetSocketAddress) this.socket
											.getRemoteSocketAddress());
						} else if (result.isRemoteIPUnTrusted()) {
							this.server
									.untrustHost((InetSocketAddress) this.socket
											.getRemoteSocketAddress());
						}
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					if (server != null) {
						server.callbackException(e);
					}
					// a socket whose handling failed is closed, so it is handled once
					try {
						this.socket.close();
					} catch (IOException ignore) {
					}
				} finally {

					/**
					 * reset delay
					 */
					delay = -1;
					
					if (server != null) {
						try {
							server.callbackHandlerCompleted(this);
						} catch (SocketServerException e) {
							logger.error(e.getMessage(), e);
							server
									.callbackException(e);
						}
					}
				}

			} else {
				synchronized (this) {
					if (running) {
						try {
							if (! closed) {
								try {
									close();
								} catch (SocketServerException e) {
									if (server != null) {
									server.callbackException(e);
									} else {
										logger.error(e.getMessage(), e);
									}
								}
							}
							// checked again under the lock, so a socket handed over since the
							// check above is not slept on
							if (socket == null || socket.isClosed())
								wait();
						} catch (InterruptedException ignore) {
							if (server != null) {
								server.callbackException(ignore);
							} else {
								logger.error(ignore.getMessage(), ignore);
							}
						}
					}
				}
			}
		}
	}

	public boolean isRunning() {
		return this.running;
	}

	/**
	 * @throws ObjectPoolException if the handler did not start
	 */
	public synchronized void init() throws ObjectPoolException {
		if (!started && starting) {
			try {
				wait();
				if (!running || !started) {
					throw new ObjectPoolException("Handler did not start");
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * @see com.fenmeto.net.server.pool.PooledObject#validate()
	 */
	public boolean validate() throws Exception {
		if ((!running) && (!starting)) {
			return false;

		}
		return true;
	}

	/**
	 * @throws Exception
	 * @see com.fenmeto.net.server.pool.PooledObject#remove()
	 */
	public void remove() throws Exception {
		finish(this.clientTimeout);
	}

	protected ISocketServer getServer() {
		return this.server;
	}

	public void close() throws SocketServerException {
		closed = true;
	}

	public void delay(long time) throws SocketServerException {
		delay = time;
	}
}
