/*
 * Exposes a poller over RMI so a remote client can stop it, after which this object withdraws
 * itself from RMI and drops the poller.
 */
package com.fenmeto.poller.remote;

import com.fenmeto.poller.IPoller;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class RemoteController extends UnicastRemoteObject implements IPollerController {

	private static final long serialVersionUID = 8291338187690663666L;

	IPoller poller;

	public RemoteController() throws RemoteException {
		this(null);
	}

	public RemoteController(IPoller poller) throws RemoteException {
		this.poller = poller;
	}

	@Override
	public void stop(long timeout) {

		try {		
			poller.stop(timeout);
		} finally {

			// Remove the stub and this from the RMI 
			try {
				// Runs in finally so unexporting happens even if stopping throws; true forces
				// removal despite calls in progress.
				unexportObject(this, true);
			} catch (Exception e) {
			}

			this.poller = null;
		}

	}

	public IPoller getPoller() {
		return poller;
	}

	public void setPoller(IPoller poller) {
		this.poller = poller;
	}
}
