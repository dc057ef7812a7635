/*
 * Names the outcome a handler returns so EventProcessor knows where to go next: shared constants
 * cover the plain outcomes, and the factory methods build fresh instances that also carry a step
 * count or a handler name. Equality and hashing use only the name, so a built result still matches
 * its constant.
 */
package com.fenmeto.event;

import java.io.Serializable;

/**
 * <p>
 * Result of event processing. Used to indicate the next step in the 
 * process for a given event. 
 * </p>
 *
 */
public class EventProcessResult implements Serializable {
	
	private static final long serialVersionUID = -856778743578873036L;
	
	private String result;
	/**
	 * Holds the step count for skipForward and skipBackward and the target index for
	 * gotoHandlerIndex; it is zero on the shared constants.
	 */
	private int steps;
	/**
	 * Set only through gotoHandlerName; null on every other result.
	 */
	private String gotoName;
	
	public static final EventProcessResult STOP = new EventProcessResult("STOP");
	public static final EventProcessResult STOP_AND_CLOSE = new EventProcessResult("STOP_AND_CLOSE");
	public static final EventProcessResult CONTINUE = new EventProcessResult("CONTINUE");
	public static final EventProcessResult SKIP_TO_LAST = new EventProcessResult("SKIP_TO_LAST");
	/**
	 * Protected rather than public; skipForward and skipBackward below build results of these
	 * kinds that carry a step count.
	 */
	protected static final EventProcessResult SKIP_FORWARD = new EventProcessResult("SKIP_FORWARD");
	protected static final EventProcessResult SKIP_BACKWARD = new EventProcessResult("SKIP_BACKWARD");
	public static final EventProcessResult EMERGENCY_ABORT = new EventProcessResult("EMERGENCY_ABORT");
	public static final EventProcessResult GOTO_NAME = new EventProcessResult("GOTO_NAME");
	public static final EventProcessResult GOTO_INDEX = new EventProcessResult("GOTO_INDEX");
	public static final EventProcessResult ABANDON = new EventProcessResult("ABANDON");
	
	private EventProcessResult(String result) {
		this.result = result;
	}
	
	private EventProcessResult(String result, int steps) {
		this.result = result;
		this.steps = steps;
	}
	
	private EventProcessResult(String result, String gotoName) {
		this.result = result;
		this.gotoName = gotoName;
	}
	
	@Override
	public boolean equals(Object object) {
		// Only the name is compared, so skipForward(3) equals SKIP_FORWARD. This lets
		// EventProcessor match built results against the constants. Null or another type is
		// never equal.
		return (object instanceof EventProcessResult) && ((EventProcessResult)object).getResult().equals(result);
	}
	
	@Override
	public int hashCode() {
		// Hashes the name alone to stay consistent with equals, so skipForward(3) and SKIP_FORWARD
		// share a hash.
		return result.hashCode();
	}
	
	public String getResult() {
		return result;
	}
	
	public static EventProcessResult skipForward(int steps) {
		return new EventProcessResult(SKIP_FORWARD.getResult(), steps);
	}

	public static EventProcessResult skipBackward(int steps) {
		return new EventProcessResult(SKIP_BACKWARD.getResult(), steps);
	}

	public static EventProcessResult gotoHandlerName(String handlerName) {
		return new EventProcessResult(GOTO_NAME.getResult(), handlerName);
	}

	/**
	 * Reuses the steps field for the index, so gotoHandlerIndex(2) makes the processor run the
	 * handler at index 2 next.
	 */
	public static EventProcessResult gotoHandlerIndex(int index) {
		return new EventProcessResult(GOTO_INDEX.getResult(),index);
	}

	public int getSteps() {
		return steps;
	}

	public String getGotoName() {
		return gotoName;
	}

	@Override
	public String toString() {
		return result;
	}
	
	
}
