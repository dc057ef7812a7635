/*
 * Poller factory tied to DefaultPollerDigester. Its create and parse methods read an XML stream
 * and pass this digester to the generic PollerFactory methods, while the two-argument create lets
 * a caller supply a different digester.
 */
package com.fenmeto.poller;

import com.fenmeto.config.IBaseDigester;
import com.fenmeto.poller.config.DefaultPollerDigester;
import com.fenmeto.poller.config.PollerConfig;
import com.fenmeto.poller.error.PollerException;

import java.io.InputStream;

public class DefaultPollerFactory extends PollerFactory {

	
	public DefaultPollerFactory() {
		super();
	}


	public IPoller create(InputStream xmlSource)
			throws PollerException {
		IPoller poller = create(xmlSource, new DefaultPollerDigester());
		return poller;
	}
	
	public PollerConfig parse(InputStream xmlSource) throws Exception{
		PollerConfig config = super.parse(xmlSource, new DefaultPollerDigester());
		return config;
	}
	
	/**
	 * Overrides only to delegate, so a digester passed here takes the place of the default one.
	 */
	@Override
	public IPoller create(InputStream xmlSource, IBaseDigester digester)
			throws PollerException {
		// Use the generic create function
		return super.create(xmlSource, digester);
	}
}
