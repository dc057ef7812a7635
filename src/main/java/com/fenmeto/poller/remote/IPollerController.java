/*
 * Remote interface that lets an RMI client stop a poller, given a timeout.
 */
package com.fenmeto.poller.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IPollerController extends Remote {

	void stop(long timeout) throws RemoteException;
}
