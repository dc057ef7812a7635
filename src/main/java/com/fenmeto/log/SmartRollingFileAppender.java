package com.fenmeto.log;

import java.io.File;

import org.apache.log4j.RollingFileAppender;

/**
 * Extends the {@link RollingFileAppender} in order for smart creation of directories when the application
 * decides that it wants to start logging and the directories have not yet been created by the application.
 *
 */
public class SmartRollingFileAppender extends RollingFileAppender {

	/**
	 * Creates the parent directory of the log file if it does not exist yet.
	 */
	public void setFile(String filename) {
		File file = new File(filename) ;
		file = file.getParentFile() ;
		// A bare file name has no parent, so no directory is checked or created and nothing is
		// printed.
		if(file != null){
			if(!file.exists()){
				System.err.println("Creating non existing log directories [" + file.getAbsolutePath() + "]") ;
				file.mkdirs() ;
			} else System.out.println("Setting log dir [" + file.getAbsolutePath() + "]") ;
		}
		
		super.setFile(filename);
	}

}
