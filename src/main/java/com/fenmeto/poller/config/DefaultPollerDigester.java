/*
 * Applies the AbstractPollerDigester rules with PollerConfig as the created class, so param
 * elements reach its setParam.
 */
package com.fenmeto.poller.config;

import javax.xml.parsers.SAXParser;

import org.xml.sax.XMLReader;

public class DefaultPollerDigester extends AbstractPollerDigester {

	public DefaultPollerDigester() {
		super();
	}

	public DefaultPollerDigester(SAXParser parser) {
		super(parser);
	}

	public DefaultPollerDigester(XMLReader reader) {
		super(reader);
	}

	public Class getConfigClass() {
		return PollerConfig.class;
	}
}
