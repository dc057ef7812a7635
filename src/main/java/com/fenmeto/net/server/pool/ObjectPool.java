/*
 * Keeps a stack of idle PooledObjects made by a PooledObjectFactory and lends them out, counting
 * loans in onLoan. The first borrowObject or returnObject runs init, which fills the stack with
 * minIdle objects and starts a Reaper thread that destroys idle objects above maxIdle every
 * reapPoll ms. When the stack is empty, a new object is made while onLoan is below maxIdle; past
 * that, Config.whenExhaustedAction chooses between failing, waiting for a return, or growing.
 * Stack and counter changes happen under the pool's monitor, which returnObject and reap notify to
 * wake waiting borrowers.
 */
package com.fenmeto.net.server.pool;

import java.util.Iterator;
import java.util.Stack;

import org.apache.log4j.Logger;

public class ObjectPool
{
	Logger logger = Logger.getLogger(ObjectPool.class);
	
	/**
	 * Values for Config.whenExhaustedAction, acted on in borrowObject once getNextObject finds
	 * nothing.
	 */
	public static final int WHEN_EXHAUSTED_FAIL  = 0;
	public static final int WHEN_EXHAUSTED_WAIT  = 1;
	public static final int WHEN_EXHAUSTED_GROW  = 2;
	
	private volatile Stack<PooledObject> objects;
	/**
	 * Objects handed out and not yet returned; raised when lending and lowered in returnObject
	 * even when the returned object is destroyed.
	 */
	private volatile int onLoan = 0;
	private Config config;
	private volatile boolean initialised;
	private volatile boolean destroyed;
	private PooledObjectFactory factory;
	private Reaper reaper;
	
	public ObjectPool(Config config, PooledObjectFactory factory)
	{
		this.config = config;
		this.factory = factory;
	}
	
	/**
	 * Read live by the pool on each use; reapPoll and maxWait are milliseconds, as passed to
	 * Object.wait.
	 */
	public static class Config
	{
		public int  maxIdle   = 10;
		public int  minIdle   = 1;
		public long reapPoll  = 300000;
		public long maxWait   = 5000;
		public boolean testOnBorrow = false; 
		public boolean testOnReturn = false;
		public int whenExhaustedAction = WHEN_EXHAUSTED_GROW;
	}

	/**
	 * Runs through assertInitialised; factory.init comes before any createObject, and on failure a
	 * started reaper is stopped, the cause is wrapped, and initialised stays false so the next
	 * call tries again.
	 */
	private synchronized void init() throws ObjectPoolException
	{
		logger.info("Initialising object pool...");
				
		if( config == null )
			throw new ObjectPoolException("Cannot use the ObjectPool without a ObjectPool.Config");

		try
		{
			PooledObject object;
			factory.init();
			
			objects = new Stack<PooledObject>();
			
			object = null;

			// With minIdle 0 the stack starts empty and objects are made on demand.
			for( int i = 0; i < config.minIdle; i++ )
			{
				object = createObject();
				objects.push(object);
			}
			
			logger.info("Starting object reaper...");
			
			reaper = new Reaper("Object Pool Reaper");
			reaper.start();
			
			initialised = true;
		}
		catch( Exception  e )
		{
			if( reaper != null )
				reaper.finish();
			
			throw new ObjectPoolException(e);
		}
	}
	
	private void assertInitialised() throws ObjectPoolException
	{
		if( initialised == false )
		{
			init();
		}
	}
	
	/**
	 * Leaves config null, so the first borrow or return throws from init.
	 */
	public ObjectPool()
	{}
	
	/**
	 * Calls reap every reapPoll ms until finish; the first pass only waits, so nothing is reaped
	 * at start.
	 */
	class Reaper extends Thread
	{
		boolean running = false;
		boolean firstRun = true;
		
		public Reaper() 
		{
		}

		public Reaper(String name) 
		{
			super(name);
		}

		public void run() 
		{
			running = true;
			
			while( running )
			{
				if( firstRun == false )
					reap();
				else
					firstRun = false;

				// running is checked again under the lock so a finish that lands after the loop
				// test is not missed, and finish's notifyAll ends a wait early.
				synchronized (this)
				{
					if( running )
					{
						try
						{
							this.wait(config.reapPoll);
						}
						catch( InterruptedException e )
						{}
					}
				}
			}
		}
		
		synchronized void finish()
		{
			if( running == true )
			{
				running = false;
				this.notifyAll();
			}
		}
	}
	
	/**
	 * Pops idle objects from the top until at most maxIdle remain, e.g. 13 idle with maxIdle 10
	 * destroys 3; the notifyAll wakes borrowers waiting on the pool.
	 */
	synchronized void reap()
	{
		try
		{
			if( logger.isDebugEnabled() )
				logger.debug("Reaper looking for extra objects...");
			
			PooledObject object = null;
			
			while( objects.size() > config.maxIdle )
			{
				object = objects.pop();
				destroyObject(object);
			}
		}
		finally
		{
			notifyAll();
		}
	}
	
	/**
	 * Initialises lazily, then asks getNextObject; whenExhaustedAction applies only when that
	 * returns null.
	 */
	public synchronized PooledObject borrowObject() throws ObjectPoolException
	{
		if( logger.isDebugEnabled() )
			logger.debug("Object borrow requested");
		
		assertInitialised();
		
		PooledObject object = getNextObject();

		if( object == null )
		{
			if( logger.isDebugEnabled() )
				logger.debug("No objects avaliable");
			
			if( config.whenExhaustedAction == ObjectPool.WHEN_EXHAUSTED_WAIT )
			{
				long time = System.currentTimeMillis();

				// Being woken does not guarantee a free object, so the wait goes on for the rest
				// of maxWait until one is free
				while( object == null )
				{
					// The wait gets the time left: with maxWait 5000 and 1200 ms gone it waits up
					// to 3800, and Math.max keeps it at least 1 because wait(0) means no timeout.
					try 
					{
						if( logger.isDebugEnabled() )
							logger.debug("Waiting for an object...");
						
						// With maxWait 0 there is no timeout, and the timeout check below is
						// skipped.
						wait(config.maxWait > 0 ? Math.max(1, config.maxWait - (System.currentTimeMillis() - time)) : 0);
						
						if( logger.isDebugEnabled() )
							logger.debug("Stopped waiting for an object...");
					} 
					catch( InterruptedException e )
					{}

					// Interrupts are swallowed, so an interrupted borrower only re-checks the time
					// and the stack.
					if( config.maxWait > 0 && (System.currentTimeMillis() - time) >= config.maxWait)
					{
						throw new ObjectPoolException("Timeout waiting for pooled object");
					}

					object = getNextObject();
				}
			}
			else if( config.whenExhaustedAction == ObjectPool.WHEN_EXHAUSTED_GROW )
			{
				// Grown objects count as loans like the rest, so returning them can push the idle
				// stack past maxIdle until the next reap.
				object = createObject();
				onLoan ++;
			}
			else
			{
				throw new ObjectPoolException("Pool exhaused.  No free objects.");
			}
		}

		return object;
	}
	
	/**
	 * Caller holds the pool lock. Returns null only when the stack is empty and onLoan has reached
	 * maxIdle; createObject failures propagate.
	 */
	private PooledObject getNextObject() throws ObjectPoolException
	{
		PooledObject object = null;
		
		if( logger.isDebugEnabled() )
			logger.debug("Looking for the next available object");

		if( objects.size() > 0 )
		{
			object = objects.pop();
			// With testOnBorrow an idle object is validated too; one that fails is destroyed and
			// the next one is looked for.
			if( config.testOnBorrow )
			{
				boolean valid = false;
				try
				{
					valid = object.validate();
				}
				catch( Exception e )
				{}
				if( !valid )
				{
					destroyObject(object);
					// Repeats until a valid object is popped, the stack empties, or a new one is
					// made; the destroyed object is not counted as on loan.
					return getNextObject();
				}
			}
			onLoan ++;
		}
		else
		{
			if( logger.isDebugEnabled() )
				logger.debug("No free objects, checking max size");
			
			// E.g. maxIdle 10 with 10 on loan gives null, leaving the choice to borrowObject.
			if( onLoan < config.maxIdle )
			{
				if( logger.isDebugEnabled() )
					logger.debug("Attempting to create new object");
				
				object = createObject();
				onLoan ++;
			}
		}

		return object;
	}

	/**
	 * Failures from the factory, init or validation are wrapped in ObjectPoolException; a new
	 * object failing validation is removed first.
	 */
	private PooledObject createObject() throws ObjectPoolException
	{
		if( logger.isDebugEnabled() )
			logger.debug("Creating a new object");
		
		PooledObject object = null;
		
		try
		{
			object = factory.createObject();

			if( logger.isDebugEnabled() )
				logger.debug("Created a new object " + object.getClass().getName() + ". Initialising...");
			
			object.init();

			if( logger.isDebugEnabled() )
				logger.debug("Object initialised");
			
			// getNextObject validates the objects it takes from the stack.
			if( config.testOnBorrow )
			{
				if( object.validate() == false )
				{
					object.remove();
					throw new ObjectPoolException("Object could not be validated");
				}
			}

			return object;
		}
		catch( Exception e )
		{
			throw new ObjectPoolException(e);
		}
	}
	
	/**
	 * The finally block lowers onLoan and wakes waiters whether the object is kept or destroyed;
	 * an exception from validate is treated like a failed check.
	 */
	public synchronized void returnObject(PooledObject object) throws ObjectPoolException
	{
		if( logger.isDebugEnabled() )
			logger.debug("Return object requested");

		assertInitialised();
		
		try
		{
			if( destroyed )
			{
				destroyObject(object);
			}
			else if( config.testOnReturn )
			{
				if( object.validate() == false )
					destroyObject(object);
				else
					objects.push(object);
			}
			else
			{
				objects.push(object);
			}
		}
		catch( Exception e )
		{
			destroyObject(object);
		}
		finally
		{
			onLoan--;
			notifyAll();
		}
	}
	
	/**
	 * Errors from remove are logged, not thrown, so the loops in reap and destroy carry on.
	 */
	private void destroyObject(PooledObject object)
	{
		if( logger.isDebugEnabled() )
			logger.debug("Destroying object");
		
		try
		{
			object.remove();
		}
		catch( Exception e )
		{
			logger.error("Destroy object failed", e);
		}
	}
	
	protected void finalize() throws Throwable 
	{
		if( logger.isDebugEnabled() )
			logger.debug("Object pool being finalized");
		
		// With maxIdle 0, reap removes every idle object before the reaper is stopped.
		config.maxIdle = 0;
		reap();

		reaper.finish();
		
		super.finalize();
	}
	
	/**
	 * Stops the reaper and removes idle objects. Objects on loan are removed when they are returned.
	 */
	public synchronized void destroy()
	{
		destroyed = true;
		if( reaper != null )
			reaper.finish();
		
		// objects is null when init never ran.
		if( objects != null )
		{
			Iterator i = objects.iterator();
			PooledObject object = null;
			
			while( i.hasNext() )
			{
				object = (PooledObject) i.next();
				destroyObject(object);
			}
		}
	}
}
