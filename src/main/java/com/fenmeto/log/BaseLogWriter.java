/*
 * Formats log entries as a level tag, a tab, a date stamp and the text, and prints them to the
 * PrintStream a subclass supplies through getPrintStream. init must run first to store that
 * stream; until then every write fails the stream check and only prints a stack trace. Each write
 * first passes the level filter from writeLog, then assertStreamAvailable. The Event variants
 * prefix the event's text and delegate to the plain variant, which checks both again. A
 * LogException never reaches the caller.
 */
package com.fenmeto.log;

import com.fenmeto.event.Event;

import java.io.IOException;
import java.io.PrintStream;

/**
 * <p>
 * A base class implementation that will reduce the implementation burden for simple Log writers.
 * </p>
 * <p>
 * This implementation only needs the method getPrintStream to be implemented.
 * It will use this stream to print any events pertaining to logging.
 * </p>
 * 
 */
public abstract class BaseLogWriter extends AbstractLogWriter {

	/**
	 * Set only by init, and null before it runs.
	 */
	PrintStream out = null ;
	
	public void init() throws LogException {
		try {
			out = getPrintStream();
		} catch (IOException e) {
			throw new LogException(e);
		}
	}
	
	public void writeInfo(String logEntry) {
		// An entry passes when its level is at or below logLevel: with logLevel WARN (1), INFO (2)
		// is skipped while ERROR (0) prints.
		if(writeLog(INFO)){
			try {
				assertStreamAvailable();
				out.println("INFO\t" + getDateStamp() + " " + logEntry);
			} catch (LogException e) {
				e.printStackTrace() ;
			}
		}
	}

	public void writeWarning(String logEntry) {
		if(writeLog(WARN)){
			try {
				assertStreamAvailable() ;
				out.println("WARN\t" + getDateStamp() + " " + logEntry);
			} catch (LogException e) {
				e.printStackTrace() ;
			}
		}
	}
	
	public void writeError(String logEntry) {
		if(writeLog(ERROR)){
			try {
				assertStreamAvailable() ;
				out.println("ERROR\t" + getDateStamp() + " " + logEntry);
			} catch (LogException e) {
				e.printStackTrace() ;
			}
		}
	}

	public void writeInfo(Event event, String logEntry) {
		if(writeLog(INFO)){
			try {
				assertStreamAvailable();
				writeInfo(event.toString() + ": " + logEntry);
			} catch (LogException e) {
				e.printStackTrace() ;
			}
		}
	}

	public void writeWarning(Event event, String logEntry) {
		if(writeLog(WARN)){
			try {
				assertStreamAvailable() ;
				writeWarning(event.toString() + ": " + logEntry);
			} catch (LogException e) {
				e.printStackTrace() ;
			}
		}
	}

	public void writeError(Event event, String logEntry) {
		if(writeLog(ERROR)){
			try {
				assertStreamAvailable() ;
				// Only this Event variant falls back to the plain entry when the event is null.
				if(event != null)
					writeError(event.toString() + ": " + logEntry);
				else 
					writeError(logEntry);
			} catch (LogException e) {
				e.printStackTrace() ;
			}
		}
	}
	
	
	public void destroy() throws LogException{
		try {
			assertStreamAvailable();
		} catch (LogException e) {
			e.printStackTrace() ;
		}
	}
	
	public void writeDebug(String logEntry) {
		if(writeLog(DEBUG)){
			try {
				assertStreamAvailable();
				out.println("DEBUG\t" + getDateStamp() + " " + logEntry);
			} catch (LogException e) {
				e.printStackTrace() ;
			}
		}
		
	}

	public void writeDebug(Event event, String logEntry) {
		if(writeLog(DEBUG)){
			try {
				assertStreamAvailable();
				writeDebug(event.toString() + ": " + logEntry);
			} catch (LogException e) {
				e.printStackTrace() ;
			}
		}
	}
	
	private void assertStreamAvailable() throws LogException{
		// checkError flushes the stream and stays true once any write has failed, so after one
		// failure every later entry is refused.
		if(out == null || out.checkError()){
			throw new LogException("Cannot write log entry.  Print Stream is null or contains errors");
		}
	}
	
	public abstract  PrintStream getPrintStream() throws IOException ;
}
