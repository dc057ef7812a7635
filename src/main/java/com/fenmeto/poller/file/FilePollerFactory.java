package com.fenmeto.poller.file;

import com.fenmeto.poller.IPoller;
import com.fenmeto.poller.PollerFactory;
import com.fenmeto.poller.config.PollerConfig;
import com.fenmeto.poller.error.PollerException;

import java.io.InputStream;

/*
 * 
 * {@link FilePoller} factory.
 */
public class FilePollerFactory extends PollerFactory {

	/**
	 * Creates a file poller.
	 * 
	 * @param configStream {@link InputStream} that contains the poller xml configuration
	 * @return {@link IPoller} created poller
	 * @throws PollerException if the created poller is not an instance of the FilePoller
	 */
	public IPoller create(InputStream configStream) throws PollerException {

		// Parsing goes through FilePollerDigester so the config carries the file-specific fields.
		IPoller poller = super.create(configStream, new FilePollerDigester());

		// Any created poller that is not a FilePoller subclass is rejected here rather than
		// failing on first use.
		if (!FilePoller.class.isAssignableFrom(poller.getClass())) {
			throw new PollerException("Cannot create poller.  Pollers created with the [" + FilePollerFactory.class + "] must be instances of [" + FilePoller.class + "]");
		}
		return poller;
	}

	/**
	 * Returns the configuration object representing the configuration for a {@link FilePoller}.
	 * 
	 * @param configStream {@link InputStream} that contains the poller xml configuration 
	 * @return {@link PollerConfig} the configuration for the {@link FilePoller}
	 */
	public PollerConfig parse(InputStream configStream) throws Exception {

		PollerConfig config = super.parse(configStream, new FilePollerDigester());

		// The parsed config must be a FilePollerConfig, the type FilePoller.configure casts to.
		if (!FilePollerConfig.class.isAssignableFrom(config.getClass())) {
			throw new PollerException("Cannot create poller config.  Poller configurations created with the [" + FilePollerFactory.class + "] must be instances of [" + FilePollerConfig.class + "]");
		}

		return config;
	}
}
