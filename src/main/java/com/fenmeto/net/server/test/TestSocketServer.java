/*
 * Minimal server for manual tests that prints exceptions and reports a fixed welcome message.
 */
package com.fenmeto.net.server.test;

import com.fenmeto.net.server.AbstractSocketServer;

public class TestSocketServer extends AbstractSocketServer {

	@Override
	public void handleException(Exception ex) {
		ex.printStackTrace();
	}

	
	@Override
	public String getWelcomeMessage() {
		return "Test Socket Server";
	}
	
}
