package com.fenmeto.text.html;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parse and modify HTML elements.
 */
public class SimpleHTMLParser {

	/**
	 * Keyed by tag name in insertion order.
	 */
	private Map<String, SimpleElementHandler> elementHandlers;

	private SimpleElementHandler defaultHandler;

	/**
	 * 
	 * @param istream
	 * @param ostream
	 */
	public void parse(final InputStream istream, final OutputStream ostream) {

	}

	/**
	 * Add a new default handler
	 * 
	 * @param handler
	 *            default handler
	 */
	public void addElementHandler(SimpleElementHandler handler) {
		// Replaces any earlier default handler.
		this.defaultHandler = handler;
	}

	/**
	 * Add a new handler
	 * 
	 * @param handler
	 *            new handler
	 */
	public void addElementHandler(final SimpleElementHandler handler, final String tagName) {
		// Only the first tagged handler becomes default, and only if none was set; later calls
		// just add to the map.
		if (elementHandlers == null) {
			if (defaultHandler == null) {
				// the first handler is used as default
				defaultHandler = handler;
			}

			elementHandlers = new LinkedHashMap<String, SimpleElementHandler>();
		}

		// A second handler for the same tag replaces the first.
		elementHandlers.put(tagName, handler);
	}
}
