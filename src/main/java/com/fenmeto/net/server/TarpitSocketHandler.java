package com.fenmeto.net.server;

import com.fenmeto.cache.TTLCache;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * This <code>DoSSocketHandler</code> simply inserts a delay in handling the socket
 * request if a DoS condition is detected.
 */
public class TarpitSocketHandler extends DoSSocketHandler {

	private static Logger logger = Logger
			.getLogger(TarpitSocketHandler.class);

	private long untrustedTarpitTime = 20000;
	private long trustedTarpitTime = 20000;

	/**
	 * Construct with a collection of parameters regarding how to control DoS
	 * attacks.
	 * 
	 * @param handler
	 *            <code>ISocketHandler</code> handler to handle connection
	 *            if no DoS conditions exist.
	 * @param connectionCache
	 *            <code>TTLCache</code> cache for client connections.
	 * @param trustCache
	 *            <code>TTLCache</code> cache for trusted <code>InetAdrress</code>es
	 * @param connectionTTL
	 *            <code>long</code> milliseconds a client connection entry   will stay in the cache before it is removed.
	 * @param trustTTL <code>long</code> milliseconds a trusted IP entry will stay in the cache before
	 * it is removed.
	 * @param maxConnections <code>int</code> the maximum allowed connections in the connectionCache before DoS condition.
	 * @param untrustedTarpitTime
	 *            <code>long</code> the number of milliseconds that an
	 *            untrusted IP will be delayed prior to handling the request.
	 * @param trustedTarpitTime
	 *            <code>long</code> the number of milliseconds that a
	 *            trusted IP will be delayed prior to handling the request.
	 */
	public TarpitSocketHandler(ISocketHandler handler,
			TTLCache<RemoteConnection> connectionCache,
			TTLCache<InetSocketAddress> trustCache, long connectionTTL,
			long trustTTL, int maxConnections, long untrustedTarpitTime,
			long trustedTarpitTime) {
		super(handler, connectionCache, trustCache, connectionTTL, trustTTL,
				maxConnections);
		this.untrustedTarpitTime = untrustedTarpitTime;
		this.trustedTarpitTime = trustedTarpitTime;
	}

	/**
	 * Checks <code>Socket</code> request to determine whether a DoS condition exists.
	 * if so, the request is tarpitted.
	 * 
	 * @param server
	 *            <code>ISocketServer</code> server handling the request.
	 * @param socket
	 *            <code>Socket</code> requesting connection.
	 * @throws SocketServerException
	 *             on error.
	 */
	protected DoSState checkDoS(ISocketServer server, Socket socket)
			throws SocketServerException {
		DoSState state = super.checkDoS(server, socket);
		switch (state) {
		case EXISTS:

			long delay = untrustedTarpitTime;
			if (isTrusted(server, socket)) {
				delay = trustedTarpitTime;
			}
			logger
					.info("Remote host ["
							+ socket.getRemoteSocketAddress()
							+ "] has execeeded the allowed connection count ["
							+ maxConnections
							+ "] within the defined interval ["
							+ connectionTTL
							+ "] and will be delayed by ["
							+ delay
							+ "] milliseconds");
			getHandler().delay(delay);
			state = DoSState.OK;
			break;
		default:
			break;
		}
		return state;
	}
}
