package com.fenmeto.util;

import com.fenmeto.text.extractors.ExtendedHTMLExtractor;
import com.fenmeto.text.extractors.TextExtractorException;

import java.util.regex.Matcher;
import org.apache.commons.lang.StringEscapeUtils;
import java.util.regex.Pattern;

public class HTMLUtility
{

	// Class data
	// ---------------------------------------------------------------------
	private static Pattern CRLFpattern = Pattern.compile("\r\n|\n");
	private static Pattern TABpattern = Pattern.compile("\t");
	private static Pattern HTTPpattern = Pattern.compile("http://[^\\s\\;\\'\\\"\\!]*(?<!\\.)",Pattern.CASE_INSENSITIVE);
	/**
	 * Utility function to replace image references in the HTML. Uses a little different matching to simple string.replace(&);
	 * @param html to change the images in
	 * @param imageRef to use in the img reference
	 * @param imageBackRef to use in any background references
	 * @param width to print in the width of the images
	 * @param height to print in the height of the images
	 */
	public static final String replaceImages (String html, final String imageRef, final String imageBackRef, final int width, final int height) {
		// Capture out all img references
		Pattern pattern = Pattern.compile("<\\s*img[^>]*>",Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(html);
		final String replaced = new StringBuilder().append("<img src=\"").append(imageRef).append("\" width=").append(width).append(" height=").append(height).append("/>").toString();
		String clean = matcher.replaceAll(replaced);

		// Capture out all background references ( " ' space or carridge is a delimiter)
		pattern = Pattern.compile("background[\\n\\s]*=[\\n\\s]*[\"']*\\n*.[^\\s>]*[\"']*",Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(clean);
		final String replaced2 = new StringBuilder("background=\"").append(imageBackRef).append("\"").toString();
		return matcher.replaceAll(replaced2);
	}

	/**
	 * Utility method to replace tab with 6 spaces for presentation in the HTML
	 * @param text to replace
	 * @return the changed
	 */
	public static String replaceTabsWithSixSpaces(final String text) {
		// Use matcher to find based upon our regex pattern
		final Matcher matcher = TABpattern.matcher(text);
		// &#160; is a non-breaking space, so the browser does not collapse the six spaces into
		// one.
		final String replace = "&#160;&#160;&#160;&#160;&#160;&#160;";
		final StringBuffer sb = new StringBuffer();

		while (matcher.find())  {
			matcher.appendReplacement(sb, replace);
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	/**
	 * Utility method to replace http links in the text with HTML equivalents; the rest of the text is
	 * escaped
	 * @param text to change
	 * @return changed text
	 */
	public static String replaceHTTP(final String text) {
		final Matcher matcher = HTTPpattern.matcher(text);
		String match = null;
		String replace = null;
		final StringBuffer sb = new StringBuffer();
		int last = 0;
		while (matcher.find())  {
			// The text before the link and the link itself are escaped, so markup in them stays text
			sb.append(StringEscapeUtils.escapeHtml(text.substring(last, matcher.start())));
			match = StringEscapeUtils.escapeHtml(matcher.group());
			replace = new StringBuilder().append("<a href=\"").append(match).append("\">").append(match).append("</a>").toString();
			sb.append(replace);
			last = matcher.end();
		}
		sb.append(StringEscapeUtils.escapeHtml(text.substring(last)));
		return sb.toString();
	}

	public static String replaceNewLines(final String text) {
		// Use matcher to find based upon our regex pattern
		final Matcher matcher = CRLFpattern.matcher(text);
		final String replace = "<br/>";
		final StringBuffer sb = new StringBuffer();
		while (matcher.find())  {
			matcher.appendReplacement(sb, replace);
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	public static String text2HTML(String text)  {
		String html = replaceHTTP(text);
		html = replaceNewLines(html);
		html = replaceTabsWithSixSpaces(html);
		return html;
	}


	/**
	 * @param html text to convert
	 * @return the text extracted from the HTML
	 */
	public static String HTML2Text(final String html) throws TextExtractorException  {
		final ExtendedHTMLExtractor text = new ExtendedHTMLExtractor();
		return text.extractText(html);
	}
}
