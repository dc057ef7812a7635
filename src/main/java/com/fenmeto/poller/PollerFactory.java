/*
 * Builds a poller from configuration: parse turns an XML stream into a PollerConfig through the
 * given digester, and create loads the class named by its type, instantiates it and calls
 * configure.
 */
package com.fenmeto.poller;

import com.fenmeto.config.IBaseDigester;
import com.fenmeto.poller.config.PollerConfig;
import com.fenmeto.poller.error.PollerException;

import java.io.InputStream;

public class PollerFactory<P extends IPoller> {

	public P create(InputStream in, IBaseDigester digester) throws PollerException {
		try {
			PollerConfig config = parse(in, digester);
			return create(config);
		} catch (Exception e) {
			throw new PollerException(e);
		}
	}

	public PollerConfig parse(InputStream in, IBaseDigester digester) throws Exception {
		digester.init();
		PollerConfig config = (PollerConfig) digester.parse(in);
		return config;
	}

	public P create(PollerConfig config) throws PollerException {
		P poller = null;
		try {
			// Needs a public no-argument constructor; a class that is not an IPoller fails here
			// with ClassCastException.
			poller = (P) Class.forName(config.getType()).newInstance();
			poller.configure(config);
		} catch (InstantiationException e) {
			throw new PollerException(e);
		} catch (IllegalAccessException e) {
			throw new PollerException(e);
		} catch (ClassNotFoundException e) {
			throw new PollerException(e);
		}

		return poller;
	}
}
