/*
 * Remote interface through which RMI clients restart or stop the server.
 */
package com.fenmeto.net;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface TCPMultiServerRemoteController extends Remote {
	public void restart() throws RemoteException;
	public void stop() throws RemoteException;
}
