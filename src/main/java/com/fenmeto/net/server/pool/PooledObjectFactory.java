/*
 * Makes objects for the pool: init runs at the start of pool initialisation, then createObject
 * makes each pooled object.
 */
package com.fenmeto.net.server.pool;

public interface PooledObjectFactory 
{
	void init() throws Exception;
	PooledObject createObject() throws Exception;
}
