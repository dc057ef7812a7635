/*
 * Lets a job describe itself as a map of named values.
 */
package com.fenmeto.thread;

import java.util.Map;

public interface IManagedJob {

	public Map<String,Object> describeJob();
}
