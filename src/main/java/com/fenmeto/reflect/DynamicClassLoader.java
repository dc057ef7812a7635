/*
 * Reads the .class entries of jar files into ClassFile records and defines them in a supplied
 * ClassLoader by calling its protected findLoadedClass, defineClass, getPackage and definePackage
 * methods through reflection. loadJars first collects the entries of every given jar into
 * classFiles, then walks that list, defining each class's package before the class itself and
 * marking the record loaded. A class whose definition fails with NoClassDefFoundError is recorded
 * in failedClassFiles and the walk goes on, while any other failure is rethrown and stops it. Each
 * defined or skipped class is reported to the callback, which becomes an EmptyCallback when none
 * was set.
 */
package com.fenmeto.reflect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DynamicClassLoader
{
	private ClassLoader classLoader;
	
	/**
	 * Set through setLoaderCallback, or to an EmptyCallback by the first loadClass call that finds
	 * it null.
	 */
	private DynamicClassLoaderCallback loaderCallback;
	
	/**
	 * Grows across loadJars calls and stays null until a jar with at least one class entry has
	 * been read.
	 */
	private List<ClassFile> classFiles;
	
	private List<ClassFile> failedClassFiles;

	public DynamicClassLoader(ClassLoader loader)
	{
		this.classLoader = loader;
	}

	/**
	 * Reads the whole file into memory and defines it under className, using the same skip rule as
	 * the byte-array overload.
	 */
	public void loadClass(String className,
						  File classFile,
						  boolean overwrite)
		throws IOException,
			   IllegalArgumentException,
			   IllegalAccessException,
			   InvocationTargetException,
			   SecurityException,
			   NoSuchMethodException
	{
		this.loadClass(className,
					   this.getClassData(classFile),
					   overwrite);
	}

	public void loadClass(String className,
						  byte[] data,
						  boolean overwrite)
		throws IOException,
			   IllegalArgumentException,
			   IllegalAccessException,
			   InvocationTargetException,
			   SecurityException,
			   NoSuchMethodException
	{
		if (this.loaderCallback == null)
		{
			this.loaderCallback = new EmptyCallback();
		}

		Method defineClass, findLoadedClass;

		Object[] findLoadedClassArgs;
		Object[] defineClassArgs;

		Class[] defineClassParams = new Class[4];
		Class[] findLoadedClassParams = new Class[1];

		defineClassParams[0] = String.class;
		defineClassParams[1] = byte[].class;
		defineClassParams[2] = int.class;
		defineClassParams[3] = int.class;

		findLoadedClassParams[0] = String.class;

		// the protected ClassLoader methods are reached through reflection
		defineClass = ClassLoader.class.getDeclaredMethod("defineClass",defineClassParams);
		findLoadedClass = ClassLoader.class.getDeclaredMethod("findLoadedClass",findLoadedClassParams);

		findLoadedClassArgs = new Object[1];
		findLoadedClassArgs[0] = className;

		// setAccessible lifts the protected access check; without it, invoke throws
		// IllegalAccessException.
		findLoadedClass.setAccessible(true);
		// findLoadedClass returns a Class only if this loader has already defined the name. With
		// overwrite false, such a class is reported as skipped; with overwrite true, the bytes go
		// to defineClass anyway.
		Object result = findLoadedClass.invoke(this.classLoader,
								   findLoadedClassArgs);
		if ((result != null) && (overwrite == false))
		{
			this.loaderCallback.classSkipped(className);
		}
		else
		{
			defineClassArgs = new Object[4];
			defineClassArgs[0] = className;
			defineClassArgs[1] = data;
			// Offset 0 and length data.length define the whole array; the ints are boxed because
			// Method.invoke takes Object arguments.
			defineClassArgs[2] = new Integer(0);
			defineClassArgs[3] = new Integer(data.length);
			defineClass.setAccessible(true);
			// Errors raised inside defineClass, such as NoClassDefFoundError, reach the caller
			// wrapped in InvocationTargetException.
			defineClass.invoke(this.classLoader,
						defineClassArgs);

			this.loaderCallback.classLoaded(className);
		}
	}

	private void loadPackage(String name, URL jarURL)
		throws IllegalArgumentException,
			   IllegalAccessException,
			   InvocationTargetException,
			   SecurityException,
			   NoSuchMethodException
	{
		Method definePackage, getPackage;

		Object[] definePackageArgs;
		Object[] getPackageArgs;

		Class[] definePackageParams = new Class[8];
		Class[] getPackageParams = new Class[1];

		definePackageParams[0] = String.class;
		definePackageParams[1] = String.class;
		definePackageParams[2] = String.class;
		definePackageParams[3] = String.class;
		definePackageParams[4] = String.class;
		definePackageParams[5] = String.class;
		definePackageParams[6] = String.class;
		definePackageParams[7] = URL.class;

		getPackageParams[0] = String.class;

		definePackageArgs = new Object[8];
		getPackageArgs = new Object[1];

		// Only the package name is supplied; the other seven arguments are null, so the package
		// carries no specification, implementation or seal data.
		definePackageArgs[0] = name;
		definePackageArgs[1] = null;
		definePackageArgs[2] = null;
		definePackageArgs[3] = null;
		definePackageArgs[4] = null;
		definePackageArgs[5] = null;
		definePackageArgs[6] = null;
		definePackageArgs[7] = null;

		getPackageArgs[0] = name;

		getPackage = ClassLoader.class.getDeclaredMethod("getPackage",getPackageParams);
		definePackage = ClassLoader.class.getDeclaredMethod("definePackage",definePackageParams);
		
		getPackage.setAccessible(true);
		definePackage.setAccessible(true);

		Object result = getPackage.invoke(this.classLoader,
								   getPackageArgs);

		// define the package only if the loader does not know it yet
		if (result == null)
		{
			// definePackage throws IllegalArgumentException for a name that is already defined,
			// which the getPackage lookup above avoids.
			definePackage.invoke(this.classLoader,
								 definePackageArgs);
		}
	}
	
	public void loadJar(File jar, boolean overwrite)
		throws IOException,
			   IllegalArgumentException,
			   IllegalAccessException,
			   InvocationTargetException,
			   SecurityException,
			   NoSuchMethodException
	{
		this.loadJars(new File[] { jar }, overwrite);
	}

	public void loadJars(File[] jars, boolean overwrite)
		throws IOException,
			   IllegalArgumentException,
			   IllegalAccessException,
			   InvocationTargetException,
			   SecurityException,
			   NoSuchMethodException
	{
		Iterator i;
		ClassFile classFile;

		// Entries from earlier calls stay in classFiles; already loaded ones are passed over by
		// the isLoaded check below, and failed ones are tried again.
		this.loadClassFiles(jars);
		
		if (this.classFiles != null)
		{
			i = this.classFiles.iterator();
			classFile = null;
			while (i.hasNext())
			{
				classFile = (ClassFile) i.next();
				if (classFile.isLoaded() == false)
				{
					try
					{
						// The package must exist before its first class is defined. The default
						// package has no name and is never defined.
						if ((classFile.isPackageLoaded() == false) && (classFile.getPackageName() != null))
						{
							this.loadPackage(classFile.getPackageName(),
											 classFile.getJarURL());
							// The flag belongs to this record only, so each later class in the
							// same package calls loadPackage again, where the getPackage check
							// makes the call a no-op.
							classFile.setPackageLoaded(true);
						}
						this.loadClass(classFile.getClassName(),
									   classFile.getClassFileData(),
									   overwrite);
						classFile.setLoaded(true);
					}
					catch (InvocationTargetException e)
					{
						// classes with missing dependencies are recorded instead of aborting
						if (e.getCause() instanceof NoClassDefFoundError == true)
						{
							// The record stays in classFiles with loaded false, and the loop moves
							// on to the next class.
							classFile.setLoaded(false);
							classFile.setFailed(true);
							if (this.failedClassFiles == null)
							{
								this.failedClassFiles = new LinkedList<ClassFile>();
							}
							this.failedClassFiles.add(classFile);
						}
						else
						{
							// Any other cause ends the walk; classes defined before it keep loaded
							// set to true.
							throw e;
						}
					}
				}
			}
		}
	}
	
	private URL createJarURL(File jar)
		throws MalformedURLException
	{
		// For /tmp/a.jar this yields jar:file:/tmp/a.jar!/, the root of the jar.
		URL url = new URL("jar:" + jar.toURI().toURL().toExternalForm() + "!/");
		return url;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1; the stream is not closed here,
	 * since its owner (the ZipFile or the FileInputStream) closes it.
	 */
	private byte[] getClassData(InputStream in) throws IOException
	{
		int count;
		byte[] buffer;
		ByteArrayOutputStream bout = null;

		try
		{
			bout = new ByteArrayOutputStream();
			buffer = new byte[1024];

			while ((count = in.read(buffer,0,buffer.length)) != -1)
			{
				bout.write(buffer,0,count);
			}

			bout.flush();

			return bout.toByteArray();
		}
		finally
		{
			bout.close();
		}
	}

	private byte[] getClassData(File file) throws IOException
	{
		FileInputStream fin = null;

		try
		{
			fin = new FileInputStream(file);
			return this.getClassData(fin);
		}
		finally
		{
			if (fin != null)
			{
				fin.close();
			}
		}
	}

	public ClassLoader getClassLoader()
	{
		return this.classLoader;
	}

	public DynamicClassLoaderCallback getLoaderCallback()
	{
		return this.loaderCallback;
	}

	public void setLoaderCallback(DynamicClassLoaderCallback callback)
	{
		this.loaderCallback = callback;
	}
	
	private void loadClassFiles(File[] jars)
		throws IOException
	{
		List<ClassFile> subFiles = null;
		// A jar without class entries yields null and adds nothing, so classFiles can still be
		// null after this loop.
		for (int i = 0; i < jars.length; ++i)
		{
			subFiles = this.loadClassFiles(jars[i]);
			if (subFiles != null)
			{
				if (this.classFiles == null)
				{
					this.classFiles = new LinkedList<ClassFile>();
				}
				this.classFiles.addAll(subFiles);
			}
		}
	}
	
	/**
	 * Returns one ClassFile for each non-directory entry whose name ends in .class, compared
	 * case-insensitively, or null if there are none; closing the ZipFile in finally also closes
	 * the entry streams it handed out.
	 */
	private List<ClassFile> loadClassFiles(File jar)
		throws IOException
	{
		List<ClassFile> files = null;
		ZipFile zip = null;
		URL url = this.createJarURL(jar);
		
		try
		{
			zip = new ZipFile(jar);
			Enumeration enm = zip.entries();
			ZipEntry elem = null;
			ClassFile classFile = null;
			String className;
			byte[] data;
			while (enm.hasMoreElements())
			{
				elem = (ZipEntry) enm.nextElement();
				if (elem.isDirectory() == false)
				{
					className = elem.getName();
					if (className.substring(className.lastIndexOf(".") + 1,className.length()).equalsIgnoreCase("class"))
					{
						// The entry com/x/Foo.class becomes com.x.Foo.class and then com.x.Foo;
						// the replacement string is an escaped dot, so it is inserted literally.
						className = className.replaceAll("/","\\.");
						className = className.substring(0,className.lastIndexOf("."));
						
						data = this.getClassData(zip.getInputStream(elem));
						classFile = new ClassFile();
						classFile.setClassFileData(data);
						classFile.setClassName(className);
		
						// com.x.Foo gives the package com.x, while a name without a dot, such as
						// Foo, leaves the package null.
						if ((className != null) && (className.indexOf('.') > -1))
						{
							classFile.setPackageName(className.substring(0,className.lastIndexOf('.')));
						}
						
						classFile.setJarURL(url);
						
						if (files == null)
						{
							files = new LinkedList<ClassFile>();
						}
						files.add(classFile);
					}
				}
			}
			
			return files;
		}
		finally
		{
			if (zip != null)
			{
				zip.close();
			}
		}
	}
	
	public List<ClassFile> getClassFiles()
	{
		return this.classFiles;
	}
	
	/**
	 * Stays null until some class definition has failed with NoClassDefFoundError.
	 */
	public List<ClassFile> getFailedClassFiles()
	{
		return this.failedClassFiles;
	}
}
