/*
 * A file input stream that removes its file through FileUtility once it is closed.
 */
package com.fenmeto.io;

import com.fenmeto.util.FileUtility;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileDeleteAfterInputStream extends FileInputStream {
	private String file;
	
	public FileDeleteAfterInputStream(String name) throws FileNotFoundException {
		super(name);
		
		file = name;
	}
	
	public void close() throws IOException {
		// Closing first releases the handle before the file is removed; if close throws, the
		// delete is not attempted.
		super.close();
		FileUtility.deleteFile(file);
	}
}
