package com.fenmeto.net;

import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

public class TCPMultiServerController extends UnicastRemoteObject implements TCPMultiServerRemoteController {

	private static final long serialVersionUID = 8925554996654090570L;

	private TCPMultiServer server;
	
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
		// Restart TCPMultiServer
		try {
			this.server.stop();
			this.server.start();
		} catch (TCPException e) {
			throw new RemoteException(e.toString());			
		}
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
