package com.fenmeto.text.html;

/**
 * One implementation per tag; handleElement returns a String for each element passed in.
 */
public interface SimpleElementHandler {

    /**
     * Process element whose tagName matches the handlers tag
     *
     * @param element
     * @return
     */
    String handleElement(SimpleHTMLElement element) throws SimpleHTMLParserException;
}
