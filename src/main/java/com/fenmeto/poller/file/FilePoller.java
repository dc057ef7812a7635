package com.fenmeto.poller.file;

import com.fenmeto.io.IPathTranslator;
import com.fenmeto.poller.AbstractPoller;
import com.fenmeto.poller.IPollerJob;
import com.fenmeto.poller.IPollerJobFactory;
import com.fenmeto.poller.IPollerSource;
import com.fenmeto.poller.config.IPollerConfig;
import com.fenmeto.poller.error.JobMoveException;
import com.fenmeto.poller.error.PollerException;
import com.fenmeto.poller.filter.PollerFileFilter;
import com.fenmeto.util.FileUtility;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A file based poller.
 * 
 *
 */
public abstract class FilePoller extends AbstractPoller {
	/**
	 * Logger instance.
	 */
	private final Logger logger = Logger.getLogger(FilePoller.class);
	/**
	 * Pickup file extension.
	 */
	private String pickupExtension = "PICKUP"; 
	/**
	 * Process file extension.
	 */
	private String processExtention = "PROCESS";
	/**
	 * File path polled directly or via the use of the {@link IPathTranslator} specified with the
	 * the poller {@link IPathTranslator}
	 */
	private File pollPath;

	/*
	 * Processes the {@link IPollerJob} job and sets it into the process state by updating the file
	 * extension accordingly.  
	 * 
	 * @param job {@link IPollerJob} {@link FilePollerJob} to process
	 * @param source {@link IPollerSource} source of the jobs
	 * @param factory {@link IPollerJobFactory} factory that produced the jobs
	 * @return {@link IPollerJob} the updated job instance
	 * @throws JobMoveException  when the job is cannot be updated
	 * @see com.fenmeto.poller.AbstractPoller#markInProcess(com.fenmeto.poller.IPollerJob
	 */
	@Override
	public IPollerJob markInProcess(IPollerJob job, IPollerSource source,
			IPollerJobFactory factory) throws JobMoveException {

		// The cast means only FilePollerJob instances work here. Any other job type fails before
		// the file is renamed.
		File file = ((FilePollerJob) job).getFile();

		// Update the extension as in process
		file = move(file, processExtention);

		((FilePollerJob) job).setFile(file);

		// The same job instance comes back, now holding the renamed file. The old path no longer
		// exists, so later steps must read the file from the job again.
		return job;
	}

	/*
	 * Sets the {@link IPollerJob} job into the pickup state by updating the file
	 * extension accordingly.  
	 * 
	 * @param job {@link IPollerJob} {@link FilePollerJob} to mark for pickup
	 * @param source {@link IPollerSource} source of the jobs
	 * @param factory {@link IPollerJobFactory} factory that produced the jobs
	 * @return {@link IPollerJob} the updated job instance
	 * @throws JobMoveException  when the job is cannot be updated
	 * @see com.fenmeto.poller.AbstractPoller#markForPickup(com.fenmeto.poller.IPollerJob)
	 */
	@Override
	public IPollerJob markForPickup(IPollerJob job, IPollerSource source,
			IPollerJobFactory factory) throws JobMoveException {

		// There is a file and update the extension as for pickup
		File file = ((FilePollerJob) job).getFile();

		// The pickup filter built in configure uses the configured extension. Renaming makes the
		// file match on the next poll only while this field equals that value.
		file = move(file, pickupExtension);

		// Update the job state to the pickup state
		((FilePollerJob) job).setFile(file);

		return job;
	}

	/**
	 * Moves the old file to the new file extension.
	 * 
	 * @param oldFile {@link File} old file
	 * @param newExt {@link String} new extension
	 * @return {@link File} newly moved file
	 * @throws JobMoveException if error occurs
	 */
	protected File move(File oldFile, String newExt) throws JobMoveException {

		try {
			// The file extension is the only record of a job's state, so this rename is the state
			// change itself.
			return FileUtility.moveExtension(oldFile, newExt);
		} catch (IOException ise) {
			// Callers see only JobMoveException, with the IOException kept as its cause.
			throw new JobMoveException(ise);
		}
	}

/**
 * Returns the extenstion to use when polling a file file is ready for pickup.
 * 
 * @return File extension without the preceeding "."
 */
		public String getPickupExtension() {
		return pickupExtension;
	}

	/**
	 * Sets the extension used to indicate that a file is ready for pickup and it should be processed
	 * 
	 * @param pickupExtension {@link String} extension without the preceeding "."
	 */
	public void setPickupExtension(String pickupExtension) {
		// This changes only the extension used when renaming, not the filters already built in
		// configure.
		this.pickupExtension = pickupExtension;
	}

	/**
	 * Returns the extension indicating that a file is being processed and cannot be
	 * reprocessed
	 * 
	 * @return {@link String} File extension without the preceeding "."
	 */
	public String getProcessExtention() {
		return processExtention;
	}

	/**
	 * Sest the extension indicating that a file is being processed and cannot be
	 * reprocessed
	 * 
	 * @param processExtention {@link String} File extension without the preceeding "."
	 */
	public void setProcessExtention(String processExtention) {
		// This changes only the extension used when renaming, not the filters already built in
		// configure.
		this.processExtention = processExtention;
	}

	/**
	 * Processes the {@link IPollerJob} job file.  
	 * 
	 * @param job {@link IPollerJob} {@link FilePollerJob} to process
	 * @throws PollerException when the job processing cannot be executed
	 * @see com.fenmeto.poller.AbstractPoller#process(com.fenmeto.poller.IPollerJob)
	 */
	@Override
	public void process(IPollerJob job) throws PollerException {

		// Short pause before the file is processed
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

		File file =  ((FilePollerJob)job).getFile();

		// Override to process the file
		try {
			process(file);
		} catch (Throwable ex) {
			// Throwable is caught, so runtime exceptions and errors from the subclass also surface
			// as PollerException. The message names the poller class, the job class and the file
			// path.
			throw new PollerException(String.format("%s: Cannot process %s job in file [%s].", this.getClass().getSimpleName(), job.getClass().getSimpleName(), file), ex);
		}
	}

	/**
	 * Method to override when resolving any errors ocurring during processing.
	 * 
	 * @param e Exception that occurred
	 * @param job {@link IPollerJob} {@link FilePollerJob} that failed
	 * @see com.fenmeto.poller.AbstractPoller#handleException(java.lang.Exception, com.fenmeto.poller.IPollerJob)
	 */
	@Override
	public void handleException(Exception e, IPollerJob job) {

		// The cast requires a FilePollerJob. The file it reads is the one set by the last mark
		// call.
		File file =  ((FilePollerJob)job).getFile();

		handleException(e, file);

	}

	/*
	 *  Sets up the poll and poller source.
	 *  @see com.fenmeto.poller.AbstractPoller#configure(com.fenmeto.poller.config.IPollerConfig)
	 */
	@Override
	public void configure(IPollerConfig config) throws PollerException {

		// Configure the super type
		super.configure(config);

		// The config must be a FilePollerConfig, as parsed through FilePollerDigester. Any other
		// type throws ClassCastException after super.configure has already run.
		FilePollerConfig fConfig = (FilePollerConfig) config;

		// Configure the extensions for the file poller
		setProcessExtention(fConfig.getProcessExtention());
		setPickupExtension(fConfig.getPickupExtension());

		// Create the source and the job factory
		FilePollerSource _source = new FilePollerSource();
		FilePollerJobFactory _jobFactory = new FilePollerJobFactory();

		// Set up filters
		PollerFileFilter pickupFileFilter = new PollerFileFilter(fConfig.getPickupExtension());
		// The filters are built from the config values, not from the fields. Calling the extension
		// setters later does not change which files get listed.
		PollerFileFilter processFileFilter = new PollerFileFilter(fConfig.getProcessExtention());

		// Add filters to the job factory
		_jobFactory.setPickupFilter(pickupFileFilter);
		_jobFactory.setProcessFilter(processFileFilter);

		// The poller has a path translator
		if (fConfig.getPathTranslatorClass() != null && fConfig.getPathTranslatorClass().trim().length() > 0) {

			// The class is loaded by name and created through its no-argument constructor. Each of
			// the three reflection failures below is wrapped in PollerException.
			try {
				// Create the path translator instance
				IPathTranslator translator = (IPathTranslator) Class.forName(fConfig.getPathTranslatorClass()).newInstance();

				// Set the newly translated poll path
				pollPath = translator.translate(fConfig.getPollPath());
				_source.setFolder(pollPath);

				// Set the path translator in the job factory
				_jobFactory.setPathTranslator(translator);

			} catch (InstantiationException ex) {
				throw new PollerException(ex);
			} catch (IllegalAccessException ex) {
				throw new PollerException(ex);
			} catch (ClassNotFoundException ex) {
				throw new PollerException(ex);
			}

		} else {

			// Set the poll path to use within the source as specified by the configuration
			pollPath = new File(fConfig.getPollPath());
			_source.setFolder(pollPath);
		}

		// Set the configured source and job factory into the poller
		setSource(_source);
		// The source and factory are installed only after every step above succeeds. A configure
		// that throws leaves the earlier ones in place.
		setJobFactory(_jobFactory);

	}

	/**
	 * Returns the newly file polled path based on the use of the 
	 * {@link IPathTranslator}.
	 * 
	 * @return {@link File} poll path
	 */
	public File getPollPath() {
		return pollPath;
	}

	/**
	 * Sets the newly polled file path.
	 * 
	 * @param pollPath {@link File} poll path
	 */
	public void setPollPath(File pollPath) {
		this.pollPath = pollPath;
	}

	/*
	 * Starts the file poller.
	 * @see com.fenmeto.poller.AbstractPoller#start()
	 */
	@Override
	public synchronized void start() throws PollerException {
		// The poll path is logged only if the base start returns without throwing.
		super.start();

		// Specific poller information to be logged  
		logger.info("File poller polling: " + pollPath);
	}

	/**
	 * Processes the specified job file.
	 * 
	 * @param f {@link File} job containing file to process.
	 * @throws PollerException if error occurs
	 */
	public abstract void process(File f) throws PollerException;

	/**
	 * Handles the exception that occurred during processing. 
	 * 
	 * @param e Exception occurred
	 * @param f {@link File} that failed processing
	 */
	public abstract void handleException(Exception e, File f);
}
