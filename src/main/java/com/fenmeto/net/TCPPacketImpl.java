/*
 * Plain field-backed TCPPacket whose accessors never throw despite declaring TCPException;
 * setEncoding exists only here, not on the interface.
 */
package com.fenmeto.net;

import java.net.InetAddress;

public class TCPPacketImpl implements TCPPacket {

	private static final long serialVersionUID = -7831692027650522692L;
	
	private byte[] request;
	private Exception exception;
	/**
	 * Null until setEncoding is called.
	 */
	private String encoding;
	private InetAddress originAddress;
	
	/**
	 * Returns the stored array itself, so a caller's changes to it show up in this packet.
	 */
	public byte[] getData() throws TCPException {
		return this.request;
	}

	public Exception getException() {
		return this.exception;
	}
	
	public void setData(byte[] request) throws TCPException {
		this.request = request;
	}

	public void setException(Exception newexception) {
		this.exception = newexception;
	}

	public String getEncoding() {
		return this.encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public InetAddress getOriginAddress() {
		return originAddress;
	}
	public void setOriginAddress(InetAddress originAddress) {
		this.originAddress = originAddress;
	}
}
