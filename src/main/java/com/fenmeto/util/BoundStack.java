/*
 * A Stack that drops its bottom element on each push once it holds maxLength items, so the newest
 * items are kept; the default bound is Integer.MAX_VALUE.
 */
package com.fenmeto.util;

import java.util.Stack;

/**
 * Create a stack bounded by a maximum length.
 * 
 *
 * @param <E>
 */
public class BoundStack<E> extends Stack<E> {
	protected int maxLength = Integer.MAX_VALUE;
	
	public BoundStack() {
	} 
	
	public BoundStack(int maxLength) {
		this.maxLength = maxLength;
	}
	
	protected int getMaxLength() {
		return maxLength;
	}
	
	protected void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	
	private static final long serialVersionUID = -212143334270478592L;

	@Override
	public E push(E item) {
		// Only one item is removed per push, so a stack shrunk with setMaxLength stays oversized
		// until popped.
		if (this.size() >= maxLength) {
			this.remove(0);
		}
		return super.push(item);
	}
	
}
