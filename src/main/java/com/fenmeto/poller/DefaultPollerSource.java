/*
 * Poller source that needs no setup; AbstractPoller.init falls back to it when no source was set.
 */
package com.fenmeto.poller;

import com.fenmeto.poller.error.PollerException;

public class DefaultPollerSource implements IPollerSource {

	public DefaultPollerSource() {
		super();
	}

	
	@Override
	public void init() throws PollerException {
		// Do nothing
	}

}
