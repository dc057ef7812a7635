package com.fenmeto.text.extractors;

/**
 * The HTML extractor that mail and HTML utilities use to turn HTML into plain text; the work is
 * HTMLExtractor's.
 */
public class ExtendedHTMLExtractor extends HTMLExtractor
{
	private static final long serialVersionUID = 5311984463392840527L;
}
