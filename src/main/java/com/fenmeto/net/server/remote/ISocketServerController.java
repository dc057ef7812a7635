/*
 * Remote interface through which an RMI client can ask a socket server to stop.
 */
package com.fenmeto.net.server.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ISocketServerController extends Remote {

	/**
	 * Remotely stop the server
	 * 
	 */
	public void stop() throws RemoteException;
}
