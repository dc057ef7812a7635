package com.fenmeto.net;

import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

public class TCPMultiServerController extends UnicastRemoteObject implements TCPMultiServerRemoteController {

	private static final long serialVersionUID = 8925554996654090570L;

	private TCPMultiServer server;

	// the thread group of the server's start, where a restart creates its threads
	private final ThreadGroup group = Thread.currentThread().getThreadGroup();
	
	public TCPMultiServerController() throws RemoteException {
		super();
	}
	
	public TCPMultiServerController(int port) throws RemoteException {
		super(port);
	}
	
	public TCPMultiServerController(int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf) throws RemoteException {
		super(port, csf, ssf);
	}

	
	@Override
	public void restart() throws RemoteException {
		// Restart TCPMultiServer on a non-daemon thread of the group that started it, so the new
		// listener and workers belong to the server's program and not to the RMI runtime
		final TCPException[] failure = new TCPException[1];
		Thread restart = new Thread(group, "TCPMultiServer restart") {
			public void run() {
				try {
					server.stop();
					server.start();
				} catch (TCPException e) {
					failure[0] = e;
				}
			}
		};
		restart.setDaemon(false);
		restart.start();
		try {
			restart.join();
		} catch (InterruptedException e) {
			throw new RemoteException(e.toString());
		}
		if (failure[0] != null)
			throw new RemoteException(failure[0].toString());
	}
	
	@Override
	public void stop() throws RemoteException {
		// Stop TCPMultiServer on a thread of its own: the stop may end the server's JVM, so this
		// call answers first
		new Thread("TCPMultiServer stop") {
			public void run() {
				try {
					server.stop();
				} catch (TCPException e) {
					server.handleException(e);
				}
			}
		}.start();
	}
	
	public TCPMultiServer getServer() {
		return server;
	}

	public void setServer(TCPMultiServer server) {
		this.server = server;
	}
}
