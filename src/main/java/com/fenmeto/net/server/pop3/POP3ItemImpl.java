/*
 * Abstract list item that is also a POP3Item, adding only a constructor passed up to
 * POP3ListItemImpl.
 */
package com.fenmeto.net.server.pop3;

import com.fenmeto.net.server.pop3.interfaces.POP3Item;

public abstract class POP3ItemImpl extends POP3ListItemImpl implements POP3Item 
{
	public POP3ItemImpl(int number, long size, String uniqueId)
	{
		super(number, size, uniqueId);
	}
}
