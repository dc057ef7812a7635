/*
 * Serializable carrier of a byte payload with its encoding, origin address and any attached
 * exception; the data accessors may throw TCPException.
 */
package com.fenmeto.net;

import java.io.Serializable;
import java.net.InetAddress;

public interface TCPPacket extends Serializable {

	byte[] getData() throws TCPException;
	Exception getException();
	void setException(Exception exception);
	void setOriginAddress(InetAddress originAddress);
	InetAddress getOriginAddress();
	void setData(byte[] request) throws TCPException;
	String getEncoding();
}
