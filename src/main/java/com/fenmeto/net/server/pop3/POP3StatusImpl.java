package com.fenmeto.net.server.pop3;

import com.fenmeto.net.server.pop3.interfaces.POP3Status;

/**
 * Mutable holder for the STAT reply. Both fields default to 0, so an instance that was never set
 * yields "+OK 0 0".
 */
public class POP3StatusImpl implements POP3Status
{

    int count;
    long size;

    /**
     * Returns the number of messages in the mailbox.
     * 
     * @return the message count
     */
    public int getCount()
    {
        return count;
    }

    /**
     * Sets the number of messages in the mailbox.
     * 
     * @param numMessages the message count
     */
    public void setCount(int numMessages)
    {
        this.count = numMessages;
    }

    /**
     * Returns the total size in bytes of the messages in the mailbox.
     * 
     * @return the total size in bytes
     */
    public long getSize()
    {
        return size;
    }

    /**
     * Sets the total size in bytes of the messages in the mailbox.
     * 
     * @param totalSize the total size in bytes
     */
    public void setSize(long totalSize)
    {
        this.size = totalSize;
    }

}
