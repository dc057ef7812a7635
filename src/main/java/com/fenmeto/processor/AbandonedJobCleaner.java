package com.fenmeto.processor;

import com.fenmeto.processor.interfaces.IAbandonedJobPurger;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abandoned Job Cleaner
 * 
 *
 */
public class AbandonedJobCleaner {
	
	/**
	 * Processor associated with the job abandoner
	 */
	private Processor processor;
	
	/**
	 * Timer used to schedule task
	 */
	private Timer timer;
	
	/**
	 * Task to abandon jobs
	 */
	private Cleaner task;
	
	/**
	 * Interval between purge runs (in milliseconds)
	 */
	private long purgeInterval = 3600000;  //default one hour
	
	/**
	 * Age in days after which abandoned job files are purged
	 */
	private int purgeJobLifespanDays = 30;  //default 30 days

    /**
     * Date on which cleaner should first start
     */
    private Date startAt = null;
    
    /**
     * Flag indicating if the cleaner should run immediately on start
     */
    private boolean runOnStart = false;
	
	/**
	 * Purger used to purge jobs
	 */
	private IAbandonedJobPurger purger;
	
	/** run status of the cleaner */
	private boolean running = false;
	
    /**
     * Job cleaner task
     * 
     * 
     */
    private class Cleaner extends TimerTask {
        
        /** 
         * Run the job
         *
         */
        public void run() {
            // Every exception is caught and passed to the purger, because a TimerTask that throws
            // ends the Timer thread and cancels all later runs.
            try {
                //Expiry filter
                FileFilter filter = new ExpiryFilter(new Date());
                
                //Get the purge path
                String path = processor.getAbandonPath();
                
                //Check if there is a path on which to purge
                if (path != null) {
                	
                	//Get instance of directory
                	File folder = new File(path);
                	
                	//Make sure path exists
                	if (folder.exists()) {
                		
                		//Make sure path is a folder
                		if (!folder.isFile()) {
                			
		                	//Get list of files (or folders - we assume files here)
		                	//to purge
		                    File[] files = null;
		                    if (filter != null) {
		                    	// Both files and subfolders that pass the age test are handed to
		                    	// the purger. listFiles returns null if the path is not a readable
		                    	// directory, and the null check below covers that.
		                    	files = folder.listFiles(filter);
		                    } else {
		                    	files = folder.listFiles();
		                    }
		                    
		                    //Make sure we have something to purge
		                    if (files != null && files.length > 0) {
		                    	
		                    	//Log it
		                    	purger.logInfo("Purging ["
		                    			+ files.length
		                    			+ "] job files from ["
		                    			+ folder.getAbsolutePath()
		                    			+ "]");
		                    	
		                    	//Loop through and purge
		                    	for (int i=0; i < files.length; i++) {
		                    		
		                    		// Each file has its own try, so one failing purge is reported
		                    		// and the rest of the batch still runs.
		                    		try {
		                    			
		                    			//Log it
		                    			purger.logInfo("Purging file ["
		                    					+ (i + 1)
		                    					+ "] of ["
		                    					+ files.length
		                    					+ "]");
		                    			
		                    			//Call purger
		                    			if (purger.purge(files[i])) {
		                    				
		                    				//Log it
		                    				purger.logInfo("File ["
		                    						+ (i + 1)
		                    						+ "] of ["
		                    						+ files.length
		                    						+ "] purged");
		                    				
		                    			} else {
		                    				
		                    				//Log it
		                    				purger.logWarn("File ["
		                    						+ (i + 1)
		                    						+ "] of ["
		                    						+ files.length
		                    						+ "] NOT purged");
		                    				
		                    			}
		                    		} catch (Exception ex) {
		                    		    
		                    		    //Handle the error
		                    		    purger.handleAbandonError(ex);
		                    		    
		                    		}
		                    	}
		                    }
                		} else {
                			
                			//Log it
                			purger.logError("Abandon path ["
                					+ path
                					+ "] defined in processor ["
                					+ processor.getId()
                					+ "] is not a folder");
                			
                		}
               		
                	} else {
                    	
                    	//Log it
                    	purger.logError("Abandon path ["
                    			+ path
                    			+ "] defined in processor ["
                    			+ processor.getId()
                    			+ "] does not exist");
                    	
                    }
                } else {
                	
                	//Log it
                	purger.logError("No abandon path found for processor ["
                			+ processor.getId()
                			+ "]");
                	
                }
                
                
            } catch (Exception ex) {
                
                //Handle the error
                purger.handleAbandonError(ex);
                
            }
            
        }        
    }
	
	/**
     * Expiry Filter
     * 
     * 
     */
    private class ExpiryFilter implements FileFilter {
        
    	/** The reference date against which files are aged */
    	private Date now;
    	
    	/**
    	 * Constructor
    	 * 
    	 * @param now the reference date against which files are aged
    	 */
    	protected ExpiryFilter(Date now) {
    		// One reference time is fixed for the whole pass, so every file in a run is aged
    		// against the same instant.
    		this.now = now;
    	}
        /**
         * Accept hook - checks to see if aged
         * 
         * @param file the file to check
         * 
         * @return true if file is aged, false if not
         *
         * @see java.io.FileFilter#accept(java.io.File)
         */
        public boolean accept(File file) {
            
            //Get aged date
            Calendar cal = Calendar.getInstance();
            // File.lastModified returns 0 for a missing or unreadable file, so such a file counts
            // as long expired.
            cal.setTimeInMillis(file.lastModified());
            // Calendar days in the default time zone. For example, a file modified 1 Jan 10:00
            // with a 30-day lifespan expires 31 Jan 10:00. A run at 10:01 purges it, and a run at
            // 09:59 does not.
            cal.add(Calendar.DATE, purgeJobLifespanDays);
            
            //Check aging
            if (cal.getTime().before(now)) {
            	// The test is strictly before, so a file whose expiry equals now is kept until the
            	// next run.
            	return true;
            } else {
                return false;	
            }
            
        }   
    }
    
	/**
	 * Constructor
	 * 
	 * @param processor the processor to abandon jobs for
	 * @param purger the purger for which to purge jobs
	 */
	public AbandonedJobCleaner(Processor processor, IAbandonedJobPurger purger) {
		// The processor supplies the abandon path and id on every run. The purger receives all
		// logging and errors.
		this.processor = processor;
		this.purger = purger;
	}
	
    /**
     * Starts the abandoner
     * 
     * @return true if cleaner started, false if not
     */
    public synchronized boolean start() {
        
    	// Any failure here is reported and returns false with running left false, so start can be
    	// called again.
    	try {
    		
	        //Make sure not already started
	        if (running) {
	        	// A repeat start is ignored, so at most one timer runs per cleaner.
	        	purger.logWarn("Start called on Job Cleaner ["
	        			+ this.getClass().getSimpleName()
	        			+ "] for processor ["
	        			+ processor.getId()
	        			+ "] but cleaner is already running.  Start request ignored");
	            return false;
	        }
	        
	        //Log it
	        purger.logInfo("Starting ["
	        		+ this.getClass().getSimpleName()
	        		+ "] for processor ["
	        		+ processor.getId()
	        		+ "]");
	        
	        //Initialise timer
	        timer = new Timer(this.getClass().getSimpleName()
	        		+ " [" + this.processor.getId() + "]");
	        
	        //Initialise the cleaner task
	        task = new Cleaner();
	        
	        // If startAt is already in the past, Timer runs the first pass at once. Later passes
	        // are fixed-delay, each purgeInterval after the previous one starts. purgeInterval
	        // must be above 0, or schedule throws and start returns false.
	        if (startAt != null) {
	        	if (runOnStart) {
		        	purger.logInfo("Scheduling ["
		        			+ this.getClass().getSimpleName()
		        			+ "] for processor ["
		        			+ processor.getId()
		        			+ "] to start immediately, then again at ["
		        			+ startAt
		        			+ "] and run every ["
		        			+ purgeInterval
		        			+ "] milliseconds thereafter");
	        		timer.schedule(task, startAt, purgeInterval);
	        		
	        		//Create a second one-off to run immediately
	        		Cleaner temp = new Cleaner();
	        		// This runs directly on the caller's thread while the lock is held, so start
	        		// blocks until a whole extra pass finishes. Cleaner.run catches its own
	        		// exceptions.
	        		temp.run();
	        		
	        	} else {
		        	purger.logInfo("Scheduling ["
		        			+ this.getClass().getSimpleName()
		        			+ "] for processor ["
		        			+ processor.getId()
		        			+ "] to start at ["
		        			+ startAt
		        			+ "] and run every ["
		        			+ purgeInterval
		        			+ "] milliseconds thereafter");
		        	timer.schedule(task, startAt, purgeInterval);
	        	}
	        } else {
	        	if (runOnStart) {
		        	purger.logInfo("Scheduling ["
		        			+ this.getClass().getSimpleName()
		        			+ "] for processor ["
		        			+ processor.getId()
		        			+ "] to start immediately and run every ["
		        			+ purgeInterval
		        			+ "] milliseconds thereafter");
		        	// Here "immediately" means after a 5000 ms delay on the timer thread.
		        	timer.schedule(task, 5000, purgeInterval);
	        	} else {
		        	purger.logInfo("Scheduling ["
		        			+ this.getClass().getSimpleName()
		        			+ "] for processor ["
		        			+ processor.getId()
		        			+ "] to start in ["
		        			+ purgeInterval
		        			+ "] milliseconds ["
		        			+ purgeInterval
		        			+ "] milliseconds thereafter");
		        	// The first pass waits a full interval, which with the default is one hour
		        	// after start.
		        	timer.schedule(task, purgeInterval, purgeInterval);
	        	}
	        	
	        }

	        //Set start flag
	        running = true;
	        
	        //All is well
	        return true;
	        
    	} catch (Throwable t) {
    		
    		//Let purger handle it
    		purger.handleAbandonError(t);
    		return false;
    	}
    	
    }
    
    /**
     * Stops the abandoner
     * 
     * @return true if cleaner stopped, false if not
     */
    public synchronized boolean stop() {
        
    	try {
	    	//Log it
	        purger.logInfo("Stopping ["
	        		+ this.getClass().getSimpleName()
	        		+ "] for processor ["
	        		+ processor.getId()
	        		+ "]");
	
	        //Make sure already started
	        if (!running) {
	        	// A stop on a cleaner that is not running returns false without touching the
	        	// timer.
	        	purger.logWarn("Stop called on Job Cleaner ["
	        			+ this.getClass().getSimpleName()
	        			+ "] for processor ["
	        			+ processor.getId()
	        			+ "] but cleaner is not running.  Stop request ignored");
	            return false;
	        }
	        
	        //Use a polite stop to stop the timer, ensuring the current task
	        //is completed before exiting the timer/thread
	        if (timer != null) {
	        	// Timer.cancel lets a pass in progress finish and drops later ones. A cancelled
	        	// Timer cannot be reused, which is why start always builds a new one.
	        	timer.cancel();
	        	running = false;
    		    return true;
	        } else {
	    		purger.logWarn("Stop called on Job Cleaner ["
	        			+ this.getClass().getSimpleName()
	        			+ "] for processor ["
	        			+ processor.getId()
	        			+ "] but cleaner does not have an active timer.   Stop request ignored");
	            return false;
	        }
    	} catch (Throwable t) {
    		purger.handleAbandonError(t);
    		return false;
    	}
        
    }

	/**
	 * @return the purgeInterval (in milliseconds)
	 */
	public long getPurgeInterval() {
		return purgeInterval;
	}

	/**
	 * @param purgeInterval the purgeInterval to set (in milliseconds)
	 */
	public void setPurgeInterval(long purgeInterval) {
		// This is read only in start, so a change applies at the next start.
		this.purgeInterval = purgeInterval;
	}

	/**
	 * @return the purger
	 */
	public IAbandonedJobPurger getPurger() {
		return purger;
	}

	/**
	 * @param purger the purger to set
	 */
	public void setPurger(IAbandonedJobPurger purger) {
		// The purger is used by every pass and by start and stop.
		this.purger = purger;
	}

	/**
	 * @return the runOnStart
	 */
	public boolean isRunOnStart() {
		return runOnStart;
	}

	/**
	 * @param runOnStart the runOnStart to set
	 */
	public void setRunOnStart(boolean runOnStart) {
		// This is read only in start.
		this.runOnStart = runOnStart;
	}

	/**
	 * @return the startAt
	 */
	public Date getStartAt() {
		return startAt;
	}

	/**
	 * @param startAt the startAt to set
	 */
	public void setStartAt(Date startAt) {
		// This is read only in start, and null means no start date.
		this.startAt = startAt;
	}

	/**
	 * @return the processor
	 */
	public Processor getProcessor() {
		return processor;
	}

	/**
	 * @return the running
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * @return the purgeJobLifespanDays
	 */
	public int getPurgeJobLifespanDays() {
		return purgeJobLifespanDays;
	}

	/**
	 * @param purgeJobLifespanDays the purgeJobLifespanDays to set
	 */
	public void setPurgeJobLifespanDays(int purgeJobLifespanDays) {
		// This is read by each accept call, so a change applies from the next pass on. With 0, any
		// file modified before the pass starts is purged.
		this.purgeJobLifespanDays = purgeJobLifespanDays;
	}
}
