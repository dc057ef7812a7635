package com.fenmeto.log;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <p>
 * An appender that goes one step beyond Log4j and creates a new Log File
 * everyday.
 * </p>
 */

public class Log4jDatedRollingLogFileAppender extends FileAppender {
    /** 
     * The default maximum file size is 10MB. 
     */
    protected long maxFileSize = 10 * 1024 * 1024L; // 10MB
    
    /**
     * There are at most 200 rolled over files per day by default.
     */
    protected int maxLogFilePerDay = 200; 
    
    /** 
     * conunter of number log files creates 
     * will always be 1 or higher. represents the last logfile created.
     * rolled over
     */
    private int todaysLogFileCount = 1;
    
    /**
     * We need to remember when the last date string was, if it is different
     * then we reset the log file number;
     */
    private String lastDateString = null;
    
    // ===============================================================================
    // === Constructors
    // ===============================================================================
    
    public Log4jDatedRollingLogFileAppender() { }
    
    public Log4jDatedRollingLogFileAppender(Layout layout, String filename, boolean append) throws IOException {
        super(layout,filename,append);
    }


    public Log4jDatedRollingLogFileAppender(Layout layout, String filename) throws IOException {

        super(layout,filename);
    }


    /**
     * Returns the value of the MaximumFileSize option.
     */
    public long getMaximumFileSize() {
        return maxFileSize;
    }
    
    
    public int getMaxLogFilePerDay() {
        return maxLogFilePerDay;
    }

    public void setMaxLogFilePerDay(int maxLogFilePerDay) {
        this.maxLogFilePerDay = maxLogFilePerDay;
    }

    /**
     * Implementation of roll over, designed to create a new log file everyday
     */
     public void rollOver() {
         // The day key is yyyyMMdd in local time, taken when the rollover happens.
         String dateString = getDateID(new Date());
         
         // if this is a new day reset the log file counter to 1
         if (lastDateString != null) {
        	 // The counter resets only when the day differs from the previous rollover. The first
        	 // rollover after startup begins at 1 and relies on the existence scan below.
        	 if (!dateString.equals(lastDateString)) {
        		 todaysLogFileCount = 1;
        	 }
         }
         
         lastDateString = dateString;
         
    	 // if the counter is at its max, don't roll over it will get overriden. 
    	 if (todaysLogFileCount == maxLogFilePerDay)
    		 return;
    	 
         File target = null;
         File file = null;
         LogLog.debug("rolling over count=" + ((CountingQuietWriter) qw).getCount());
         LogLog.debug("todays log file count=" + todaysLogFileCount);
         
         // find the file that is a unique halt (more or less)
         for (int i = todaysLogFileCount; i < maxLogFilePerDay + 1; i++) {
             // Backups are named base.yyyyMMdd.N, with N running from the current count up to
             // maxLogFilePerDay inclusive; the first name not on disk is taken.
             target = new File(fileName + '.' + dateString + '.' + i);
             if (!target.exists()) {
                 todaysLogFileCount = i;
                 break;
             }
         }
         
         // if the file exists here, then we can't roll over anything new, put the counter on the last file
         if (target.exists()) {
             // Every slot for today exists, so nothing is renamed and the live file keeps growing.
             // Later rollovers return at once until the day changes.
             todaysLogFileCount = maxLogFilePerDay;
             return;
         }

         // close down the working file, and rename it to determined file name
         this.closeFile(); 
   
         file = new File(fileName);
         
         LogLog.debug("Renaming file " + file + " to " + target);
         if (!file.renameTo(target)) {
             String message = "Error renaming file '" + file + "' to '" + target + "'";
             LogLog.error(message);
             throw new RuntimeException(message);
         }

         // Reopened with append false, so the file starts empty and its counting writer starts at
         // zero.
         try {
             // This will also close the file. This is OK since multiple
             // close operations are safe.
             this.setFile(fileName, false, bufferedIO, bufferSize);
         } catch (IOException e) {
             LogLog.error("setFile(" + fileName + ", false) call failed.", e);
         }
         
         // The last slot of the day has just been used.
         if (todaysLogFileCount == maxLogFilePerDay) {
             LogLog.error("Reached the maximum number of rollover files for the day");
         }
     }
     
     /**
      * Sets the count if appending
      * @param fileName
      * @param append
      * @param bufferedIO
      * @param bufferSize
      * @throws IOException
      */
     public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException {
         super.setFile(fileName, append, this.bufferedIO, this.bufferSize);
         // When appending to an existing file, counting starts at its length, so a 9 MB file under
         // the 10 MB limit rolls after about 1 MB more.
         if(append) {
             File f = new File(fileName);
             ((CountingQuietWriter) qw).setCount(f.length());
         }
     }
     
    /**
     * Set the maximum size that the output file is allowed to reach before being rolled over to backup files.
     * @param value
     */
    public void setMaximumFileSize(long value) {
        maxFileSize = value;
    }
    
    /**
     * <p>
     * Set the maximum size that the output file is allowed to reach before being rolled over to backup files.
     * @param value the size, e.g. "10MB"
     */
    public void setMaxFileSize(String value){
        // OptionConverter.toFileSize reads KB, MB and GB suffixes as powers of 1024, so "10MB"
        // becomes 10485760. An unparsable value falls back to the current maximum plus one.
        maxFileSize = OptionConverter.toFileSize(value, maxFileSize + 1); 
    }
    
    protected void setQWForFiles(Writer writer) {
        // rollOver, setFile and subAppend cast qw to CountingQuietWriter, which holds because
        // every opened file goes through here.
        this.qw = new CountingQuietWriter(writer, errorHandler);
    }
    
    
    /* --------------------------------------------------------------------------------------
   // === protected methods
   // -------------------------------------------------------------------------------------- 
*/
    
    /**
     * Appends the event and rolls over once the file has reached its maximum size.
     */
    protected void subAppend(LoggingEvent event) {
        super.subAppend(event);
        
        // The size is checked after the event is written, so a file ends at or just past
        // maxFileSize. An appender with no file name never rolls over.
        if((fileName != null) && (((CountingQuietWriter) qw).getCount() >= maxFileSize)) {
            this.rollOver();
        }
    }
    

    private static final String getDateID(Date date) {
    	// A new formatter is made per call, since SimpleDateFormat keeps mutable state.
    	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
        return dateFormatter.format(date);
     }
    

	/**
	 * <p>
	 * Creates the parent directory of the log file if it does not exist yet.
	 * </p>
	 */
	public void setFile(String filename){
		File file = new File(filename) ;
		file = file.getParentFile() ;
		// A bare file name has no parent; the file then lands in the working directory and nothing
		// is created.
		if(file != null && !file.exists()){
			System.err.println("WARNING: Creating non existing log directory [" + file.getAbsolutePath() + "]") ;
			file.mkdirs() ;
		}
		
		super.setFile(filename);
	}

}
