/*
 * Demo connection handler thread. For each socket it logs the remote address, writes a greeting,
 * pauses, writes a farewell and closes the socket.
 */
package com.fenmeto.net.server.test;

import com.fenmeto.net.server.DefaultSocketHandlerResult;
import com.fenmeto.net.server.ISocketHandlerResult;
import com.fenmeto.net.server.ISocketServer;
import com.fenmeto.net.server.SocketServerException;
import com.fenmeto.net.server.ThreadedSocketHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TestSocketHandler extends ThreadedSocketHandler {
	
	public TestSocketHandler() {
		super();
	}

	public TestSocketHandler(Runnable target) {
		super(target);
	}

	/**
	 * TestHandlerFactory uses this constructor, passing the connection sequence id as the thread
	 * name.
	 */
	public TestSocketHandler(String name) {
		super(name);
	}

	public TestSocketHandler(ThreadGroup group, Runnable target) {
		super(group, target);
	}

	public TestSocketHandler(Runnable target, String name) {
		super(target, name);
	}

	public TestSocketHandler(ThreadGroup group, String name) {
		super(group, name);
	}

	public TestSocketHandler(ThreadGroup group, Runnable target, String name) {
		super(group, target, name);
	}

	public TestSocketHandler(ThreadGroup group, Runnable target, String name,
			long stackSize) {
		super(group, target, name, stackSize);
	}

	
	
	@Override
	protected ISocketHandlerResult handleSocketThread(final ISocketServer server, 
													  final Socket _socket)	
													  throws SocketServerException	{
		try {
			// The cast expects the remote address to be an InetSocketAddress, which is what TCP
			// sockets report.
			System.out.println("Test connection established from [" + ((InetSocketAddress)_socket.getRemoteSocketAddress()).getAddress().getHostAddress() +"]");
			// getBytes encodes with the platform default charset.
			_socket.getOutputStream().write("Hello there!  Please wait while I hack your system...".getBytes());
		
			// Keeps the connection open for five seconds between the two messages.
			Thread.sleep(5000);
			
			_socket.getOutputStream().write("Goodbye!".getBytes());
			// Output is shut down first, so the peer reads end of stream right after the farewell.
			_socket.shutdownOutput();
			_socket.shutdownInput();
			_socket.close();

			return new DefaultSocketHandlerResult();
		} catch (InterruptedException ex) {
			throw new SocketServerException(ex);
		} catch (IOException ex) {
			throw new SocketServerException(ex);
		}
	}


	@Override
	public void close() throws SocketServerException {
		super.close();
	}

}
