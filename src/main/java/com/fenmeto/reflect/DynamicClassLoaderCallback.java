/*
 * Receives the name of each class DynamicClassLoader defines or skips because it is already
 * loaded.
 */
package com.fenmeto.reflect;

public interface DynamicClassLoaderCallback
{
	public void classLoaded(String className);
	
	public void classSkipped(String className);
}
