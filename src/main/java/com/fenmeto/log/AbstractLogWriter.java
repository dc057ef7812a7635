package com.fenmeto.log;

import com.fenmeto.event.Event;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * Defines application events stored in an append only Log
 * </p>
 * 
 *   
 */
public abstract class AbstractLogWriter implements LogWriter {

	/**
	 * Starts at ERROR, so until setLogLevel is called only error entries pass writeLog.
	 */
	protected int logLevel = ERROR ;
	
	/**
	 * <p>
	 * Filters information based upon the log level.  If this level should be
	 * written, returns true, else false.
	 * </p>
	 * @param logLevelRequested
	 * @return true if you should write to the log.
	 */
	protected boolean writeLog(int logLevelRequested){
		
		// Lower numbers are more severe, and an entry passes when its level is at or below the
		// setting. With WARN (1), ERROR (0) and WARN pass, while INFO (2) does not.
		if(logLevelRequested <= logLevel)
			return true ;
			
		return false ;
	}
	
	public abstract void init() throws LogException;
	
	public abstract void writeInfo(String logEntry);
	public abstract void writeWarning(String logEntry) ;
	public abstract void writeError(String logEntry) ;
	
	public abstract void writeInfo(Event event, String logEntry) ;
	public abstract void writeWarning(Event event, String logEntry);
	public abstract void writeError(Event event, String logEntry) ;
	
	public abstract void destroy() throws LogException;
	
	/**
	 * One SimpleDateFormat, which keeps mutable state, serves every getDateStamp call on this
	 * writer. hh is the 12-hour clock, hence the aaa marker.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MMM-dd hh:mm:ss:SSS aaa (Z)");
	/**
	 * <p>
	 * returns a pre-formated date stamp
	 * </p>
	 * @return the standard date formated attached to each log entry
	 */
	protected String getDateStamp () {
		
		return formatter.format(new Date(System.currentTimeMillis()));
	}
	
	// =============================================================================
	// === Accessors / Mutators
	// =============================================================================
	
	/**
	 * <p>
	 * Will display information of the provided level and above.
	 * </p>
	 * @return the log level used by this Log Writer
	 */
	public int getLogLevel(){return logLevel ;}
	
	/**
	 * <p>
	 * Sets how strict you want this log writer.  Each log entry you write
	 * has a logging level attached to it.  This method will filter out log entries
	 * below this level and assume you don't want them to be printed for some reason.
	 * </p>
	 * <p>
	 * The log levels are:<br>
	 * 		<strong>ERROR: 0 (Strictest)<strong><br>
	 * 		<strong>WARN: 1<strong><br>
	 * 		<strong>INFO: 2 (Least Strict)</strong><br>
	 * </p>
	 * <p>
	 * Therefore, if you set your Log Level to Error, you will only log Errors.
	 * For instance, this stands to reason that if you log INFO by setting the level, that the log
	 * writer will also log Warnings and Errors
	 * </p>
	 * @param i a pre-defined log level
	 */
	public void setLogLevel(int i) {
		logLevel = i ;
		
	}
	
}
