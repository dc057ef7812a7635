package com.fenmeto.processor;

import com.fenmeto.event.Event;
import com.fenmeto.event.EventHandler;
import com.fenmeto.event.error.EventProcessorException;
import com.fenmeto.processor.error.AbandonException;
import com.fenmeto.processor.error.CreateException;
import com.fenmeto.processor.error.RecoverException;
import com.fenmeto.processor.error.SaveException;
import com.fenmeto.processor.interfaces.IDestroyable;
import com.fenmeto.processor.interfaces.IRecoverable;
import com.fenmeto.processor.interfaces.IRecoverableLocation;
import com.fenmeto.processor.io.RecoverableFileLocation;
import com.fenmeto.util.FileUtility;
import com.fenmeto.util.ObjectUtility;
import com.fenmeto.util.RandomGUID;
import com.fenmeto.util.StringUtility;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A job that is serialised to its own file so it can be saved, recovered, cloned and destroyed.
 * Subclasses supply the lifecycle hooks. The logger and owning thread are transient and are not
 * written with the job.
 */
public abstract class ProcessorJob implements Event, IRecoverable, IDestroyable, Cloneable {
	protected transient Logger logger = Logger.getLogger(ProcessorJob.class);

	private static final long serialVersionUID = 123249632152080898L;

	/**
	 * These extensions become the last part of a job file name, after the id and a dot, as built
	 * by createJobFileName.
	 */
	public static final String RECOVER_EXTENSION = "RECOVER";
	public static final String PROCESS_EXTENSION = "PROCESS";
	public static final String CLONE_EXTENSION = "CLONE";
	public static final String LOG_EXTENSION = "LOG";

	protected String savedToPath;
	protected String abandonedPath;

	protected boolean isNew = true;
	protected boolean hasBeenSaved = false;
	protected boolean hasBeenAbandoned = false;
	private boolean okToDelete = true;

	/**
	 * The location of the saved job file.  Kept here so it can be deleted
	 */
	private File serializedForm;

	private File errorLogFile;

	private Date lastSavedDate;

	private Date lastRecoveredDate;
	private int numRecoveries = 0;

	/**
	 * The unique id assigned to this job
	 */
	private String id;

	/**
	 * Names of the handlers registered on and completed for this job
	 */
	private List<String> registeredHandlers;
	private List<String> completedHandlers;

	/**
	 * Record the thread that last opened this job
	 */
	private transient Thread owner;

	private Throwable lastKnownError;

	/**
	 * The logger is re-fetched for the concrete subclass. The owner is only set here, so a job
	 * read back from a file has a null owner until setOwner is called.
	 */
	public ProcessorJob(String id) {
		this.id = id;
		this.logger = Logger.getLogger(this.getClass());
		this.owner = Thread.currentThread();
	}

	public boolean isHasBeenSaved() {
		return this.hasBeenSaved;
	}

	public void setHasBeenSaved(boolean hasBeenSaved) {
		this.hasBeenSaved = hasBeenSaved;
	}

	public boolean isNew() {
		return this.isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isHasBeenAbandoned() {
		return this.hasBeenAbandoned;
	}

	public void setHasBeenAbandoned(boolean hasBeenAbandoned) {
		this.hasBeenAbandoned = hasBeenAbandoned;
	}

	public String getSavedToPath() {
		return this.savedToPath;
	}

	public void setSavedToPath(String savedToPath) {
		this.savedToPath = savedToPath;
	}

	public String getAbandonedPath() {
		return this.abandonedPath;
	}

	public void setAbandonedPath(String abandonedPath) {
		this.abandonedPath = abandonedPath;
	}

	public abstract void beforeSave(String path) throws SaveException;

	public abstract void afterSave(String path) throws SaveException;

	public abstract void beforeRemove() throws SaveException;

	public abstract void afterRemove() throws SaveException;

	public abstract void afterRecover(String path) throws RecoverException;

	public abstract void beforeAbandon(String path) throws AbandonException;

	public abstract void afterAbandon(String path) throws AbandonException;

	public abstract void beforeDestroy();

	public abstract void afterDestroy();

	public abstract void close() throws EventProcessorException;

	public abstract void initialise() throws EventProcessorException;

	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies references, so the dates are shared with the original job. The id,
		// the saved file and the handler lists are replaced below.
		ProcessorJob clone = (ProcessorJob) super.clone();
		if (this.registeredHandlers != null) {
			clone.registeredHandlers = new LinkedList<String>(this.registeredHandlers);
		}
		if (this.completedHandlers != null) {
			clone.completedHandlers = new LinkedList<String>(this.completedHandlers);
		}

		try {
			// The clone gets a fresh id. Without it, both jobs would save under the same file
			// name.
			clone.id = RandomGUID.getInstance().getRandomGUID();

			File sf = this.getSerializedForm();
			if (sf != null) {
				// The copy keeps the original's base name, not the clone's new id, and sits in the
				// same directory with the CLONE extension.
				String filename = FileUtility.getFilenameWithoutExtension(sf.getName());
				filename = filename + "." + CLONE_EXTENSION;

				File dupe = new File(FileUtility.getAbsolutePathWithoutFile(sf), filename);
				FileUtility.ncopy(sf, dupe, true, true);

				clone.setSerializedForm(dupe);
			}

			return clone;
		} catch (IOException e) {
			throw new CloneNotSupportedException(e.toString());
		}
	}

	/**
	 * As the name says, save a processor job to a file.
	 *
	 * @param file
	 * @throws SaveException
	 */
	public void saveToFile(File file) throws SaveException {
		// The job is written to a sibling ".TMP" file first and then moved over the target. An
		// interrupted write never leaves a half-written job under the real name. For example,
		// "x.RECOVER" is written as "x.RECOVER.TMP".
		File tmp = new File(file.getAbsolutePath() + ".TMP");

		try {
			ObjectUtility.writeObject(this, tmp);

			FileUtility.move(tmp, file, true);

			// The saved location is only recorded once the move has succeeded.
			this.setSerializedForm(file);
		} catch (IOException e) {
			throw new SaveException(e);
		} finally {
			// This runs on every path. After a successful move the temp file is already gone;
			// after a failure it clears the leftover.
			tmp.delete();
		}
	}

	/**
	 * Load a saved processor job from a file.
	 *
	 * @param file
	 * @return
	 * @throws CreateException
	 */
	public static ProcessorJob loadFromFile(File file) throws CreateException {
		try {
			// The file is not read until exclusive access is gained, or the 500 passed here runs
			// out.
			FileUtility.waitForExclusiveAccess(file, 500);

			ProcessorJob job = (ProcessorJob) ObjectUtility.readObject(file);
			// The logger is transient and comes back null from deserialisation, so it must be
			// restored before the job is used.
			job.logger = Logger.getLogger(job.getClass());
			return job;
		} catch (IOException e) {
			if (file != null) {
				Logger.getLogger(ProcessorJob.class).error("Unable to load job file [" + file.getAbsolutePath() + "]");
			}
			throw new CreateException(e);
		} 
		catch (ClassNotFoundException e) {
			throw new CreateException(e);
		}
	}

	/**
	 * Obtain the filename of this job as it should be saved under the specified extension.
	 * @param extension
	 * @return
	 */
	public String createJobFileName(String extension) {
		// For example, id "abc" with extension "RECOVER" gives "abc.RECOVER". A null id gives
		// "null.RECOVER".
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.id);
		buffer.append(".");
		buffer.append(extension);
		return buffer.toString();
	}

	/**
	 * The base implementation sets the last recovered date.
	 */
	public void recover(IRecoverableLocation location) {
		if (this.logger.isDebugEnabled()) {
			logger.debug("Recover called on job [" + getId() + "]");
		}
		this.lastRecoveredDate = new Date();
	}

	/**
	 * Write the job to the filesystem
	 */
	public synchronized void save(IRecoverableLocation location, boolean overwrite) throws SaveException {
		if (this.logger.isDebugEnabled()) {
			logger.debug("Save called on job [" + getId() + "]");
		}
		File destination = null;
		// Set once this save has written the destination, so a failure never deletes a file it
		// did not write
		boolean written = false;
		try {
			// Only file locations are supported. Any other type fails here and is reported as a
			// SaveException by the catch below.
			RecoverableFileLocation fLocation = (RecoverableFileLocation) location;

			String extension = fLocation.getExtension();
			if (extension == null) {
				extension = RECOVER_EXTENSION;
			}

			// The file name is appended directly to the safe path, with no separator added here.
			destination = new File(FileUtility.getSafePath(fLocation.getAbsolutePath()) + this.createJobFileName(extension));

			if (destination.exists()) {
				if (overwrite) {
					// Kept until saveToFile's move replaces it, so a failed save leaves the saved copy
				} else {
					logger.warn("A duplicate job was found at [" + destination.getAbsolutePath() + "].  The current job will be renamed.  This should not happen.");
					// A duplicate is saved with a random six-character prefix, e.g.
					// "AbCdEf_abc.RECOVER". If even that name exists, the save fails.
					destination = new File(FileUtility.getSafePath(fLocation.getAbsolutePath()) + StringUtility.makeRandomTextOnlyString(6) + "_" + this.createJobFileName(extension));

					if (destination.exists()) {
						throw new SaveException("Cannot save job [" + getId() + "] to location [" + destination.getAbsolutePath() + "] because a file already exists at that location");
					}
				}
			}

			// The previous file is captured before saving, because saveToFile replaces the
			// recorded location with the new one.
			File current = this.getSerializedForm();

			this.saveToFile(destination);
			written = true;
			this.loadFromFile(destination);

			//  Delete old location of the file if it is different to our destination
			if (current != null && current.exists() && !current.getAbsolutePath().equalsIgnoreCase(destination.getAbsolutePath())) {
				current.delete();
			}

			this.hasBeenSaved = true;
		} catch (Throwable e) {
			logger.error("Error saving job [" + getId() + "]", e);
			this.hasBeenSaved = false;

			//  If there is an error saving the job, be sure to delete any partially saved data so we don't have a dodgy file left over!
			if (written && destination.exists()) {
				logger.warn("Deleting saved job file [" + destination.getAbsolutePath() + "] after error during save");
				if (!destination.delete()) {
					destination.deleteOnExit();
				}
			}
			throw new SaveException(e);
		}

	}

	/**
	 * Get the filesystem location of this job.
	 *
	 * @return
	 */
	public File getSerializedForm() {
		return this.serializedForm;
	}

	/**
	 * Record the filesystem location of this job.
	 *
	 * @param serializedForm
	 */
	public void setSerializedForm(File serializedForm) {
		this.serializedForm = serializedForm;
	}

	/**
	 * Called when a job is about to be destroyed.  Deletes the saved job file
	 * between the beforeDestroy and afterDestroy hooks.
	 */
	public void destroy() {
		if (this.logger.isDebugEnabled()) {
			logger.debug("Destroy called on job [" + getId() + "]");
		}

		this.beforeDestroy();

		File sf = this.getSerializedForm();
		if (sf != null && sf.exists()) {
			sf.delete();
		}

		this.afterDestroy();
	}

	public String getId() {
		return this.id;
	}

	public Date getLastRecoveredDate() {
		return this.lastRecoveredDate;
	}

	public void setLastRecoveredDate(Date lastRecoveredDate) {
		this.lastRecoveredDate = lastRecoveredDate;
	}

	public Date getLastSavedDate() {
		return this.lastSavedDate;
	}

	public void setLastSavedDate(Date lastSavedDate) {
		this.lastSavedDate = lastSavedDate;
	}

	public int getNumRecoveries() {
		return this.numRecoveries;
	}

	public void setNumRecoveries(int numRecoveries) {
		this.numRecoveries = numRecoveries;
	}

	protected void setId(String guid) {
		this.id = guid;
	}

	public File getErrorLogFile() {
		return this.errorLogFile;
	}

	public void setErrorLogFile(File errorLogFile) {
		this.errorLogFile = errorLogFile;
	}

	/**
	 * Registering a handler changes state that is persisted, so the job is marked as needing
	 * another save.
	 */
	public synchronized void registerActiveHandler(EventHandler handler) {
		if (this.registeredHandlers == null) {
			this.registeredHandlers = new LinkedList<String>();
		}
		this.registeredHandlers.add(handler.getName());
		this.hasBeenSaved = false;
	}

	/**
	 * Marks the job unsaved for the same reason as registerActiveHandler.
	 */
	public synchronized void registerCompletedHandler(EventHandler handler) {
		if (this.completedHandlers == null) {
			this.completedHandlers = new LinkedList<String>();
		}
		this.completedHandlers.add(handler.getName());
		this.hasBeenSaved = false;
	}

	public List<String> getRegisteredEventHandlers() {
		return this.registeredHandlers;
	}

	public List<String> getCompletedEventHandlers() {
		return this.completedHandlers;
	}

	public Thread getOwner() {
		return this.owner;
	}

	public void setOwner(Thread owner) {
		this.owner = owner;
	}

	public Throwable getLastKnownError() {
		return this.lastKnownError;
	}

	public void setLastKnownError(Throwable lastKnownError) {
		this.lastKnownError = lastKnownError;
	}

	public boolean isOkToDelete() {
		return this.okToDelete;
	}

	public void setOkToDelete(boolean okToDelete) {
		this.okToDelete = okToDelete;
	}
}
