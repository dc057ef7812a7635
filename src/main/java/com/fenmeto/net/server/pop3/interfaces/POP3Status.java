package com.fenmeto.net.server.pop3.interfaces;

/**
 * Mailbox totals: the message count and the combined content size in bytes.
 */
public interface POP3Status {

	/** 
	 * @return the number of messages
	 */
	public int getCount();
	
	/**
	 * @return the total number of bytes for all message
	 *         contents
	 */
	public long getSize();
}
