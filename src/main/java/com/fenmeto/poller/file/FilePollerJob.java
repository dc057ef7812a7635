package com.fenmeto.poller.file;

import com.fenmeto.poller.IPollerJob;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A file picked up by a FilePoller. Marking the file for pickup or processing renames it, and
 * the renamed file is set back on the same job.
 */
public class FilePollerJob implements IPollerJob {

	private File file;

	public FilePollerJob(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * The absolute path of the file.
	 */
	public String getId() {
		return file.getAbsolutePath();
	}

	public Map<String, Object> describeJob() {
		Map<String, Object> description = new HashMap<String, Object>();
		description.put("file", file.getAbsolutePath());
		description.put("size", file.length());
		description.put("lastModified", file.lastModified());
		return description;
	}
}
