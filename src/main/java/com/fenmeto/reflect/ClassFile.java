/*
 * Mutable record for one class entry read from a jar: its bytes, dotted class name, package name
 * and the jar's URL. It also holds the loaded, failed and packageLoaded flags, which
 * DynamicClassLoader.loadJars sets as it defines the class. The package name stays null for a
 * class in the default package, and loadJars uses that null to skip defining a package.
 */
package com.fenmeto.reflect;

import java.net.URL;

public class ClassFile
{
	private byte[] classFileData;
	
	private String className;
	
	private String packageName;
	
	private boolean loaded;
	
	private boolean failed;
	
	private boolean packageLoaded;
	
	private URL jarURL;

	public byte[] getClassFileData()
	{
		return classFileData;
	}

	public void setClassFileData(byte[] classFileData)
	{
		this.classFileData = classFileData;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public boolean isFailed()
	{
		return failed;
	}

	public void setFailed(boolean failed)
	{
		this.failed = failed;
	}

	public URL getJarURL()
	{
		return jarURL;
	}

	public void setJarURL(URL jarURL)
	{
		this.jarURL = jarURL;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}

	public boolean isPackageLoaded()
	{
		return packageLoaded;
	}

	public void setPackageLoaded(boolean packageLoaded)
	{
		this.packageLoaded = packageLoaded;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}
}
