/*
 * Makes pooled objects by instantiating the handler class a subclass names, setting its name and
 * calling start before the pool gets it; init does nothing.
 */
package com.fenmeto.net.server.pop3;

import com.fenmeto.net.server.pool.ObjectPoolException;
import com.fenmeto.net.server.pool.PooledObject;
import com.fenmeto.net.server.pool.PooledObjectFactory;

public abstract class POP3PooledObjectFactory implements PooledObjectFactory 
{
	public PooledObject createObject() throws Exception
	{
		POP3SocketHandler handler = null;
		// Needs an accessible no-argument constructor and a POP3SocketHandler type, otherwise this
		// throws, and the pool's createObject wraps the error.
		handler = (POP3SocketHandler) getSocketHandlerClass().newInstance();
		handler.setName("POP3 Socket Handler");
		handler.start();
		
		return handler;
	}

	public abstract Class getSocketHandlerClass();

	public void init() throws ObjectPoolException 
	{}
}
