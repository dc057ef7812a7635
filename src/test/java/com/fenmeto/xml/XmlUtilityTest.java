/*
 * Exercises XmlUtility in two JUnit tests: one parses a string into a DOM document, searches it by
 * tag name, writes it back as text and escapes characters; the other turns an exception, a map of
 * values and a null value into nodes and checks their serialized XML.
 */
package com.fenmeto.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlUtilityTest {

    @Test
    public void xmlIsParsedSearchedAndWritten() throws Exception {
        Document document = XmlUtility.toDOMDocument("<root><a><b>first</b></a><b>second</b></root>");
        // getNode returns the first b in document order, the nested one, not the shallower one
        // that comes later.
        assertEquals("first", XmlUtility.getTextValue(XmlUtility.getNode(document, "b")));
        // Both searches count the nested and the top-level b, so they look at every depth.
        assertEquals(2, XmlUtility.getNodes(document, "b").size());
        assertEquals(2, XmlUtility.listNodes(document, "b").getLength());
        // A null document gives null rather than an exception.
        assertNull(XmlUtility.getNode(null, "b"));
        assertTrue(XmlUtility.toString(document).contains("<b>second</b>"));
        // the string's characters reach the parser as they are, whatever encoding it declares
        Document latin = XmlUtility.toDOMDocument("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caf\u00e9</a>");
        assertEquals("caf\u00e9", latin.getDocumentElement().getTextContent());
        // The five special characters become named entities, while é becomes the numeric reference
        // 233.
        assertEquals("a &lt;b&gt; &amp; &quot;c&quot; &apos;d&apos;&#233;", XmlUtility.xmlEscape("a <b> & \"c\" 'd'\u00e9"));
    }

    @Test
    public void exceptionsAndValuesBecomeNodes() throws Exception {
        String xml = XmlUtility.toString(XmlUtility.toNode(new IOException("Test Exception")));
        assertTrue(xml, xml.startsWith("<java.io.IOException><exception-type>java.io.IOException</exception-type>"));
        assertTrue(xml, xml.contains("<exception-message>Test Exception</exception-message>"));
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("name", "value");
        values.put("list", new String[] { "x" });
        values.put("numbers", new int[] { 4, 5 });
        String map = XmlUtility.toString(XmlUtility.toNode(values, "values"));
        assertTrue(map, map.contains("<name><![CDATA[value]]></name>"));
        // Each element of an array becomes its own sibling element named after the map key, with
        // its value in CDATA.
        assertTrue(map, map.contains("<numbers><![CDATA[4]]></numbers><numbers><![CDATA[5]]></numbers>"));
        Node nothing = XmlUtility.toNode(XmlUtility.createDOMDocument(), null, "empty", "values");
        // A null value still gives a node, whose text is the four letters null.
        assertEquals("null", nothing.getTextContent());
    }
}
