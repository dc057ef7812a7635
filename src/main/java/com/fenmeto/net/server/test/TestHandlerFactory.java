/*
 * Gives each accepted connection a TestSocketHandler thread named after its sequence id; init
 * needs no setup.
 */
package com.fenmeto.net.server.test;

import com.fenmeto.net.server.AbstractHandlerFactory;
import com.fenmeto.net.server.ThreadedSocketHandler;

public class TestHandlerFactory extends AbstractHandlerFactory{

	public TestHandlerFactory() {
		super();
	}

	@Override
	public ThreadedSocketHandler createSocketHandler(int seqId) {
		return new TestSocketHandler(String.valueOf(seqId));
	}


	@Override
	public void init() throws Exception {
	}



}
