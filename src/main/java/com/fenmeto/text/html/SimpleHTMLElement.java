package com.fenmeto.text.html;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Not a "real" SAX parser.
 */
public class SimpleHTMLElement {

	private String tagName;
	private Map<String, String> attributes;

	/**
	 * Parse state flags; exactly one of the in* flags is meant to be true while scanning.
	 */
	private boolean hasCloseTag = false;
	private boolean inTagName = false;
	private boolean inAttributeName = false;
	private boolean inAttributeValue = false;

	/**
	 * Parse html element string
	 * 
	 * @param tag
	 * @throws SimpleHTMLParserException
	 */
	public void parseElement(String tag) throws SimpleHTMLParserException {
		final char[] chars = tag.toCharArray();

		// Input must open with '<'; anything else is rejected before any state is set.
		if (chars[0] != '<') {
			throw new SimpleHTMLParserException("Element must start with a <");
		}

		final StringBuffer originalElementBuffer = new StringBuffer();
		final StringBuffer elementName = new StringBuffer();
		originalElementBuffer.append(chars[0]);
		int i = 1;

		i = skipWhiteSpace(chars, i, originalElementBuffer);

		// Characters up to the first space after any leading spaces form the tag name.
		inTagName = true;

		for (; i < chars.length; ++i) {
			// The first space ends the tag name and starts attribute names; a later space leaves
			// attribute-name mode.
			if (chars[i] == ' ') {
				if (inTagName) {
					tagName = elementName.toString();
					elementName.delete(0, elementName.length());
					inTagName = false;
					inAttributeName = true;
				} else if (inAttributeName) {
					inAttributeName = false;
				}
			} else if (chars[i] == '=') {

			} else if (chars[i] == '<') {

			} else if (chars[i] == '"' || chars[i] == '\'') {

			} else if (chars[i] == '/') {

			} else {
				// this can be a tag name, an attr name or a value
			}

			// Every character is copied whatever its branch, so the buffer mirrors the input.
			originalElementBuffer.append(chars[i]);
		}
	}

	/**
	 * Copies leading ' ' characters to the buffer and returns the index of the first other one;
	 * tabs and newlines do not count as space here.
	 */
	private int skipWhiteSpace(final char[] chars, int i, final StringBuffer originalElementBuffer) {
		char chr = chars[i];
		while (chr == ' ' && i < chars.length) {
			i++;
			originalElementBuffer.append(chr);
			chr = chars[i];
		}
		return i;
	}

	/**
	 * 
	 * @return the map of key value objects for the elements
	 *         attributes, or null if there are none.
	 */
	public Map getAttributes() {
		// Null until setAttribute or setAttributes assigns a map.
		return attributes;
	}

	/**
	 * 
	 * @param key
	 *            attribute key
	 * @return attribute value or null if there is none.
	 */
	public String getAttribute(final String key) {
		if (attributes != null) {
			return attributes.get(key);
		}

		return null;
	}

	/**
	 * Add key value pair to element attributes
	 * 
	 * @param key
	 * @param value
	 */
	protected synchronized void setAttribute(final String key, final String value) {
		// Created on first use; LinkedHashMap keeps insertion order, which rebuild follows.
		if (attributes == null) {
			attributes = new LinkedHashMap<String, String>();
		}

		attributes.put(key, value);
	}

	/**
	 * Set all attributes for element
	 * 
	 * @param attributes
	 */
	protected synchronized void setAttributes(final Map<String, String> attributes) {
		// Replaces the whole map; the caller's map itself is held, so later changes to it show
		// here.
		this.attributes = attributes;
	}

	/**
	 * Get tag element name ( html, head, p/td)
	 * 
	 * @return tag name
	 */
	public String getTagName() {
		return tagName;
	}

	/**
	 * Sets the tag name.
	 * 
	 * @param tagName
	 *            tag name
	 */
	protected synchronized void setTagName(final String tagName) {
		this.tagName = tagName;
	}

	/**
	 * Rebuild this element back as a String
	 * 
	 * @return
	 */
	public String rebuild() {
		// Tag p with align=left rebuilds as <p align="left">, values always in double quotes.
		StringBuffer buffer = new StringBuffer();

		buffer.append("<");
		buffer.append(tagName);

		if (attributes != null) {

			for (Iterator<String> i = attributes.keySet().iterator(); i.hasNext();) {
				final String key = i.next();
				final String value = attributes.get(key);

				buffer.append(" ");
				buffer.append(key);
				buffer.append("=\"");
				buffer.append(value);
				buffer.append("\"");
			}
		}

		// hasCloseTag picks the self-closing form "/>" over ">".
		if (hasCloseTag) {
			buffer.append("/>");
		} else {
			buffer.append(">");
		}

		return buffer.toString();
	}
}
