package com.fenmeto.net.server.pool;

/**
 * The pool calls init once after creation and remove when discarding.
 */
public interface PooledObject<E>
{
	/**
	 * Checks to see if the object is in a valid state
	 * @return True if the object is still OK, otherwise false
	 */
	boolean validate() throws Exception;

	/**
	 * Inititalises the object ready for use
	 * @throws Exception
	 */
	void init() throws Exception;
	
	/**
	 * Destroys the object
	 * @throws Exception
	 */
	void remove() throws Exception;
}
