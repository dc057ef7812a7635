/*
 * Holds one POP3 list entry: its index, size and unique id, each settable, plus a deleted flag
 * that delete and undelete set and clear without touching the other fields.
 */
package com.fenmeto.net.server.pop3;

import com.fenmeto.net.server.pop3.interfaces.POP3ListItem;

public class POP3ListItemImpl implements POP3ListItem 
{
	protected int  index;
	protected long size;
	protected String uniqueId;
	private boolean deleted = false;
	
	/**
	 * number becomes the index that getListIndex returns and setIndex replaces.
	 */
	public POP3ListItemImpl(int number, long size, String uniqueId)
	{
		this.index = number;
		this.size  = size;
		this.uniqueId = uniqueId;
	}
	
	public int getListIndex() 
	{
		return index;
	}
	
	public void setIndex(int number)
	{
		this.index = number;
	}

	public long getSize() 
	{
		return size;
	}
	
	public void setSize(long size)
	{
		this.size = size;
	}

	public String getUniqueId() 
	{
		return this.uniqueId;
	}
	
	public void setUniqueId(String uniqueId)
	{
		this.uniqueId = uniqueId;
	}
	
	public void delete()
	{
		deleted = true;
	}
	
	public void undelete()
	{
		deleted = false;
	}
	
	public boolean deleted()
	{
		return deleted;
	}
}
