package com.fenmeto.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Utilities to assist with the Java IO classes
 */
public final class IOUtils {	
	static Logger logger = Logger.getLogger(IOUtils.class);

    /**
     * Pipes all the data from <code>in</code> to <code>out</code> using the 
     * specified buffer size.
     *
     * @param in an InputStream to read the data to be piped from
     * @param out an OutputStream to write the data to be piped to
     * @param bufferSize an int specifying the size of the buffer to 
     *    use in writing the data 
     * @throws IOException if an error occurs communicating either stream
     */   
    public static final void pipe(InputStream in, OutputStream out, 
        int bufferSize) 
        throws IOException {
            
        // A maxBytes of -1 means no byte limit.
        pipe(in,out,bufferSize,-1);     
    }
    
  
    /**
     * Pipes all the data from <code>in</code> to <code>out</code> using the 
     * specified buffer size.
     *
     * @param in an InputStream to read the data to be piped from
     * @param out an OutputStream to write the data to be piped to
     * @param maxBytes maximum bytes to pipe, -1 for no limit
     * @param bufferSize an int specifying the size of the buffer to 
     *    use in writing the data 
     * @throws IOException if an error occurs communicating either stream
     */    
    public static final void pipe(InputStream in, OutputStream out, 
        int bufferSize, long maxBytes) 
        throws IOException {
        
        byte[] buffer = new byte[bufferSize]; 
        long total=0L;
        int count;
        
        // The limit is checked before each write, so a chunk that starts under it is written
        // whole: with maxBytes 1000 and bufferSize 1024, 1024 bytes are written before the loop
        // stops.
        while ((count=in.read(buffer,0,buffer.length)) != -1 
            && (maxBytes == -1 || total < maxBytes)) {
            
            out.write(buffer,0,count);
            total+=count;
        }
        
        // The truncation warning is logged only when debug is enabled, and at warn level.
        if (logger.isDebugEnabled() && maxBytes > 0 && total >= maxBytes) {
            logger.warn("Data truncated at " + total + " bytes");
        }
        // Flushes but does not close out; both streams stay with the caller.
        out.flush();
    }
    
    
    /**
     * Reads the next text line from the provided InputStream. The
     * <code>in</code> InputStream must contain text data for this
     * to work correctly. This method will assume that line breaks
     * are any one of the following: CR (carriage return), LF (line
     * feed), CRLF (carriage return followed by a line feed). It will
     * return the line as a String and leave the InputStream
     * pointing to the next line or end of stream if no more lines
     * are available.
     * 
     * @param in InputStream containing text data
     * @return next line from stream
     * @throws IOException if an I/O error occurs
     */
    public static final String readLine(InputStream in) 
    	throws IOException {
    		
    	StringBuffer buffer = new StringBuffer();
    	
    	int bt = in.read();
    	
    	// first consume any new lines
    	while (bt == '\r' || bt == '\n' && bt != -1) {
    		bt = in.read();
    	}
    	
    	// next, read the line
		if (bt != -1) {
	    	while (bt != '\r' && 
	    		bt != '\n' && 
	    		bt != -1) {
	    		
	    		// get character and convert to char
	    		buffer.append((char)bt);
			    bt = in.read();
			}
		}
		// The terminating CR or LF is consumed; for CRLF the LF is left in the stream and skipped
		// by the next call.
		return buffer.toString();
    }
    
    
    /**
     * Reads the next text line from the provided InputStream. The
     * <code>in</code> InputStream must contain text data for this
     * to work correctly. This method will assume that line breaks
     * are any one of the following: CR (carriage return), LF (line
     * feed), CRLF (carriage return followed by a line feed). It will
     * return the bytes representing the line and leave the InputStream
     * pointing to the next line or end of stream if no more lines
     * are available.
     * 
     * @param in InputStream containing text data
     * @return next line from stream
     * @throws IOException if an I/O error occurs
     */
	public static final byte[] readLineAsBytes(InputStream in)
		throws IOException {
			
		// readLine made one char of each byte, so ISO-8859-1 gives back the original bytes.
		return readLine(in).getBytes(StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * Consumes and discards the rest of the stream, so wrappers that count or limit bytes see all
	 * of it; read failures are swallowed.
	 */
	public static void readFully(InputStream in, int bufferSize) {
	    byte[] buffer = new byte[bufferSize]; 
	    int count=-1;
	    
		do {
			try {
				count=in.read(buffer,0,buffer.length);
			} catch (IOException ex) {
				count = -1; // a failed read ends it
			}
		} while (count != -1); // read the entire stream
	}
}
