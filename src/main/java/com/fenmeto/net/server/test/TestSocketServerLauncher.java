/*
 * Starts TestSocketServer from a classpath properties file, and main prints any failure.
 */
package com.fenmeto.net.server.test;

import java.io.InputStream;

public class TestSocketServerLauncher {
	
	public void start() throws Exception{
		TestSocketServer server = new TestSocketServer();
		// getResourceAsStream returns null when the resource is absent.
		InputStream in = getClass().getClassLoader().getResourceAsStream("com/fenmeto/net/server/test/test.properties");
		server.init(in);
		// The stream is closed once init returns, so init must read everything it needs before
		// then.
		in.close();
		server.start();
	}

	public static void main(String[] args) {
		try {
			TestSocketServerLauncher launcher = new TestSocketServerLauncher();
			launcher.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
