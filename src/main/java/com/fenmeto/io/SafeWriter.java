/*
 * Moves or copies files by streaming their bytes into the destination; a move then deletes the
 * source, retrying every SLEEP milliseconds. The single instance exists only after create() runs,
 * and getInstance() returns null before that. copy(FileInputStream, FileOutputStream) closes both
 * streams it is given, so callers hand over ownership.
 */
package com.fenmeto.io;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SafeWriter {
	private static SafeWriter instance;
	public static final long SLEEP = 100; //0.1 seconds
	
	private SafeWriter() {
		
	}
	
	public static void create() {
		instance = new SafeWriter();
	}
	
	public static SafeWriter getInstance() {
		return instance;
	}
	
	public void move(File source, File destination) throws FileNotFoundException, IOException {
		move(source,destination,0);
	}
	
	public void move(File source, File destination,long timeout) throws FileNotFoundException, IOException {
		// The destination is created or truncated before any byte is copied.
		FileInputStream in = new FileInputStream(source);
		FileOutputStream out = new FileOutputStream(destination);
		long slept = 0;
		
	    FileDescriptor d = in.getFD();
	    d.sync();
	    
	    copy(in,out);
	    
		boolean deleted = false;
		
		// a timeout of 0 retries the delete until it succeeds
		while ((slept <= timeout || timeout == 0) && !deleted) {
			// With timeout 300, deletes are tried at slept 0, 100, 200 and 300, four attempts,
			// then the method returns without reporting whether the source was removed.
			deleted = source.delete();
			if (!deleted) {
				try {
					Thread.sleep(SLEEP);
				} catch (InterruptedException ex) {
				} finally {
					// Counted in the finally, so an interrupted sleep still moves toward the
					// timeout.
					slept += SLEEP;
				}
			}
		}
	}
	
	public void copy(File source, File destination) throws FileNotFoundException, IOException {
		FileInputStream in = new FileInputStream(source);
		FileOutputStream out = new FileOutputStream(destination);

		copy(in,out);
	}
	
	public void copy(FileInputStream in, FileOutputStream out) throws FileNotFoundException, IOException {
		byte[] buffer = new byte[1024];
		int count = -1;
		
		try {
			if (in.available() > 0) {
				// Loops while available() reports bytes, reading at most 1024 each pass; a source
				// whose available() returns 0 copies nothing.
				while (in.available() > 0) {
					count=in.read(buffer,0,buffer.length);
					
					out.write(buffer,0,count);
				}
			}
			out.flush();
		} finally {
			// Both streams are closed here even when reading or writing throws.
			in.close();
			out.close();
		}
	}
	
	/**
	 * Moves one fixed file with no timeout, using the create-then-getInstance order the class
	 * needs.
	 */
	public static void main(String[] args) {
	    try {
	    	create();
	    	SafeWriter writer = getInstance();
	    	
	    	File source = new File("C:\\Poll\\test.eml");
	    	File destination = new File("C:\\temp\\test.eml");
	    	
	    	writer.move(source,destination);
	    	
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	}
}
