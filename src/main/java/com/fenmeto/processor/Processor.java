package com.fenmeto.processor;

import com.fenmeto.event.Event;
import com.fenmeto.event.EventProcessResult;
import com.fenmeto.event.EventProcessor;
import com.fenmeto.event.error.EventProcessorException;
import com.fenmeto.io.IPathTranslator;
import com.fenmeto.processor.error.AbandonException;
import com.fenmeto.processor.error.CreateException;
import com.fenmeto.processor.error.SaveException;
import com.fenmeto.processor.interfaces.ICallback;
import com.fenmeto.processor.interfaces.IRecoverableLocation;
import com.fenmeto.processor.io.ProcessFilter;
import com.fenmeto.processor.io.RecoverableFileLocation;
import com.fenmeto.processor.io.RecoveryFilter;
import com.fenmeto.util.FileUtility;
import com.fenmeto.util.StringUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
Event processor class for processing events of type {@link ProcessorJob}.  If the object passed to processEvent is not an instance of ProcessorJob,
an exception will be thrown.
*/
public abstract class Processor extends EventProcessor {

	Logger logger = null;

	protected ICallback callbackHandler;
	protected AbandonedJobCleaner abandonedJobCleaner;
	protected IPathTranslator pathTranslator;

	private String recoveryPath = "recover";
	private String abandonPath = "abandon";
	private String processPath = "process";
	private String logPath = "log";
	/**
	 * A negative value disables the numRecoveries limit in recoverJob and recoverFailedJobs.
	 */
	private int maxRecoveryAttempts = 5;
	//the key represents a uniqued id (approximated by the path) for the job
	private Map<String, Integer> creationFailures;

	public Processor() {
		// Uses the runtime class, so log output is categorised under the concrete subclass.
		logger = Logger.getLogger(getClass());
	}

	@Override
	public synchronized void destroy() {
		try {
			super.destroy();
		} finally {
			if (abandonedJobCleaner != null) {
				abandonedJobCleaner.stop();
			}
		}
	}

	@Override
	public synchronized void init() throws EventProcessorException {
		super.init();
		// The cleaner starts only after super.init succeeds.
		if (abandonedJobCleaner != null) {
			abandonedJobCleaner.start();
		}
	}

	/**
	Handle an emergency abort.  The job is passed to {@link #handleEmergencyAbort(ProcessorJob)}
	and then saved; processEvent notifies the callback handler of completion.
	*
	* @param event
	*/
	@Override
	public void handleEmergencyAbort(Event event) {
		if (logger.isDebugEnabled()) {
			logger.debug("Processor [" + getId() + "] handling emergency abort");
		}
		// The cast sits outside the try, so a non-ProcessorJob throws ClassCastException and no
		// completion callback runs.
		ProcessorJob job = (ProcessorJob)event;
		try {
			handleEmergencyAbort(job);
			saveJob(job, true);
		} catch (Exception ex) {
			// Failures from the abort hook or the save are reported but not rethrown.
			handleCriticalException(ex, job);
		}
	}

	/**
	Process a standard processor job.  If processing throws, the job will be saved
	to the recovery path (or overwritten if it was loaded by the recovery process).  If the job is new,
	it is saved to the process path before processing starts.
	* If the return result is STOP_AND_CLOSE, the job will be removed.  Jobs marked return value
	* of ABANDON will be moved to the abandoned path.
	*
	* @param event
	* @return
	* @throws EventProcessorException
	*/
	@Override
	public EventProcessResult processEvent(Event event, int startHandler) throws EventProcessorException
	{	
		EventProcessResult result = null;
		ProcessorJob pjob = null;
		if (event instanceof ProcessorJob) {
			pjob = (ProcessorJob)event;
			if (callbackHandler != null) {
				callbackHandler.callbackJobStarted(pjob);
			}
			// When initialise throws, the finally block still writes the job to the process path
			// with the PROCESS extension and marks it saved before the exception propagates.
			// recoverInProcessJobs can then find it.
			if (pjob.isNew()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Processor [" + getId() + "] saving job [" + pjob.getId() + "] at start");
				}
				try {
					pjob.initialise();
				} finally {
					RecoverableFileLocation to = new RecoverableFileLocation(processPath);
					to.setExtension("PROCESS");
					pjob.save(to, false);
					pjob.setNew(false);
					pjob.setHasBeenSaved(true);
				}
			}
			boolean closeJob = true;
			try {
				result = super.processEvent(event, startHandler);
				closeJob(pjob);
				// Cleared once the job is closed on the normal path, so the finally block does not
				// close it a second time.
				closeJob = false;
				if (EventProcessResult.STOP_AND_CLOSE.equals(result)) {
					removeJob(pjob);
				}
				if (EventProcessResult.ABANDON.equals(result)) {
					abandonJob(pjob);
				}
			} catch (Throwable e) {
				pjob.setLastKnownError(e);
				closeJob = false;
				closeJob(pjob);
				writeJobErrorLog(pjob, e);
				handleCriticalException(e, pjob);
				// saveJob writes only while isHasBeenSaved is false, so a job already saved at
				// start is not written to the recovery path again here.
				saveJob(pjob, true);
				// Throwables are not rethrown. Callers see EMERGENCY_ABORT instead, and
				// recoverFailedJobs uses that to skip purgeAfterRecovery. The finally block still
				// runs the completion callback.
				result = EventProcessResult.EMERGENCY_ABORT;
				return result;
			} finally {
				if (closeJob) {
					closeJob(pjob);
				}
				if (callbackHandler != null) {
					callbackHandler.callbackJobCompleted(pjob);
				}
			}
			return result;
		}
		throw new EventProcessorException("Invalid job type.  Expected [" + ProcessorJob.class.getName() + "] but found [" + event.getClass().getName() + "]");
	}

	/**
	Called by {@link #handleEmergencyAbort(Event)} before the job is saved.
	*
	* @param job
	*/
	public abstract void handleEmergencyAbort(ProcessorJob job);

	/**
	Called when an exception is thrown during event processing.
	*
	* @param ex
	* @param job
	*/
	public abstract void handleCriticalException(Throwable ex, ProcessorJob job);
	/**
	 * Used by writeJobErrorLog for failures while closing the log writers.
	 */
	public abstract void handleException(Throwable ex, ProcessorJob job);

	/**
	Called by {@link #recoverFailedJobs()} after a recovered job has been processed
	without an emergency abort.
	*
	* @param job
	*/
	public abstract void purgeAfterRecovery(ProcessorJob job);

	/**
	Get the {@link ICallback callback handler}.
	*
	* @return
	*/
	public ICallback getCallbackHandler() {
		return callbackHandler;
	}
	/**
	Set the {@link ICallback callback handler}.
	*/
	public void setCallbackHandler(ICallback callbackHandler) {
		this.callbackHandler = callbackHandler;
	}

	public IPathTranslator getPathTranslator() {
		return pathTranslator;
	}

	/**
	Set a {@link IPathTranslator path translator}.
	*/
	public void setPathTranslator(IPathTranslator pathTranslator) {
		this.pathTranslator = pathTranslator;
	}


	/**
	 * Save a job to the recovery path.
	 * @param job
	 * @throws SaveException
	 */
	protected void saveJob(ProcessorJob job, boolean overwrite) throws SaveException {
		if (!job.isHasBeenSaved()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Processor [" + getId() + "] saving job [" + job.getId() + "]");
			}
			RecoverableFileLocation to = new RecoverableFileLocation(recoveryPath);
			if (!to.exists()) {
				to.mkdirs();
			}
			job.beforeSave(recoveryPath);
			job.save(to, overwrite);
			job.afterSave(recoveryPath);
			// Set only after save returns, so a failed save leaves the job eligible for another
			// attempt.
			job.setHasBeenSaved(true);
		}
	}

	/**
	 * Remove a job.
	 * @param job
	 * @throws SaveException
	 */
	protected void removeJob(ProcessorJob job) throws SaveException {
		if (logger.isDebugEnabled()) {
			logger.debug("Processor [" + getId() + "] removing job [" + job.getId() + "]");
		}
		job.beforeRemove();

		// Jobs may keep their files by clearing okToDelete. beforeRemove and afterRemove run
		// either way.
		if (job.isOkToDelete()) {
			if (job.getSerializedForm() != null && job.getSerializedForm().exists()) {
				job.getSerializedForm().delete();
			}
			if (job.getErrorLogFile() != null && job.getErrorLogFile().exists()) {
				job.getErrorLogFile().delete();
			}
		} //jobs may set okToDelete to false if they need to hang around for other processes to kick off
		job.afterRemove();
	}

	protected void closeJob(ProcessorJob job) throws EventProcessorException {
		if (job != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Processor [" + getId() + "] closing job [" + job.getId() + "]");
			}
			job.close();
		} else {
			logger.warn("Job is unexpectedly null in [" + getClass().getName() + "] during closeJob call");
		}
	}

	/**
	 * Recover a job from its serialized file.  Jobs that reached the maximum number of recovery attempts are abandoned.
	 * @param file
	 * @throws EventProcessorException
	 */
	protected ProcessorJob recoverJob(File file) throws EventProcessorException {
		if (logger.isDebugEnabled()) {
			logger.debug("Processor [" + getId() + "] recovering job file [" + file.getName() + "]");
		}
		ProcessorJob job = null;

		job = ProcessorJob.loadFromFile(file);
		// A negative maximum disables this limit. A job that is abandoned here comes back with
		// isHasBeenAbandoned set, and the caller skips it.
		if (maxRecoveryAttempts >= 0 && job.getNumRecoveries() >= maxRecoveryAttempts) {
			closeJob(job);
			abandonJob(job);
			return job;
		}

		IRecoverableLocation from = new RecoverableFileLocation(FileUtility.getAbsolutePathWithoutFile(file));

		job.recover(from);
		job.setSerializedForm(file);
		// The id comes from the file name without its extension, e.g. "abc.RECOVER" gives "abc",
		// so the id always matches the file on disk.
		job.setId(FileUtility.getFilenameWithoutExtension(file.getName()));
		job.setNumRecoveries(job.getNumRecoveries() + 1);
		job.setOwner(Thread.currentThread());
		// Persists the incremented recovery count before the job runs, but only when the loaded
		// job is not already marked saved.
		saveJob(job, true);
		job.afterRecover(recoveryPath);
		return job;
	}

	/**
	 * Move a job to the 'abandon' folder.
	 * @param job
	 * @throws EventProcessorException
	 */
	protected void abandonJob(ProcessorJob job) throws AbandonException {

		if (job != null) {
			logger.info("Processor [" + getId() + "] abandoning job [" + job.getId() + "]");

			// This guard makes repeated calls harmless, because only the first call moves the
			// file.
			if (!job.isHasBeenAbandoned()) {
				RecoverableFileLocation to = new RecoverableFileLocation(abandonPath);
				if (!to.exists()) {
					to.mkdirs();
				}

				job.beforeAbandon(abandonPath);

				try {
					//keep a reference to the process-path file and if needed, delete it
					//after it's moved
					job.setAbandonedPath(abandonPath);
					// The old file is captured before save and deleted only after save succeeds.
					// If save throws, the old file stays and the job is not marked abandoned.
					File current = job.getSerializedForm();
					job.save(to, false);

					if (current != null && current.exists()) {
						current.delete();
					}

				} catch (SaveException e) {
					throw new AbandonException(e);
				}

				job.afterAbandon(abandonPath);

			}
			job.setHasBeenAbandoned(true);
		} else {
			logger.warn("Job is unexpectedly null in [" + getClass().getName() + "] during abandonJob call");
		}

	}

	/**
	 * Moves all in-process (unexpectedly terminated) jobs from the process folder to the recovery folder.
	 * @return the number of jobs moved
	 */
	public synchronized int recoverInProcessJobs() {
		int num = 0;
		if (logger.isDebugEnabled()) {
			logger.debug("Processor [" + getId() + "] moving in-process jobs to recovery");
		}

		File recovery = new File(recoveryPath);
		File process = new File(processPath);
		// Returns 0 when the process path is missing or is not a directory.
		if (process.exists() && process.isDirectory()) {
			File[] processFiles = process.listFiles(new ProcessFilter());
			if (processFiles != null) {
				for (int i=0; i < processFiles.length; i++) {
					try {
						//move the serialised job back to the recovery folder
						String newName = FileUtility.getFilenameWithoutExtension(processFiles[i].getName()) + "." + "RECOVER";
						if (FileUtility.moveToFolder(processFiles[i], recovery, true, newName)) {
							num++;
						}
					} catch (IOException e) {
						logger.error("Failed to move file during in-process recovery", e);
					}
				}
				return num;
			}
		}
		return num;
	}

	/**
	 * Performs recovery on all jobs found in the recovery folder.  This method synchronises processing
	 * of jobs within this processor (e.g. if you call it twice in separate threads, the 2nd thread will
	 * wait for the jobs from the 1st thread to complete processing)
	 * <p>
	 * A maximum of configured number of recovery attempts can be made against the same job.  When this number is exceeded,
	 * the job is copied to the abandonedPath directory so it can be verified and corrected manually.
	 * By default this number is 5.
	 *
	 * @return the number of files found in the recovery (pending) path
	 */
	public synchronized int recoverFailedJobs() {

		if (logger.isDebugEnabled()) {
			logger.debug("Processor [" + getId() + "] performing failed job recovery");
		}
		int numRecovered = 0;

		File path = new File(recoveryPath);
		if (!path.exists()) {
			path.mkdirs();
		}

		File file = null;
		ProcessorJob job = null;
		EventProcessResult result = null;
		EventProcessor lastKnownProcessor = null;
		File[] recoveryFiles = null;

		if (path.isDirectory()) {

			recoveryFiles = path.listFiles(new RecoveryFilter());

			if (recoveryFiles != null && recoveryFiles.length > 0) {

				// This counts the files found, not the jobs processed successfully.
				numRecovered = recoveryFiles.length;

				for (int i=0; i < recoveryFiles.length; i++) {

					file = recoveryFiles[i];
					job = null;
					// Reset for each file, so a lookup through the manager for one job does not
					// carry over to the next.
					lastKnownProcessor = this;
					boolean closeJob = true;

					try {

						job = recoverJob(file);

						if (job == null || job.isHasBeenAbandoned()) {
							if (job == null) {
								logger.warn("Job was null during recovery!");
							}
							continue;
						}

						// recoverJob has already added one to the count, so with the default
						// maximum of 5 a file read with a count of 4 becomes 5 and is abandoned
						// here without running. Only counts 0 to 3 reach a handler.
						if (maxRecoveryAttempts >= 0 && job.getNumRecoveries() >= maxRecoveryAttempts) {
							closeJob(job);
							closeJob = false;
							abandonJob(job);
							continue;
						}

						List<String> handlers = job.getRegisteredEventHandlers();
						if (handlers != null) {

							//where to start when re-running the job
							int index = -1;

							//start with the last handler on the list
							String handlerName = handlers.get(handlers.size() - 1);

							if (handlerName == null) {
								throw new EventProcessorException("A recovery job contained a recorded list of handlers but the last known handler has no name.  Recovery aborted", job);
							}

							//try this processor first.
							index = lastKnownProcessor.getHandlerIndexByName(handlerName);
							if (index == -1) {

								//if the handler isn't found, this might be a processor chain
								//where the processors below it use different job types
								//so we should try looking through the entire hierarchy in this case
								lastKnownProcessor = getManager().getProcessorByHandlerName(handlerName);
								if (lastKnownProcessor == null) {
									throw new EventProcessorException("No processor or sub-processor could be found containing a handler with the name " + handlerName + " during job recovery.  This may be caused by overlapping configuration. Make sure all processors using different job types have their own process and recovery paths configured", job);
								}

								index = lastKnownProcessor.getHandlerIndexByName(handlerName);
							}

							if (index == -1) {
								throw new EventProcessorException("A handler was found (" + handlerName + ") in a recovered job's recorded list but no corresponding handler was found in any available processor", job);
							}

							result = lastKnownProcessor.processEvent(job, index);

						} else {
							result = lastKnownProcessor.processEvent(job);
						}

						if (result == null ||
							!result.equals(EventProcessResult.EMERGENCY_ABORT)) {
							purgeAfterRecovery(job);
						}
					} catch (CreateException ex) {

						//if job creation fails, we don't know when it will start working again
						//so just hold on to it for now, unless a max retry number has been
						//specified and the job has exceeded that number
						handleCriticalException(ex, job);

						// Counts live only in this instance and entries are never removed, so a
						// restart resets every count.
						if (creationFailures == null) {
							creationFailures = new LinkedHashMap<String, Integer>();
						}
						Integer count = creationFailures.get(file.getAbsolutePath());
						int num = 1;
						if (count != null) {
							num = count + 1;
						}
						creationFailures.put(file.getAbsolutePath(), num);

						//check if we've exceeded the maximum number of tries; the job did not load, so
						//its file is abandoned as it stands
						if (num > maxRecoveryAttempts) {
							try {
								File abandon = new File(abandonPath);
								abandon.mkdirs();
								FileUtility.moveToFolder(file, abandon);
							} catch (IOException e) {
								handleCriticalException(e, job);
							}
						}

					} catch(Exception ex) {
						handleCriticalException(ex, job);

					} finally {
						if (closeJob && job != null) {
							try {
								closeJob(job);
							} catch (EventProcessorException e) {
								handleCriticalException(e, job);
							}
						}
					}
				}
			}

		} else {
			handleCriticalException(new EventProcessorException("Recovery (pending) path is null or not a directory"), job);
		}
		return numRecovered;
	}

	/**
	 * @return the folder where jobs removed from the recovery path by this processor instance will be stored.
	 */
	public String getAbandonPath() {
		return abandonPath;
	}
	/**
	* Sets the abandonPath.
	* @param abandonPath the path where abandoned jobs will be stored
	*/
	public void setAbandonPath(String abandonPath) {
		this.abandonPath = abandonPath;
	}
	/**
	 * @return the recovery folder
	 */
	public String getRecoveryPath() {
		return recoveryPath;
	}
	/**
	 * @param recoveryPath the relative or absolute path containing new or partially processed jobs
	 */
	public void setRecoveryPath(String recoveryPath) {
		this.recoveryPath = recoveryPath;
	}
	/**
	 * @return the process folder
	 */
	public String getProcessPath() {
		return processPath;
	}
	/**
	 * @param processPath the relative or absolute path where jobs currently being handled by this processor instance are stored
	 */
	public void setProcessPath(String processPath) {
		this.processPath = processPath;
	}

	/**
	 * @return the folder where job error logs are written
	 */
	public String getLogPath() {
		return logPath;
	}
	/**
	 * @param logPath the relative or absolute path where job error logs are written
	 */
	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	/**
	 * @return the maximum number of failed recovery attempts allowed before a job is abandoned
	 */
	public int getMaxRecoveryAttempts() {
		return maxRecoveryAttempts;
	}
	/**
	 * @param maxRecoveryAttempts the maximum number of failed recovery attempts allowed before a job is abandoned
	 */
	public void setMaxRecoveryAttempts(int maxRecoveryAttempts) {
		this.maxRecoveryAttempts = maxRecoveryAttempts;
	}

	/**
	 * Writes an exception stack trace to a log file.
	 * @param job
	 * @param ex
	 */
	private void writeJobErrorLog(ProcessorJob job, Throwable ex) {
		File logDir = new File(logPath);
		File traceFile = new File(logDir, job.getId() + "." + "LOG");

		BufferedWriter bWriter = null;
		FileWriter writer = null;

		try {
			if (!logDir.exists()) {
				logDir.mkdirs();
			}

			// Opened in append mode, so repeated failures of the same job add timestamped traces
			// to one id.LOG file.
			writer = new FileWriter(traceFile, true);
			bWriter = new BufferedWriter(writer);
			bWriter.write(new Date().toString());
			bWriter.write(System.getProperty("line.separator"));
			bWriter.write(StringUtility.stackTraceToString(ex));
			bWriter.write(System.getProperty("line.separator"));
		} catch (IOException e) {
			handleCriticalException(e, job);
		} finally {
			if (bWriter != null) {
				try {
					bWriter.close();
				} catch (IOException e) {
					handleException(e, job);
				}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					handleException(e, job);
				}
			}
			// Recorded even when writing failed, so removeJob deletes the log file whenever it
			// exists.
			job.setErrorLogFile(traceFile);
		}
	}

	/**
	 * Helper method that provides translation of a path.
	 * @param path
	 * @return
	 */
	protected String getPathTranslated(String path) {
		if (pathTranslator != null) {
			// Returns the path unchanged when no translator is set.
			return pathTranslator.translate(path).getAbsolutePath();
		}
		return path;
	}

	public AbandonedJobCleaner getAbandonedJobCleaner() {
		return abandonedJobCleaner;
	}

	public void setAbandonedJobCleaner(AbandonedJobCleaner abandonedJobCleaner) {
		this.abandonedJobCleaner = abandonedJobCleaner;
	}
}
