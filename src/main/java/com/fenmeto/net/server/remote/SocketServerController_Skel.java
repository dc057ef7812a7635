/*
 * Server-side RMI skeleton for SocketServerController. It checks the incoming operation number and
 * hash, runs stop on the target and returns an empty normal result.
 */
package com.fenmeto.net.server.remote;

import java.io.IOException;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class SocketServerController_Skel implements Skeleton {
	private static final Operation operations[];

	public void dispatch(Remote remote, RemoteCall call, int arg, long hash) throws Exception {
		// A negative operation number means the call is identified by its method hash, which must
		// match the stop hash and is then mapped to operation 0; otherwise the hash must match the
		// interface hash.
		if (arg < 0) {
			if (hash != -2856118408655404442L) {
				throw new UnmarshalException("invalid method hash");
			}
			arg = 0;
		} else {
			if (hash != 6558518052062439633L) {
				throw new SkeletonMismatchException("interface hash mismatch");
			}
		}

		com.fenmeto.net.server.remote.SocketServerController server =
				(com.fenmeto.net.server.remote.SocketServerController) remote;
		switch (arg) {
		case 0:
			// The argument stream is released before stop runs, since stop takes no arguments.
			call.releaseInputStream();
			server.stop();
			try {
				// Passing true requests a normal-return stream, and nothing is written to it for a
				// void method.
				call.getResultStream(true);
				return;
			} catch (IOException e) {
				throw new MarshalException("error marshalling return", e);
			}
		default:
			throw new UnmarshalException("invalid method number");
		}
	}

	public Operation[] getOperations() {
		return (Operation[]) operations.clone();
	}

	static {
		operations = new Operation[] { new Operation(
				"void stop()") };
	}

	private static final long interfaceHash = 6558518052062439633L;
}
