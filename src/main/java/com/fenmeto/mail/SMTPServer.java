package com.fenmeto.mail;

import com.fenmeto.net.Server;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Configuration class(bean) for {@link SMTPServer}s.
 */

public class SMTPServer extends Server {

	private static final long serialVersionUID = 5825619260673853746L;

	public SMTPServer() {
		try {
			setHost(InetAddress.getLocalHost());
			setPort(25);
		} catch (UnknownHostException ex) {
			throw new RuntimeException("Could not locate localhost");
		}

		// use JavaMail's standard notation for the protocol name.
		this.protocol = "smtp";
	}

	/**
	 * If necessary, caller can use this constructor, and specify the host
	 * then.
	 * 
	 * @param host
	 */
	public SMTPServer(InetAddress host) {
		setHost(host);
		setPort(25);
		this.protocol = "SMTP";
	}

	/**
	 * If necessary, caller can use this constructor, and specify the host
	 * then.
	 * 
	 * @param host
	 * @throws java.net.UnknownHostException
	 */
	public SMTPServer(String host) throws UnknownHostException {
		setHost(InetAddress.getByName(host));
		setPort(25);
		this.protocol = "SMTP";
	}

}
