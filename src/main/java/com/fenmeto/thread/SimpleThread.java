package com.fenmeto.thread;

import org.apache.log4j.Logger;

public abstract class SimpleThread {
	static Logger logger = Logger.getLogger(SimpleThread.class);
	private boolean running = false;
	private boolean paused = false;
	private long waitTime = 0;
	private boolean processOnStart = false;
	private boolean processAndStop = false;
	private boolean started = false;
	private volatile boolean processed = false;
	private volatile boolean processing = false;
	private Thread thread;
	private Runner runner;

	private class Runner implements Runnable {

		@Override
		public void run() {
			try {
				while (running) {
					// Equivalent to processOnStart || started, so the first pass skips process()
					// unless processOnStart is set.
					if ((processOnStart && started == false) || started) {
						if (!paused) {
							processing = true;
							process();
							processing = false;
							processed = true;
						}
					}
					started = true;
					// Wait on the outer instance so that wake(), stop() and resume() can notify this loop.
					synchronized (SimpleThread.this) {
						if (running) {
							// Only a pass that actually ran process() sets processed, so paused
							// passes never end a processAndStop thread.
							if (processAndStop && processed) {
								running = false;
							} else {
								try {
									// A waitTime of 0 waits until notified, so the loop then
									// cycles only on wake(), resume() or stop(); an interrupt just
									// rechecks running.
									SimpleThread.this.wait(waitTime);
								} catch (InterruptedException ex) {

								}
							}
						}
					}
				}
			} finally {
				// Runs on the worker thread even if process() throws, so destroy() follows every
				// exit from the loop.
				started = false;
				processing = false;
				destroy();
			}

		}
	}

	public void restart() {
		Thread old = thread;
		try {
			stop();
			// The old worker ends its pass and destroy() before start() marks the new one running.
			if (old != null && old != Thread.currentThread()) {
				old.join();
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} finally {
			start();
		}
	}

	public synchronized void wake() {
		notifyAll();
	}

	public synchronized void start() {
		if (running) {

			if (thread != null && thread.isAlive()) {
				logger.info("Start called on [" + getName() + "] but thread is already running.  Request ignored");
				return;
			} else {
				logger.warn("Start called on [" + getName()
						+ "] but thread is marked as running, although the internal thread mechanism is not active.  Current thread will be stopped.");
				// Interrupting a dead or null thread does nothing; startThread() then replaces it.
				forceStop();
			}
		}

		startThread();
	}

	public synchronized void stop() {
		if (!running) {

			if (thread != null && thread.isAlive()) {
				logger.warn(
						"Stop command recorded for [].  Thread is not marked as running, but is detected as alive.  Thread will be killed");
				thread.interrupt();
			} else {
				logger.info("Stop called on [" + getName() + "] but thread is not running.  Request ignored");
			}
		}
		// The loop sees this after its current process() call, then runs destroy(); stop() does
		// not wait for that.
		running = false;
		notifyAll();
	}

	public synchronized void pause() {
		if (paused) {
			logger.info("Pause called on [" + getName() + "] but thread is already paused.  Request ignored");
		}
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		notifyAll();
	}

	private void forceStop() {
		if (thread != null) {
			thread.interrupt();
		}
	}

	private void startThread() {
		// init() runs on the caller's thread, under this object's lock, before the worker starts.
		this.init();
		runner = new Runner();
		thread = new Thread(runner, getName());
		running = true;
		// A processAndStop thread started again processes again
		processed = false;
		thread.start();
	}

	public boolean isProcessOnStart() {
		return processOnStart;
	}

	public void setProcessOnStart(boolean processOnStart) {
		this.processOnStart = processOnStart;
	}

	public long getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isProcessing() {
		return processing;
	}

	public boolean isProcessAndStop() {
		return processAndStop;
	}

	public void setProcessAndStop(boolean processAndStop) {
		this.processAndStop = processAndStop;
	}

	/**
	 * This is the process function, this function is called on each cycle of
	 * the running thread.
	 */
	public abstract void process();

	/**
	 * This function is to initialize the thread.
	 */
	public abstract void init();

	/**
	 * This function is called when the thread is stopped.
	 */
	public abstract void destroy();

	/**
	 * This functions returns the name of the thread.
	 * 
	 * @return the thread name
	 */
	public abstract String getName();

}
