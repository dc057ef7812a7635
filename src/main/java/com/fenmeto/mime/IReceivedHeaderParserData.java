/*
 * Read-only result of one parsed Received header: the sender IP and host, the receiving host, and
 * the receive date.
 */
package com.fenmeto.mime;

import java.util.Date;

public interface IReceivedHeaderParserData {

    public String getSenderIPAddress();

    public String getSenderHostName();

    public String getReceiverHostName();

    public Date getDateReceived();

}
