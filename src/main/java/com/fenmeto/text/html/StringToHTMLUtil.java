package com.fenmeto.text.html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class StringToHTMLUtil {

    /**
     * CRLF is tried before LF, so a Windows line break gives one <br/>, not two; a lone CR is left
     * as is.
     */
    private static Pattern CRLFpattern = Pattern.compile("\r\n|\n");
    private static Pattern TABpattern = Pattern.compile("\t");
    private static Pattern HTTPpattern = Pattern.compile("http://[^\\s\\,\\;\\'\\\"\\!]*(?<!\\.)");

    /**
     * Replaces tabs with &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;
     *
     * @param text
     * @return
     */
    public static String replaceTabsWithSixSpaces(String text) {
        Matcher matcher = TABpattern.matcher(text);
        // &#160; is the numeric form of &nbsp;. The string has no '$' or '\', so appendReplacement
        // takes it literally.
        String replace = "&#160;&#160;&#160;&#160;&#160;&#160;";
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            matcher.appendReplacement(sb, replace);
        }

        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Replaces all http:// links with <a>link</a> anchors, and escapes the rest of the text
     *
     * @param text
     * @param target
     * @return
     */
    public static String replaceHTTP(String text, String target) {
        Matcher matcher = HTTPpattern.matcher(text);
        String match = null;
        String replace = null;

        StringBuffer sb = new StringBuffer();
        int last = 0;

        while (matcher.find()) {

            // The text before the link and the link itself are escaped, so markup in them stays
            // text.
            sb.append(StringEscapeUtils.escapeHtml(text.substring(last, matcher.start())));
            match = StringEscapeUtils.escapeHtml(matcher.group());

            if (target != null) {
                replace = new StringBuilder("<a href=\"").append(match).append("\" target=\"").append(target).append("\">").append(match).append("</a>").toString();
            } else {
                replace = new StringBuilder("<a href=\"").append(match).append("\">").append(match).append("</a>").toString();
            }

            sb.append(replace);
            last = matcher.end();
        }

        sb.append(StringEscapeUtils.escapeHtml(text.substring(last)));

        return sb.toString();
    }

    /**
     * Replaces a cr or lf with a br tag...
     *
     * @param text
     * @return
     */
    public static String replaceNewLines(String text) {
        Matcher matcher = CRLFpattern.matcher(text);
        String replace = "<br/>";
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            matcher.appendReplacement(sb, replace);
        }

        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Performs html translation on string
     *
     * @param text
     * @return
     */
    public static String string2HTML(String text) {
        return string2HTML(text, null);
    }

    /**
     * Performs html translation on string
     *
     * @param text
     * @param target
     * @return
     */

    public static String string2HTML(String text, String target) {
        // Links go first: the link pattern does not stop at '<' or '/', so an inserted <br/> after
        // a URL would be swallowed into the link.
        String html = replaceHTTP(text, target);
        html = replaceNewLines(html);
        html = replaceTabsWithSixSpaces(html);

        return html;
    }

    public static void main(String[] args) {
        try {
            // Sample text with URLs before a full stop, newlines and a tab, to show each
            // replacement.
            String text = "this is some text with http://some.com urls in http://it.com.  " +
                    "\n\n2NewLines should have followed.\nAnd another. followed by a\ttab.That one had a http://full.stop.com at the end.";

            System.out.println(new StringBuilder("Before:\n").append(text).toString());
            System.out.println(new StringBuilder("After:\n").append(string2HTML(text)).toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
