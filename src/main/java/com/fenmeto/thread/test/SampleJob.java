/*
 * Placeholder job whose constructor gives each instance a random six-character text identifier.
 */
package com.fenmeto.thread.test;

import com.fenmeto.thread.WorkerJob;
import com.fenmeto.util.StringUtility;

public class SampleJob extends WorkerJob {

	private static final long serialVersionUID = 383282786498497522L;
	
	public SampleJob(){
        id = StringUtility.makeRandomTextOnlyString(6);
    }
}
