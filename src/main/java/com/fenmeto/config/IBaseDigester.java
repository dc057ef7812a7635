package com.fenmeto.config;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * A digester that installs its own rules and parses a configuration document.
 */
public interface IBaseDigester {

	/**
	 * Installs the parsing rules.
	 */
	void init();

	/**
	 * Parses the document and returns the root object it builds.
	 */
	Object parse(InputStream in) throws IOException, SAXException;
}
