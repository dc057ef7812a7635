package com.fenmeto.config;

import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.Substitutor;
import org.apache.commons.digester.substitution.MultiVariableExpander;
import org.apache.commons.digester.substitution.VariableSubstitutor;
import org.xml.sax.XMLReader;

/**
 * Base of the configuration digesters. Subclasses install their rules in init(), rooted at
 * xmlPrefix, or at their own root element while xmlPrefix is null.
 */
public abstract class AbstractDigester extends Digester implements IBaseDigester {

	protected String xmlPrefix;

	public AbstractDigester() {
		super();
	}

	public AbstractDigester(SAXParser parser) {
		super(parser);
	}

	public AbstractDigester(XMLReader reader) {
		super(reader);
	}

	/**
	 * Roots the rules at this path instead of the digester's own root element; call before init.
	 */
	public void setXmlPrefix(String xmlPrefix) {
		this.xmlPrefix = xmlPrefix;
	}

	/**
	 * Expands ${name} in attribute values and body text from the system properties.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Substitutor createSystemPropsSubstitutor() {
		MultiVariableExpander expander = new MultiVariableExpander();
		expander.addSource("$", (Map) System.getProperties());
		return new VariableSubstitutor(expander);
	}
}
