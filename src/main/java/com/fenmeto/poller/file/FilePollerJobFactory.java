package com.fenmeto.poller.file;

import com.fenmeto.io.IPathTranslator;
import com.fenmeto.poller.IPoller;
import com.fenmeto.poller.IPollerJob;
import com.fenmeto.poller.IPollerJobFactory;
import com.fenmeto.poller.IPollerSource;
import com.fenmeto.poller.error.PollerException;
import com.fenmeto.poller.filter.PollerFileFilter;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * A file based poller job factory.
 * 
 *
 */
public class FilePollerJobFactory implements IPollerJobFactory {

	private PollerFileFilter pickupFilter;
	private PollerFileFilter processFilter;	
	private IPathTranslator pathTranslator;

	/**
	 * Default empty constructor.
	 */
	public FilePollerJobFactory() {

	}

	/**
	 * Gets the pickup jobs for the file poller.
	 * @see com.fenmeto.poller.IPollerJobFactory#getPickupJobs(com.fenmeto.poller.IPollerSource, com.fenmeto.poller.IPoller)
	 */
	@Override
	public List<IPollerJob> getPickupJobs(IPollerSource source ,final IPoller poller) throws PollerException {

		// The source must be a FilePollerSource, as installed by FilePoller.configure.
		File pickupFolder = ((FilePollerSource)source).getFolder();

		// listFiles returns null when the folder is not a directory or cannot be read. That null
		// is passed to toJobs.
		File[] fileList = pickupFolder.listFiles(pickupFilter);

		return toJobs(fileList);
	}

	/**
	 * Gets the process jobs for the file poller.
	 * @see com.fenmeto.poller.IPollerJobFactory#getProcessJobs(com.fenmeto.poller.IPollerSource, com.fenmeto.poller.IPoller)
	 */
	@Override
	public List<IPollerJob> getProcessJobs(IPollerSource source, final IPoller poller) throws PollerException {

		File pickupFolder = ((FilePollerSource)source).getFolder();

		// This lists the same folder as pickup, and only the filter differs. Whether a file is a
		// pickup or a process job depends solely on its extension.
		File[] fileList = pickupFolder.listFiles(processFilter);

		return toJobs(fileList);
	}

	/**
	 * Does nothing.
	 * @see com.fenmeto.poller.IPollerJobFactory#init(com.fenmeto.poller.IPollerSource, com.fenmeto.poller.IPoller)
	 */
	public void init(IPollerSource source, IPoller poller) throws PollerException {
		// No implementation for this.
	}

	/**
	 * Returns the path translator.  This is used to establish the poll path.
	 * 
	 * @return {@link IPathTranslator} path translator.
	 */
	public IPathTranslator getPathTranslator() {
		return pathTranslator;
	}

	/**
	 * Sets the path translation instance. This is used to establish the poll path.
	 * 
	 * @param pathTranslator {@link IPathTranslator} path translator
	 */
	public void setPathTranslator(IPathTranslator pathTranslator) {
		this.pathTranslator = pathTranslator;
	}

	/**
	 * Returns the pickup filter.
	 * 
	 * @return {@link PollerFileFilter} pickup filter
	 */
	public PollerFileFilter getPickupFilter() {
		return pickupFilter;
	}

	/**
	 * Sets the pickup file filter.
	 * 
	 * @param pickupFilter {@link PollerFileFilter} to use.
	 */
	public void setPickupFilter(PollerFileFilter pickupFilter) {
		this.pickupFilter = pickupFilter;
	}

	/**
	 * Returns the process filter.
	 * 
	 * @return {@link PollerFileFilter} process filter
	 */
	public PollerFileFilter getProcessFilter() {
		return processFilter;
	}

	/**
	 * Sets the process file filter.
	 * 
	 * @param processFilter {@link PollerFileFilter} to use.
	 */
	public void setProcessFilter(PollerFileFilter processFilter) {
		this.processFilter = processFilter;
	}

	/*
	 * Creates a list of file poller jobs.
	 */
	private List<IPollerJob> toJobs(File[] files) {

		Vector<IPollerJob> jobs = null;

		// When no file matches, or the listing returned null, the result is null rather than an
		// empty list. Callers must check for null.
		if (files != null && files.length > 0) {

			// There is one job per file, in listFiles order, which File does not guarantee to be
			// sorted.
			jobs = new Vector<IPollerJob>(files.length);

			for (int i=0;i<files.length;i++) {
				jobs.add(new FilePollerJob(files[i]));
			}
		}

		return jobs;
	}
}
