package com.fenmeto.log;

import com.fenmeto.event.Event;

/**
 * <p>Defines application events stored in an append only Log</p>
 * <pre><code>
 * <!-- log an Info or Warning to System_Out using this SystemOutLogWriter-->
 * <log-writer type="com.fenmeto.log.SystemOutLogWriter" level="WARN" />
 * 
 * <!-- log all events to this writer, used for regression testing only NOT for Production -->
 * <log-writer type="com.fenmeto.log.SystemOutLogWriter" level="INFO" />
 * 
 * 
 * 
 * @see SystemOutLogWriter
 * </code></pre>
 */
public interface  LogWriter {

	/**
	 * <p>All errors that require quick human attention. You can make your calls to this 
	 * method even stricter by adding to these statment events that are anticipated but
	 * cannot be recovered from, IO on a remote Hard Drive that timedout etc.</p>
	 * 
	 * <p>All methods that call line one are always invoked.  Nothing - even Errors - can be
	 * filtered at this level.</p>
	 * 
	 * <p> Any even written at this level will ALWAYS BE WRITTEN, even if the log is not enable
	 * to filter these entries.</p>
	 * 
	 */
	public static final int ERROR = 0 ;
	
	/**
	 * <p>Exceedingly large files, or IO blocking for large amounts of time </p>  
	 */
	public static final int WARN = 1 ;
	/**
	 * Routine progress entries. Levels grow less severe as the number rises. A writer built on
	 * AbstractLogWriter passes an entry whose level is at or below its setting, so INFO (2) also
	 * admits WARN (1) and ERROR (0) but not DEBUG (3). Each implementation decides whether it
	 * filters at all, and a writer may pass every entry. LogWriterConfiguration maps the level
	 * names ERROR, WARN, INFO and DEBUG, in any letter case, to these values.
	 */
	public static final int INFO = 2 ;
	
	/**
	 * <p>The debug data sent to a log comes with a price!  Since this producess a lot of IO,
	 * logging at DEBUG can and will impact your system performance.  The only reason you would want to make
	 * this the level on which your log prints is if you are regression testing methods and you
	 * are trying to get some simialr output or if your crashing for an unknown reason and need
	 * to see the code as it executes.</p>
	 * 
	 * <p><b>DO NOT LOG AT THIS LEVEL</b> if your system is a heavy volume system or into production</p>
	 */
	public static final int DEBUG = 3 ;
	
	/**
	 * <p>All LogWriters must be init()'d.  That is the bootstrapping of your
	 * log writer at any level (log level, configuration levels, subsystems started etc</p>
	 * @throws LogException on error, say if the file writer cannot init</p>
	 */
	public void init() throws LogException;
	
	/**
	 * <p>Writes an info entry into the log</p>
	 * @param logEntry
	 */
	public void writeInfo(String logEntry);
	
	/**
	 * <p>Writes a warning entry into the log</p>
	 * @param logEntry
	 */
	public void writeWarning(String logEntry) ;
	
	/**
	  * <p>Writes an error entry into the log.  This line should not
	  * be filtered, as the other lines can be turned</p>
	 * @param logEntry
	 */
	public void writeError(String logEntry) ;

	/**
	 * <p>Writes an info entry and an event into the log</p>
	 * @param event
	 * @param logEntry
	 */
	public void writeInfo(Event event, String logEntry) ;
	
	/**
	 * <p>Writes an warning entry and an event into the log</p>
	 * @param event
	 * @param logEntry
	 */
	public void writeWarning(Event event, String logEntry);
	
	/** 
	 * <p>Writes an error entry and an event into the log</p>
	 * @param event
	 * @param logEntry
	 */
	public void writeError(Event event, String logEntry) ;
	
	
	/**
	 * <p>Writes an debug entry into the log</p>
	 * @param logEntry
	 */
	public void writeDebug(String logEntry) ;
	
	/**
	 * <p>Writes a debug entry and an event into the log</p>
	 * @param event
	 * @param logEntry
	 */
	public void writeDebug(Event event, String logEntry) ;
	
	
	/**
	 * <p>All LogWriters must be destroy()'d.  That is the closing of your
	 * log writer at any level (log level, configuration levels, subsystems started etc</p>
	 * @throws LogException on error, say if the writer cannot be closed</p>
	 */
	public void destroy() throws LogException;
	
	/**
	 * <p>
	 * Sets the log level; entries above this level are filtered out.
	 * </p>
	 * 
	 *  <p>
	 * The log levels are:<br>
	 * 		<strong>ERROR: 0 (Strictest)<strong><br>
	 * 		<strong>WARN: 1<strong><br>
	 * 		<strong>INFO: 2 (Least Strict)</strong><br>
	 * 		<strong>DEBUG: 3 (O_o)</strong><br>
	 * </p>
	 * @param logLevel the level to log at
	 */
	public void setLogLevel(int logLevel) ;
}
