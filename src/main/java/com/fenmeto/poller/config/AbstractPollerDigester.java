/*
 * Registers commons-digester rules that build one config object per poller element, using the
 * class from getConfigClass, and fill it from the element's attributes and nested param elements.
 */
package com.fenmeto.poller.config;

import com.fenmeto.config.AbstractDigester;

import javax.xml.parsers.SAXParser;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.XMLReader;

public abstract class AbstractPollerDigester extends AbstractDigester {
	public final static String ROOT_ELEMENT = "poller-config";

	public AbstractPollerDigester() {
		super();
	}

	public AbstractPollerDigester(SAXParser parser) {
		super(parser);
	}

	public AbstractPollerDigester(XMLReader reader) {
		super(reader);
	}

	public void init() {		
		init(this);				
	}
	
	public synchronized void init(Digester d) {

		// Falls back to poller-config, so the patterns match poller-config/poller; a prefix set
		// beforehand is kept.
		if (xmlPrefix == null) {
			xmlPrefix = AbstractPollerDigester.ROOT_ELEMENT;
		}

		d.setValidating(false);
		
		Log log = LogFactory.getLog(this.getClass());
		d.setLogger(log);
		
		d.addObjectCreate(xmlPrefix + "/poller", getConfigClass());
		d.addSetProperties(xmlPrefix + "/poller");

		// Calls setParam(key, value) for each param element, so the config class must have that
		// two-String method.
		d.addCallMethod(xmlPrefix + "/poller/param", "setParam", 2);
		d.addCallParam(xmlPrefix + "/poller/param", 0, "key");
		d.addCallParam(xmlPrefix + "/poller/param", 1, "value");
		d.setSubstitutor(createSystemPropsSubstitutor());
	}
	
	public abstract Class<?> getConfigClass();
}
