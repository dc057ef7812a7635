/*
 * RMI remote object that passes a stop request to the wrapped socket server and turns its
 * SocketServerException into a RemoteException for the caller.
 */
package com.fenmeto.net.server.remote;

import com.fenmeto.net.server.ISocketServer;
import com.fenmeto.net.server.SocketServerException;

import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

public class SocketServerController extends UnicastRemoteObject implements ISocketServerController{

	private static final long serialVersionUID = -1627688216789168474L;
	private ISocketServer server;
	
	public SocketServerController(ISocketServer server) throws RemoteException {
		super();
		this.server = server;
	}

	/**
	 * Exports the object on the given port, where port 0 lets RMI choose one.
	 */
	public SocketServerController(ISocketServer server,int port) throws RemoteException {
		super(port);
		this.server = server;
	}

	/**
	 * Exports the object on the given port, using the supplied client and server socket factories.
	 */
	public SocketServerController(ISocketServer server, int port, RMIClientSocketFactory csf,
								  RMIServerSocketFactory ssf) throws RemoteException {
		super(port, csf, ssf);
		this.server = server;
	}

	@Override
	public void stop() throws RemoteException {
		try {
			server.stop();
		} catch (SocketServerException ex) {
			throw new RemoteException(ex.toString());
		}
	}
}
