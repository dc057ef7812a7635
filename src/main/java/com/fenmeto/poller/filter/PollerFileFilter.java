/*
 * Accepts a file only when its extension, as reported by FileUtility, equals the configured
 * extension ignoring case, so "pickup" passes a "PICKUP" filter.
 */
package com.fenmeto.poller.filter;

import com.fenmeto.util.FileUtility;

import java.io.File;
import java.io.FileFilter;

public class PollerFileFilter implements FileFilter {

	private String extension;

	public PollerFileFilter(String extension) {
		this.extension = extension;
	}

	public boolean accept(File file) {

		String ext = FileUtility.getFileExtension(file);

		// A file with no extension gives null and is rejected.
		if (ext != null && FileUtility.getFileExtension(file).equalsIgnoreCase(extension)) {
			return true;

		} else {
			return false;
		}
	}
}
