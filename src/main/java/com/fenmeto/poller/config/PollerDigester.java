/*
 * Registers the object-create and set-properties rules of AbstractPollerDigester but fixes the
 * class to PollerConfig and adds no param rule or substitutor, so param elements are not read.
 */
package com.fenmeto.poller.config;

import com.fenmeto.config.AbstractDigester;

import javax.xml.parsers.SAXParser;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.XMLReader;

public class PollerDigester extends AbstractDigester {
	public final static String ROOT_ELEMENT = "poller-config";

	public PollerDigester() {
		super();
	}

	public PollerDigester(SAXParser parser) {
		super(parser);
	}

	public PollerDigester(XMLReader reader) {
		super(reader);
	}

	public void init() {
		init(this);
	}

	public synchronized void init(Digester d) {
		// Same fallback as AbstractPollerDigester: without a preset prefix the pattern is
		// poller-config/poller.
		if (xmlPrefix == null) {
			xmlPrefix = PollerDigester.ROOT_ELEMENT;
		}

		d.setValidating(false);
		Log log = LogFactory.getLog(this.getClass());
		d.setLogger(log);
		d.addObjectCreate(xmlPrefix + "/poller", PollerConfig.class);
		d.addSetProperties(xmlPrefix + "/poller");
	}
}
