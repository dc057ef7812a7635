/*
 * Server-side dispatcher for RemoteController: it checks each call's method or interface hash,
 * reads the long timeout, calls stop and opens a void result.
 */
package com.fenmeto.poller.remote;

public final class RemoteController_Skel
	implements java.rmi.server.Skeleton
{
	private static final java.rmi.server.Operation[] operations = {
		new java.rmi.server.Operation("void stop(long)")
	};
	private static final long interfaceHash = -2828743264667181748L;

	public java.rmi.server.Operation[] getOperations() {
		return (java.rmi.server.Operation[]) operations.clone();
	}

	public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall theCall, int opnum, long hash)
		throws Exception
	{
		// A negative opnum names the method by hash alone; only the one known hash is accepted,
		// and it maps to opnum 0, stop.
		if (opnum < 0) {
			if (hash == 267348986872449432L) {
				opnum = 0;
			} else {
				throw new java.rmi.UnmarshalException("invalid method hash");
			}
		} else {
			// With a real opnum, the caller's interface hash must match this class's.
			if (hash != interfaceHash)
				throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
		}

		com.fenmeto.poller.remote.RemoteController server = (com.fenmeto.poller.remote.RemoteController)obj;
		switch (opnum) {
		case 0:
			long $param_long_1;
			try {
				java.io.ObjectInput in = theCall.getInputStream();
				$param_long_1 = in.readLong();
			} catch (java.io.IOException e) {
				throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
			} finally {
				// Released in finally so the input stream is freed even if reading the argument
				// fails.
				theCall.releaseInputStream();
			}
			server.stop($param_long_1);
			try {
				// True marks a normal return; stop is void, so nothing follows.
				theCall.getResultStream(true);
			} catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return", e);
			}
			break;
		default:
			throw new java.rmi.UnmarshalException("invalid method number");
		}
	}
}
