package com.fenmeto.net.server.pop3.interfaces;

import java.io.InputStream;

/**
 * A list item whose content can be opened as a stream; callers release its resources when finished
 * with it.
 */
public interface POP3Item extends POP3ListItem{
	
	/**
	 * @return stream to the item content
	 *  
	 * @throws Exception
	 */
	public InputStream openContentStream() throws Exception;
	
	/**
	 * Release the resources associated with this message to a 
	 * YIELD state
	 */
	public void releaseResources();

}
