package com.fenmeto.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Java serialization of objects to and from files and streams.
 */
public class ObjectUtility {

	public static void writeObject(Object object, File file) throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			writeObject(object, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Writes and flushes the object; the stream stays open.
	 */
	public static void writeObject(Object object, OutputStream out) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(object);
		oos.flush();
	}

	public static Object readObject(File file) throws IOException, ClassNotFoundException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			return readObject(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads one object; the stream stays open.
	 */
	public static Object readObject(InputStream in) throws IOException, ClassNotFoundException {
		return new ObjectInputStream(in).readObject();
	}
}
