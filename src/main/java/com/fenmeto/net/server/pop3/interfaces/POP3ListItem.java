package com.fenmeto.net.server.pop3.interfaces;

/**
 * One entry in a mailbox listing; delete and undelete only toggle the mark that deleted() reports.
 */
public interface POP3ListItem {
	/**
	 * @return the content body size
	 */
	public long getSize();
	/**
	 * @return the list order number
	 */
	public int getListIndex();
	/**
	 * @return unique code for this item 
	 */
	public String getUniqueId();
	/**
	 * Mark the item for deletion from the store
	 */
	public void delete();
	
	/**
	 * Unmark the item for deletion 
	 */
	public void undelete();
	/**
	 * @return true if the item has been marked as deleted
	 */
	public boolean deleted();
}
