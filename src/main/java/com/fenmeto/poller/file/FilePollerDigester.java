package com.fenmeto.poller.file;

import com.fenmeto.poller.config.AbstractPollerDigester;

import javax.xml.parsers.SAXParser;

import org.xml.sax.XMLReader;

/**
 * The {@link FilePollerDigester} parses the poller xml configuration
 * and creates the {@link FilePollerConfig} data object.
 * 
 *
 */
public class FilePollerDigester extends AbstractPollerDigester {

	public FilePollerDigester() {
		super();
	}

	public FilePollerDigester(SAXParser parser) {
		super(parser);
	}

	public FilePollerDigester(XMLReader reader) {
		super(reader);
	}

	/*
	 * (non-Javadoc)
	 * @see com.fenmeto.poller.config.AbstractPollerDigester#getConfigClass()
	 */
	@Override
	public Class getConfigClass() {
		// FilePollerFactory rejects any parsed config that is not of this class.
		return FilePollerConfig.class;
	}

}
