package com.fenmeto.poller.file;

import com.fenmeto.poller.IPollerSource;
import com.fenmeto.poller.error.PollerException;

import java.io.File;

/**
 * A file based poller source. 
 *
 */
public class FilePollerSource implements IPollerSource {

	private File folder;

	/**
	 * Empty default constructor
	 */
	public FilePollerSource() {

	}
	
	/**
	 * Validates the poll folder, creating it when it does not exist.
	 * @see com.fenmeto.poller.IPollerSource#init()
	 */
	public void init() throws PollerException {

		// Ensure that the file exists and is a directory
		if (this.folder != null) {

			// A missing folder is created together with any missing parents. mkdirs returning
			// false means creation failed.
			if (!folder.exists()) {
				if (!folder.mkdirs()) {
					throw new PollerException("Failed to create poll path at [" + folder.getAbsolutePath() + "]");
				}
			}

			// This check also runs after mkdirs, so a regular file already at the path is
			// rejected.
			if (!folder.isDirectory()) {
				throw new PollerException("Poll path [" + folder.getAbsolutePath() + "] is not a directory");
			}

		} else {
			// init requires setFolder to have been called with a non-null folder first.
			throw new PollerException("Empty poll path");
		}
	}

	/**
	 * Returns the poller folder. 
	 * 
	 * @return {@link File} folder instance
	 */
	public File getFolder() {
		return folder;
	}

	/**
	 * Sets the poller source folder
	 * 
	 * @param folder {@link File} folder instance
	 */
	public void setFolder(File folder) {
		this.folder = folder;
	}

}
