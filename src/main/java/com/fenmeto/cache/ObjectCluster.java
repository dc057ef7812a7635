package com.fenmeto.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of objects handed out in turn, round robin. Thread-safe.
 */
public class ObjectCluster {

	private final List<Object> objects = new ArrayList<Object>();
	private int next = 0;

	public ObjectCluster() {
	}

	public synchronized void add(Object object) {
		objects.add(object);
	}

	/**
	 * The next object in turn, or null when the cluster is empty.
	 */
	public synchronized Object getNextObject() {
		if (objects.isEmpty()) {
			return null;
		}
		if (next >= objects.size()) {
			next = 0;
		}
		return objects.get(next++);
	}
}
