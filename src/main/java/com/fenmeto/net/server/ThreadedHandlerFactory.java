/*
 * Pool factory whose objects are handler threads: each is made from the subclass's handler class,
 * given the subclass's name and started before the pool gets it.
 */
package com.fenmeto.net.server;

import com.fenmeto.net.server.pool.PooledObject;
import com.fenmeto.net.server.pool.PooledObjectFactory;

public abstract class ThreadedHandlerFactory implements PooledObjectFactory {
	
	public PooledObject createObject() throws Exception {
		// Needs a public no-argument constructor, and the class must extend ThreadedSocketHandler
		// or the cast fails.
		ThreadedSocketHandler ret = (ThreadedSocketHandler) getSocketHandlerClass().newInstance();
		ret.setName(getName());
		ret.start();
		return ret;
	}

	public void init() throws Exception {
	}
	
	public abstract Class getSocketHandlerClass();

	public abstract String getName();

}
