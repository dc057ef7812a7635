package com.fenmeto.poller;

import com.fenmeto.poller.config.IPollerConfig;
import com.fenmeto.poller.error.JobMoveException;
import com.fenmeto.poller.error.PollerException;
import com.fenmeto.poller.remote.IPollerController;
import com.fenmeto.poller.remote.RemoteController;

import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base poller. One thread asks the job factory for pickup jobs, marks each one in process,
 * processes it, waits for completion, then sleeps pollSleep msec when there was no work.
 * Subclasses supply job movement, processing and error hooks.
 */
public abstract class AbstractPoller implements IPoller {

	private Logger logger = Logger.getLogger(AbstractPoller.class);
	private long pollSleep = 1500; // Default 1.5 sec
	/**
	 * Caps the jobs taken in one cycle. With 1000 and a list of 2500, the first 1000 are processed
	 * and the rest are left for a later poll.
	 */
	private int maxQueueLength = 1000;
	private long startTime;

	private Runner runner = null;
	private Thread pollThread = null;
	private String name;
	private boolean retryOnError = true;
	private boolean alwaysWait = false;
	private boolean runImmediately=false;
	private boolean preparePickupOnStart = true;		
	private boolean initialized=false;	
	private boolean shutdownHook=false;
	/**
	 * Guards stop(), so a second call, for example from the shutdown hook after a manual stop,
	 * only logs.
	 */
	private boolean stopped=false;

	// RMI components
	private Registry registry;
	private int rmiPort;
	private boolean remoteControl = false;
	private IPollerController remoteController;

	private IPollerSource source;
	private IPollerJobFactory jobFactory;
	private IPollerConfig config;
	private Thread shutdownThread = null;
	// Time to wait for notification from all jobs that they are complete
	private long cycleTimeout = 0;

	public AbstractPoller() {
		super();
		// Replaced so that log output names the concrete subclass.
		logger = Logger.getLogger(this.getClass());
	}

	/**
	 * @return Maximum number of jobs that can be pulled down the queue in a
	 *         single poll cycle
	 * @deprecated use of maxqueuelength is deprecated and this value should be
	 *             set to 1
	 */
	@Deprecated
	public int getMaxQueueLength() {
		return this.maxQueueLength;
	}

	/**
	 * @param maxQueueLength the maxQueueLength to set
	 * @deprecated use of maxqueuelength is deprecated and this value should be
	 *             set to 1
	 */
	@Deprecated
	public void setMaxQueueLength(int maxQueueLength) {
		this.maxQueueLength = maxQueueLength;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public long getPollSleep() {
		return pollSleep;
	}

	@Override
	public void setPollSleep(long pollSleep) {
		this.pollSleep = pollSleep;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @return the runImmediately
	 */
	public boolean isRunImmediately() {
		return runImmediately;
	}

	/**
	 * @param waitOnStart the runImmediately to set
	 */
	public void setRunImmediately(boolean waitOnStart) {
		this.runImmediately = waitOnStart;
	}

	/**
	 * Runs only once until setInitialized(false) is called. It falls back to DefaultPollerSource
	 * when no source is set. jobFactory must be set beforehand.
	 */
	@Override
	public synchronized void init() throws PollerException {
		if(!initialized){
			if(source == null) 
				source = new DefaultPollerSource();
			source.init();
			jobFactory.init(source,this);
	
			logger.info("Initialising poller [" + name + "]");
			initialized = true;
		}
	}
	
	@Override
	public synchronized void start() throws PollerException {
		// This call may be redundant if the poller is already initialised
		init();

		logger.info("Starting poller [" + name + "]");
		// Call start initialization for all concrete classes
		onStart();

		if (remoteControl) {
			try {
				// Remote controller management
				logger.info("Creating remote control for poller [" + name + "]");
				if(remoteController  == null)
					remoteController = new RemoteController(this);
				else if (stopped)
					// stop unexported the controller; a poller started again exports it again
					UnicastRemoteObject.exportObject(remoteController, 0);
				logger.info("Binding remote controller [" + remoteController.getClass().getName() + "] to port [" + rmiPort + "]");
				// Creates a registry in this JVM on rmiPort; a port that cannot be used ends
				// start() with PollerException.
				registry = LocateRegistry.createRegistry(rmiPort);
				// Bound under the controller's class name, which is the same key stop() unbinds.
				registry.rebind(remoteController.getClass().getName(),
						remoteController);
			} catch (RemoteException ex) {
				throw new PollerException(ex);
			}
		}

		if (isShutdownHook()) {
			logger.info("Registering shutdown hook for poller [" + getName() + "]");
			// The hook calls stop() with a 10 second timeout.
			shutdownThread = new Thread(new Killer(),getName()+ "[Shutdown Hook]");
			Runtime.getRuntime().addShutdownHook(shutdownThread);
		}else
			logger.info("No shutdown hook registered for poller [" + getName() + "]");
		
		// initialization has finished.  Start the poller thread.
		logger.info("Commencing poll thread");
		// The caller holds the runner's monitor before starting the thread, so the notifyAll in
		// run() cannot fire before wait() here. start() returns only once the poll thread is
		// running.
		runner = new Runner(this);
		synchronized (runner) {
			pollThread = new Thread(runner, name);
			pollThread.start();
			try {
				runner.wait();
			} catch (InterruptedException ex) {
				throw new PollerException(ex);
			}
		}
		// Cleared so that a poller started again can be stopped again.
		stopped=false;
		logger.info("Poller [" + name + "] with pollerThread ["
				+ pollThread + "] started");
	}


	@Override
	public synchronized void stop(long timeout) {
		if(!stopped){
			logger.info("Stopping poller [" + name + "] with wait timeout ["
					+ timeout + "]");
			// Ends the loop and waits up to timeout for outstanding jobs before destroy() runs.
			runner.finish(timeout);
			logger.info("Destroying poller [" + name + "]");
			destroy();

			
			if (remoteControl && registry != null) {
				try {
					logger.info("Unbinding remote controller [" + remoteController.getClass().getName() + "]");
						
					try {
						// force=true drops calls in progress; a controller that was never exported
						// only logs a warning.
						UnicastRemoteObject.unexportObject(remoteController, true);
					}catch(NoSuchObjectException ex) {
						logger.warn("IPoller Remote Controller not exported.  Ignoring RMI Unicast Export");
					}
					registry.unbind(remoteController.getClass().getName());
					// The registry is unexported too, so that a later start can create it again.
					UnicastRemoteObject.unexportObject(registry, true);
					logger.info("Remote controller [" + remoteController.getClass().getName() + "] unbound");
						
				} catch (RemoteException ex) {
					logger.error("Error unbinding rmi registry",ex);
				} catch (NotBoundException ex) {
					logger.warn("RMI registry not bound",ex);
			
				}
			}
	
			stopped=true;
			logger.info("Poller STOP command completed\n\n");
		}else
			logger.info("Stop called on poller [" + name + "] but poller already stopped");

	}

	/**
	 * Body of the poll thread. running is volatile because finish() clears it from another thread
	 * while the loop reads it.
	 */
	private final class Runner implements Runnable {
		private volatile boolean running = false;
		private final IPoller parent;

		public Runner(IPoller parent) {
			super();
			this.parent = parent;
		}

		public void run() {
			List<IPollerJob> jobList = null;
			running = true;
			// When alwaysWait is false the first cycle polls at once; otherwise it sleeps first
			// unless runImmediately is set.
			boolean wait = alwaysWait;

			startTime = System.currentTimeMillis();

			synchronized (this) {
				// Signal to the main poller that this thread has started
				this.notifyAll();
			}
			logger.info("Poller thread started");

			if (preparePickupOnStart) {
				try {
					preparePickupDirectory();
				} catch (PollerException ex) {
					// A failed pickup reset ends the thread before any polling happens.
					running = false;
					handleException(ex);
				}
			}

			while (running) {
				try {
					if (logger.isDebugEnabled())
						logger.debug(name + " polling for files/jobs/tasks.");
					jobList = null;
					// runImmediately forces one poll even when a sleep is due, and it is cleared
					// so it applies only once.
					if (wait == false || runImmediately) {
						runImmediately=false;
						// Get any files/jobs ready for the pick up
						// IPoller job specific operations prior to a polling
						prepareForPoll();
						int remainingJobs = getJobsRemaining();
						if (remainingJobs != 0) {
							logger.warn("Poller [" + name + "] commencing polling with "
									+ remainingJobs + " jobs still remaining from previous poll!");
						}
						jobList = jobFactory.getPickupJobs(source,parent);

						// A null or empty list sets wait, so the thread sleeps before polling
						// again.
						if (jobList != null && jobList.size() > 0) {
							// After finding work, the next cycle polls at once unless alwaysWait
							// is set.
							wait = alwaysWait;
							int count = 0;
							
							Iterator<IPollerJob> itrJobs = jobList.iterator();
							// running is rechecked for each job, so finish() stops a batch between
							// jobs.
							while (itrJobs.hasNext() && running) {
								IPollerJob job = itrJobs.next();
								try {
									// markInProcess may return a different job object. That object
									// is the one processed, handled and retried; if the marking
									// itself fails, the original job is used.
									job = markInProcess(job,source,jobFactory);
									process(job);
								} catch (Exception ex) {
									handleException(ex, job);
									// A failed job is put back for pickup. A failure while doing
									// so is reported and the batch continues.
									if (retryOnError) {
										try {
											markForPickup(job,source,jobFactory);
										} catch (Exception ex1) {
											handleException(ex1, job);
										}
									}
								}
								count++;
								// Loop breaker
								if (count >= maxQueueLength) {
									logger.info("maxQueueLength [" + maxQueueLength
											+ "] reached. Total jobList size ["
											+ jobList.size() + "].");
									break;
								}
							}

							
							// Skipped after finish(), which does its own wait using the stop
							// timeout.
							if (running) {
								try {
									// Wait for all jobs to be process prior to
									// clean up of old jobs
									waitForProcessCompletion(cycleTimeout);
								} catch (Exception ex) {
									handleException(ex);
								}
							}
						} else
							wait = true;

					}

					if (wait) {
						synchronized (this) {
							// running is rechecked under the lock so that a stop between cycles is
							// not missed. finish()'s notifyAll cuts the sleep short.
							if (running) {
								try {
									// Reset so the following cycle polls once this sleep ends.
									wait = false;
									if (logger.isDebugEnabled())
										logger.debug("[" + name + "] waiting "
												+ "with pollSleep of ["
												+ getPollSleep() + "] msec");
									this.wait(getPollSleep());
								} catch (InterruptedException ignore) {
									// An interrupt here is probably ok
									handleException(ignore);
								}
							}

						}
					}
				} catch (Throwable t) {
					// Any other error is logged and followed by a sleep, so a failing poll does
					// not spin.
					logger.error(this.getClass().getName() + ":", t);
					wait = true;
				}
			}
			logger.info("Poller stopped");
		}

		/**
		 * Runs on the stopping thread while holding the runner's monitor, so the poll thread
		 * cannot begin a sleep until waitForProcessCompletion returns. The notifyAll then wakes
		 * any sleep already under way.
		 */
		protected synchronized void finish(long timeout) {
			running = false;
			try {
				waitForProcessCompletion(timeout);
			} catch (Exception ex) {
				logger.error("Poller's waitForProcessCompletion failed", ex);
			} finally {
				this.notifyAll();
			}

		}

		protected synchronized boolean isRunning() {
			return running;
		}

	}

	private final class Killer implements Runnable {
		/**
		 * Stop timeout in msec, 10 seconds.
		 */
		final long timeout = 10000;

		@Override
		public void run() {
			logger.info("Executing poller shutdown hook for ["
					+ getName() + "]");
			stop(timeout);

		}

	}

	/**
	 * Jobs left in process from an earlier run are put back for pickup so they run again. Any
	 * failure aborts the reset.
	 */
	private void preparePickupDirectory() throws PollerException {
		logger.info("Refreshing pickup directory");
		// Check the process directory to see if any process files exist.
		// Reset them up for restarting
		List<IPollerJob> jobs = jobFactory.getProcessJobs(source,this);
		if (jobs != null && jobs.size() > 0) {
			for (IPollerJob job : jobs) {
				markForPickup(job,source,jobFactory);
			}
		}

	}

	/**
	 * Mark the selected job as in process so it is not processed twice
	 * simultaneously
	 * 
	 * @param job the IPollerJob reference
	 * @param factory the reference to the factory of available job types  
	 * @throws JobMoveException
	 */
	public abstract IPollerJob markInProcess(IPollerJob job,
			IPollerSource source, IPollerJobFactory factory)
	throws JobMoveException;

	/**
	 * Mark the selected job for pick up. This method is called when the job
	 * retry on error option is set.
	 * 
	 * @param job the IPollerJob object reference
	 * @param factory the reference to the factory of available job types 
	 * @throws JobMoveException
	 */
	public abstract IPollerJob markForPickup(IPollerJob job,
			IPollerSource source, IPollerJobFactory factory)
	throws JobMoveException;

	/**
	 * @return the number of jobs still outstanding from the previous poll
	 * @throws PollerException
	 */
	public abstract int getJobsRemaining() throws PollerException;

	/**
	 * Defines the functional operation of the poller
	 * 
	 * @param job the IPollerJob reference to use to perform the IPoller
	 * cycle 
	 * @throws PollerException
	 */
	public abstract void process(IPollerJob job) throws PollerException;

	/**
	 * Invoke clean up operations associated with the successful processing of
	 * each poller job in the queue by the process() method
	 * 
	 * 
	 * @param timeout
	 *            the number of msecs to wait for each job to signal completion
	 * 
	 * @return the remaining wait time
	 * @throws PollerException
	 */
	public abstract long waitForProcessCompletion(long timeout)
	throws PollerException;

	/**
	 * 
	 * Called by the implementation class if a job is not classed as "done" on
	 * it own after the supplied timeout period has expired
	 * 
	 * @throws PollerException
	 */
	public abstract void handleTimeout() throws PollerException;

	/**
	 * Called by a poller during execution allowing the application logic to
	 * perform job specific operations before polling commences
	 * 
	 * @throws PollerException
	 */
	public abstract void prepareForPoll() throws PollerException;

	/**
	 * Allows the programmer to provide the logic for handling an exception in
	 * the context of the job but prior to any retry operation
	 * 
	 * @param ex
	 * @param job
	 */
	public abstract void handleException(Exception ex, IPollerJob job);

	/**
	 * General exception handling this is used for IPoller actions outside the
	 * job processing phase
	 * 
	 * @param ex
	 */
	public abstract void handleException(Exception ex);

	/**
	 * Called prior to a poller thread starting
	 * 
	 * @throws PollerException
	 */
	public abstract void onStart() throws PollerException;

	/**
	 * Called prior to the poller being stopped from a STOP command.
	 */
	public abstract void destroy();

	/**
	 * @return the retryOnError
	 */
	public boolean isRetryOnError() {
		return retryOnError;
	}

	/**
	 * @param retryOnError
	 *            the retryOnError to set
	 */
	public void setRetryOnError(boolean retryOnError) {
		this.retryOnError = retryOnError;
	}

	/**
	 * @return the alwaysWait
	 */
	public boolean isAlwaysWait() {
		return alwaysWait;
	}

	/**
	 * @param alwaysWait
	 *            the alwaysWait to set
	 */
	public void setAlwaysWait(boolean alwaysWait) {
		this.alwaysWait = alwaysWait;
	}

	/**
	 * @return the remoteControl
	 */
	public boolean isRemoteControl() {
		return remoteControl;
	}

	/**
	 * @param remoteControl
	 *            the remoteControl to set
	 */
	public void setRemoteControl(boolean remoteControl) {
		this.remoteControl = remoteControl;
	}

	/**
	 * @return the rmiPort
	 */
	public int getRmiPort() {
		return rmiPort;
	}

	/**
	 * @param rmiPort
	 *            the rmiPort to set
	 */
	public void setRmiPort(int rmiPort) {
		this.rmiPort = rmiPort;
	}

	/**
	 * @return the remoteController
	 */
	public IPollerController getRemoteController() {
		return remoteController;
	}

	/**
	 * @param remoteController
	 *            the remoteController to set
	 */
	public void setRemoteController(IPollerController remoteController) {
		this.remoteController = remoteController;
	}

	/**
	 * @return the preparePickupOnStart
	 */
	public boolean isPreparePickupOnStart() {
		return preparePickupOnStart;
	}

	/**
	 * @param preparePickupOnStart
	 *            the preparePickupOnStart to set
	 */
	public void setPreparePickupOnStart(boolean preparePickupOnStart) {
		this.preparePickupOnStart = preparePickupOnStart;
	}

	/**
	 * @return the cycleTimeout
	 */
	public long getCycleTimeout() {
		return cycleTimeout;
	}

	/**
	 * @param cycleTimeout
	 *            the cycleTimeout to set
	 */
	public void setCycleTimeout(long cycleTimeout) {
		this.cycleTimeout = cycleTimeout;
	}

	/**
	 * Must run before start(). rmiPort is read only when remote control is on. The configured
	 * controller class must extend RemoteController and have a no-argument constructor.
	 */
	@Override
	public void configure(IPollerConfig pollerConfig) throws PollerException {
		config = pollerConfig;
		
		setMaxQueueLength(config.getMaxQueueLength());
		setName(config.getName());
		setPollSleep(config.getPollSleep());
		setPreparePickupOnStart(config.isPreparePickupOnStart());
		setRetryOnError(config.isRetryOnError());
		setRemoteControl((config.isRemoteControl()));
		setCycleTimeout(config.getCycleTimeout());
		setAlwaysWait(config.isAlwaysWait());
		setRunImmediately(config.isRunImmediately());
		setShutdownHook(config.isShutdownHook());
		if (config.isRemoteControl()) {
			setRmiPort(config.getRmiPort());
			try {
				Class<?> clsController = Class.forName(config
						.getRemoteControlClass());
				RemoteController rc = (RemoteController) clsController
						.newInstance();
				rc.setPoller(this);
				setRemoteController(rc);
			} catch (Exception ex) {
				throw new PollerException(ex);
			}
		}


	}

	@Override
	/**
	 * @return the IPollerJobFactory reference used by this IPoller
	 */
	public IPollerJobFactory getJobFactory() throws PollerException {
		return jobFactory ;
	}

	/**
	 * @param factory the IPoller job factory to set
	 */
	public void setJobFactory(IPollerJobFactory factory){
		this.jobFactory = factory;
	}

	@Override
	/**
	 * @return the IPollerSource reference used by this IPoller
	 */
	public IPollerSource getSource() {
		return source;
	}

	public void setSource(IPollerSource source) {
		this.source = source;
	}

	/**
	 * Returns false until start() has created the runner.
	 */
	@Override
	public boolean isRunning() {
		if (runner != null) {
			return runner.isRunning();
		} else
			return false;
	}
	



	public boolean isShutdownHook() {
		return shutdownHook;
	}

	public void setShutdownHook(boolean shutdownHook) {
		this.shutdownHook = shutdownHook;
	}



	/**
	 * @return the config
	 */
	public final IPollerConfig getConfig() {
		return config;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Passing false lets init() run its setup again.
	 */
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}


	
}
