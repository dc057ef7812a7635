/*
 * A watchdog thread that tracks registered handler executions and logs a warning, with the working
 * thread's stack trace, for any execution that has run longer than maxRunTime milliseconds.
 * Callers register a handler, event and thread before the work and unregister the same triple
 * afterwards. The run loop wakes every checkTime milliseconds and scans the shared synchronized
 * list. It resets each reported subject's lastObservation, so a long execution is reported again
 * only after a further maxRunTime. start returns only once run has built the list and set running,
 * and finish ends the loop.
 */
package com.fenmeto.event;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class HandlerObserver extends Thread {

	private boolean running = false;

	private long maxRunTime = 60000;

	private long checkTime = 5000;

	private Logger logger = Logger.getLogger(HandlerObserver.class);

	/**
	 * Built in run rather than in the constructor, so registering before start finds it still
	 * null.
	 */
	private List<HandlerSubject> subjects = null;

	public HandlerObserver() {
		super();
	}

	public HandlerObserver(Runnable target, String name) {
		super(target, name);
	}

	public HandlerObserver(Runnable target) {
		super(target);
	}

	public HandlerObserver(String name) {
		super(name);
	}

	public HandlerObserver(ThreadGroup group, Runnable target, String name, long stackSize) {
		super(group, target, name, stackSize);
	}

	public HandlerObserver(ThreadGroup group, Runnable target, String name) {
		super(group, target, name);
	}

	public HandlerObserver(ThreadGroup group, Runnable target) {
		super(group, target);
	}

	public HandlerObserver(ThreadGroup group, String name) {
		super(group, name);
	}

	private static final class HandlerSubject {
		private EventHandler handler;

		private Event event;

		private Thread executionThread;

		private long observationStart;

		private long lastObservation;

		String id = null;

		@Override
		public boolean equals(Object obj) {
			return getId().equals(((HandlerSubject) obj).getId());
		}

		@Override
		public int hashCode() {
			return getId().hashCode();
		}

		/**
		 * Identity is the handler name joined with the thread id, built once and cached. The event
		 * and timestamps play no part in it, so unRegisterHandler can remove an entry using a
		 * freshly built subject. For example, handler "audit" on thread 12 gives "audit12".
		 */
		public synchronized String getId() {
			if (id == null) {
				id = handler.getName() + executionThread.getId();
			}
			return id;
		}

		public Thread getExecutionThread() {
			return executionThread;
		}

		public void setExecutionThread(Thread executionThread) {
			this.executionThread = executionThread;
		}

		public EventHandler getHandler() {
			return handler;
		}

		public void setHandler(EventHandler handler) {
			this.handler = handler;
		}

		public long getObservationStart() {
			return observationStart;
		}

		public void setObservationStart(long observationStart) {
			this.observationStart = observationStart;
		}

		public Event getEvent() {
			return event;
		}

		public void setEvent(Event event) {
			this.event = event;
		}

		public long getLastObservation() {
			return lastObservation;
		}

		public void setLastObservation(long lastObservation) {
			this.lastObservation = lastObservation;
		}

		/**
		 * Both timestamps take the same current time, so the first warning measures from
		 * registration.
		 */
		static HandlerSubject Subject(EventHandler handler, Event event, Thread thread) {
			HandlerSubject subject = new HandlerSubject();
			subject.setEvent(event);
			subject.setExecutionThread(thread);
			subject.setHandler(handler);
			subject.setObservationStart(System.currentTimeMillis());
			subject.setLastObservation(subject.getObservationStart());
			return subject;
		}

	}

	public void run() {
		subjects = Collections.synchronizedList(new LinkedList<HandlerSubject>());

		this.running = true;
		while (this.running) {
			synchronized (this) {
				try {
					// wait releases this monitor so register, unregister and finish can run, and
					// the notifyAll in finish cuts the wait short.
					wait(checkTime);
				} catch (InterruptedException e) {
					logger.warn("Handler Observer interrupted during wait", e);
					this.running = false;
				}
				if (this.running && subjects.size() > 0) {
					long time = System.currentTimeMillis();
					Iterator<HandlerSubject> i = subjects.iterator();
					long running = 0;
					long totalRunning = 0;
					while (i.hasNext()) {
						HandlerSubject subject = i.next();
						// running counts from the last warning, while totalRunning counts from
						// registration and is what gets logged. With maxRunTime 60000 and
						// checkTime 5000, a subject is first reported at the first check after
						// 60000 ms. After that it is reported about every further 60000 ms while
						// it stays registered.
						running = (time - subject.lastObservation);
						totalRunning = (time - subject.observationStart);
						if (running > maxRunTime) {
							logger.warn(getLogEntry(subject, totalRunning));
							subject.lastObservation = time;
						}
					}
				}
			}
		}
	}

	private String getLogEntry(HandlerSubject subject, long running) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("EventHandler [");
		buffer.append(subject.getHandler().getName());
		buffer.append("] in Thread [");
		buffer.append(subject.executionThread.getName());
		buffer.append("] has been processing Event [");
		buffer.append(subject.getEvent().getId());
		buffer.append("] for [");
		buffer.append(running);
		buffer.append("] milliseconds, which is longer than the allowed time of [");
		buffer.append(maxRunTime);
		buffer.append("] milliseconds.");
		// The trace is taken when the log entry is built, so it shows where the thread is now. A
		// thread that has ended yields an empty array, which produces the "No recent trace" text.
		StackTraceElement trace[] = subject.getExecutionThread().getStackTrace();
		if (trace != null && trace.length > 0) {
			buffer.append("\n\tThe stack trace for this handler is:");
			for (int i = 0; i < trace.length; i++) {
				buffer.append("\n\t\t");
				buffer.append(trace[i].getClassName());
				buffer.append(".");
				buffer.append(trace[i].getMethodName());
				buffer.append("(");
				buffer.append(trace[i].getFileName());
				buffer.append(":");
				if (trace[i].isNativeMethod()) {
					buffer.append("Native Code");
				} else {
					buffer.append(trace[i].getLineNumber());
				}
				buffer.append(")");
			}
			buffer.append("\n");
		} else {
			buffer.append("\n\tNo recent trace available");
		}
		return buffer.toString();
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Clearing the flag alone would leave run asleep for up to checkTime; notifyAll wakes it to
	 * exit.
	 */
	public synchronized void finish() {
		running = false;
		notifyAll();
	}

	synchronized void registerHandler(EventHandler handler,Event event,  Thread thread) {
		subjects.add(HandlerSubject.Subject(handler, event, thread));
	}

	synchronized void unRegisterHandler(EventHandler handler, Event event, Thread thread) {
		subjects.remove(HandlerSubject.Subject(handler, event, thread));
	}

	/**
	 * Blocks the caller, polling every 100 ms with the monitor released, until run has set running
	 * and created the subject list.
	 */
	synchronized public void start() {
		super.start();
		while (!running) {
			try {
				wait(100);
			} catch (InterruptedException ignore) {
				ignore.printStackTrace();
			}
		}
	}

	public long getMaxRunTime() {
		return maxRunTime;
	}

	public void setMaxRunTime(long maxRunTime) {
		this.maxRunTime = maxRunTime;
	}

	public long getCheckTime() {
		return checkTime;
	}

	public void setCheckTime(long checkTime) {
		this.checkTime = checkTime;
	}

}
