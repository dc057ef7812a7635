/*
 * Handles any element by returning null, whatever the element holds.
 */
package com.fenmeto.text.html;

public class EmptyElementHandler implements SimpleElementHandler {

    @Override
    public String handleElement(SimpleHTMLElement element) throws SimpleHTMLParserException {
        return null;
    }
}
