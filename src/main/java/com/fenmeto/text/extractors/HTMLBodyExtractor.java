/*
 * Sets HTMLExtractor's start tag to BODY, so text following start tags met before BODY is not
 * extracted.
 */
package com.fenmeto.text.extractors;

import javax.swing.text.html.HTML;

public class HTMLBodyExtractor extends HTMLExtractor
{
	private static final long serialVersionUID = -3774795892175735950L;

	@Override
	protected HTML.Tag getStartTag()
	{
		return HTML.Tag.BODY;
	}
}
