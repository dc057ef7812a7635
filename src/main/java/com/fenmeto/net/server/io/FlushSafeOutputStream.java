package com.fenmeto.net.server.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This is a BufferedOutputStream that flushes only when the stream
 * has actually been written to since the last flush.
 */
public class FlushSafeOutputStream extends BufferedOutputStream {

	private boolean flushable = false;


  	public FlushSafeOutputStream( OutputStream out ) {
    	super(out);
  	}

  	public FlushSafeOutputStream( OutputStream out, int size ) {
    	super(out, size);
  	}

  	public synchronized void flush() throws IOException {
		if (flushable) {
		    super.flush();
		    flushable = false;	
		}
  	}
  
  	public synchronized void write(byte[] b, int off, int len) throws IOException {
    	flushable = true;
    	super.write(b, off, len);
  	}

  	public synchronized void write(int b) throws IOException {
    	flushable = true;
    	super.write(b);
  	}
 
}
