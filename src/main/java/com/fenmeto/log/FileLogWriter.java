package com.fenmeto.log;

import com.fenmeto.event.Event;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Stack;

/**
 * <p>
 * A file based log writer that hands its entries to a background writer thread.
 * </p>
 *
 */
public class FileLogWriter extends AbstractLogWriter {

	/**
	 * Created by init(); write calls made before init fail with a NullPointerException.
	 */
	private LogEntryWriter writer = null ;
	/**
	 * Must be set before the first entry: the file is opened on the first batch, and
	 * FileWriter(File) replaces any existing content.
	 */
	private File logFile = null ;
	
	
	// =============================================================================
	// === Basic Methods
	// =============================================================================
	
	/**
	 * <p>
	 * Starts this log's writer thread
	 * </p>
	 */
	public void init() throws LogException {

		writer = new LogEntryWriter();
		writer.start();
	}
	
	/**
	 * No level filtering happens here. Every write method queues the text as given, without level
	 * or event.
	 */
	public void writeInfo(String logEntry) {
		writer.addJob(logEntry);
	}

	public void writeWarning(String logEntry) {
		writer.addJob(logEntry);
		
	}
	
	public void writeError(String logEntry) {
		writer.addJob(logEntry);
	}

	public void writeInfo(Event event, String logEntry) {
		writer.addJob(logEntry);
	}

	public void writeWarning(Event event, String logEntry) {
		writer.addJob(logEntry);
	}

	public void writeError(Event event, String logEntry) {
		writer.addJob(logEntry);
	}

	public void writeDebug(Event event, String logEntry) {
		writer.addJob(logEntry);
	}
	
	public void writeDebug(String logEntry) {
		writer.addJob(logEntry);
	}
	
	/**
	 * Asks the thread to stop and wakes it, but does not wait for it to finish.
	 */
	public void destroy() throws LogException {
		if(writer != null)
			writer.kill();
	}
	
	// =============================================================================
	// === Accessor / Mutators
	// =============================================================================
	
	public File getLogFile(){return logFile ;}
	
	public void setLogFile(File logFile){this.logFile = logFile ;}
	
	// =============================================================================
	// === Inner Classes
	// =============================================================================
	
	private class LogEntryWriter extends Thread {
		private Stack<String> jobs ;
		private boolean running = true ;
		private String entry ;
		private FileWriter fileWriter = null ;
		
		public void run(){
			
			// Entries queued before kill are still written, then the file is closed.
			while(running || (jobs != null && jobs.size() > 0)){
				if(jobs != null && (jobs.size() > 0)){
						try {
							if(fileWriter == null)
								fileWriter = new FileWriter(logFile);
							
							while(jobs.size() > 0){
								entry = (String)pop(jobs);
								writeLogEntry(fileWriter,entry);
							}
							fileWriter.flush();

						}catch (IOException ex){
							ex.printStackTrace();
							// The entries that could not be written are dropped, so a file that
							// cannot be opened is not retried in a busy loop.
							synchronized(this){
								jobs.clear();
							}
						}
				} else {
					synchronized(this){
						try {
							// Sleeps on the thread's own monitor until addJob or kill calls
							// notify. The queue is checked again under the monitor, so an entry
							// added since the check above is not left waiting.
							if(running && (jobs == null || jobs.size() == 0))
								wait();
						} catch (InterruptedException ignore) {ignore.printStackTrace() ;}
					}
				}
			}
			try {
				if(fileWriter != null)
					fileWriter.close();
			} catch (IOException ex){
				ex.printStackTrace();
			}
		}
		
		protected synchronized void addJob(String entry){
			if(jobs == null){
				jobs = new Stack<String>();
			}
			jobs.add(entry);
			// Wakes the writer thread if it is waiting for work.
			notify() ;
		}
		
		protected synchronized void kill(){
			if(running)
				running = false ;
			
			notify() ;
		}
		
		private synchronized void writeLogEntry(FileWriter writer, String entry) throws IOException {
			fileWriter.write(entry);
			fileWriter.write(System.lineSeparator());
		}
		
		/**
		 * Takes the oldest entry, so entries are written in the order they were added.
		 */
		private synchronized Object pop(Stack jobs){
			return jobs.remove(0);
		}
	}
}
