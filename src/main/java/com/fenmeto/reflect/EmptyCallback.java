/*
 * Callback that ignores both notifications; DynamicClassLoader installs it when none has been set.
 */
package com.fenmeto.reflect;

public class EmptyCallback implements DynamicClassLoaderCallback
{
	public void classLoaded(String className)
	{
	}

	public void classSkipped(String className)
	{
	}
}
