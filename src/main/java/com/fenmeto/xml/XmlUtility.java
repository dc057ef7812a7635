package com.fenmeto.xml;

import com.fenmeto.util.StringUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtility {

	/**
	 * Retrieves the node with the given name (key). This will return the first matching "key" of the root node. 
	 * 
	 * @param root The root node to search from.
	 * @param key The element name of the node to find.
	 * @return The {@link Node} retrieved or <code>null</code> if a match is not found.
	 */
	private static Node findNode(Node root, String key) {

		Node targetNode = null;
		Node tempNode = null;

		int children = 0;

		if (root != null && root.getChildNodes() != null) {
			children = root.getChildNodes().getLength();
		}

		int index = 0;

		if (root != null && root.getNodeName() != null && root.getNodeName().equals(key)) {
			targetNode = root;
		} else {
			while (index<children && targetNode == null) {
				tempNode = findNode(root.getChildNodes().item(index), key);
				if (tempNode != null && tempNode.getNodeName() != null && tempNode.getNodeName().equals(key)) {
					targetNode = tempNode;
				}
				index++;
			}
		}

		return targetNode;
	}
	
	/**
	 * Recursive search for all {@link Node}s with the given name from the root node.
	 * 
	 * @param root The root {@link Node}
	 * @param key The name of the node we are looking for.
	 * @param results A List of any matching nodes found thus far.
	 */
	private static List<Node> findNodes(Node root, String key, List<Node> results) {
		
		if (root != null) {
			if (root.getNodeName() != null && root.getNodeName().equals(key)) {
				if (results == null) {
					results = new LinkedList<Node>();
				}
				results.add(root);	
			}
			else if (root.getChildNodes() != null && root.getChildNodes().getLength() > 0) {
				
				for (int i=0; i<root.getChildNodes().getLength(); i++) {
					results = findNodes(root.getChildNodes().item(i), key, results);
				}
			}
		}			
		
		return results;
	}
	
	/**
	 * Retrieves the node with the given name (key). This will return the first matching "key" of the root node. 
	 * 
	 * @param node The node to search from.
	 * @param key The element name of the node to find.
	 * @return The {@link Node} retrieved or <code>null</code> if a match is not found.
	 */
	public static Node getNode(Node node, String key) {		
		return findNode(node, key);	
	}	
	
	/**
	 * Gets all {@link Node}s with the matching name from the root {@link Node}.
	 * 
	 * @param root The root {@link Node}.
	 * @param key The name of the {@link Node} being requested.
	 * @return A {@link List} of the {@link Node}s found.
	 */
	public static List<Node> getNodes(Node root, String key) {
		return findNodes(root, key, null);
	}
	
	/**
	 * Unlike getNodes, this returns every matching element, nested ones included, through the
	 * DOM's own lookup.
	 */
	public static NodeList listNodes(Document node, String key) {
		return node.getElementsByTagName(key);
	}
	
	/**
	 * Retrieves the text value of the first node with the given name (key).
	 * 
	 * @param node The {@link Node} to search from.
	 * @param key The name of the {@link Node}.
	 * @return The text value found in the {@link Node} or <code>null</code> if a match is not found. 
	 */
	public static String getTextValue(Node node, String key) {
		Node returnNode = findNode(node, key);	
		return getTextValue(returnNode);
	}
	
	/**
	 * Only the direct text and CDATA children are joined, each trimmed first, so " a " and "b"
	 * give "ab". Returns null for a null node and "" when the node has no text children.
	 */
	public static String getTextValue(Node node) {
		String value = null;
		Node child = null;
		
		if (node == null || node.getChildNodes() == null) {
			return value;
		}
				
		NodeList childNodes = node.getChildNodes();
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<childNodes.getLength(); i++) {
			child = childNodes.item(i);
			if (child.getNodeType() == Node.CDATA_SECTION_NODE || child.getNodeType() == Node.TEXT_NODE) {
				value = child.getNodeValue().trim();
				buf.append(value);
			}
		}
		
		value = buf.toString();
		
		return value;
	}
	
    /**
     * Serializes only the document element with no XML declaration or doctype. Line width 0 turns
     * off wrapping.
     */
    public static byte[] toByteArray(Document document) throws IOException {  
    	OutputFormat format = new OutputFormat(document);
    	format.setLineWidth(0);
        format.setPreserveSpace(false);
        format.setOmitDocumentType(true);
        format.setOmitXMLDeclaration(true);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        XMLSerializer serial = new XMLSerializer( byteOut, format );
        serial.asDOMSerializer();
        serial.serialize(document.getDocumentElement() );
        return byteOut.toByteArray();
    }
    
    
    /**
     * The node is deep-copied into a fresh document, so its own document is left untouched.
     */
    public static byte[] toByteArray(Node node) throws ParserConfigurationException, IOException {
    	Document document = createDOMDocument();
    	document.appendChild(document.importNode(node, true));
    	return toByteArray(document);
    }
    
    // external entities and DTDs are not resolved while parsing
    private static DOMParser createParser() throws SAXException {
    	DOMParser parser = new DOMParser();
    	parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	return parser;
    }
    
    /**
     * The file stream is closed here even if parsing fails.
     */
    public static Document toDOMDocument(File stream) throws IOException, SAXException {
    	DOMParser parser = createParser();
    	FileInputStream in = new FileInputStream(stream);
    	try {
    		parser.parse(new InputSource(in));
    	} finally {
    		in.close();
    	}
    	return parser.getDocument();
    }
    
    /**
     * The caller keeps ownership of the stream; it is not closed here.
     */
    public static Document toDOMDocument(InputStream stream) throws IOException, SAXException {
    	DOMParser parser = createParser();
    	parser.parse(new InputSource(stream));
    	return parser.getDocument();
    }
    
    public static Document toDOMDocument(String string) throws IOException, SAXException {
    	// The characters are read as they are, so no charset comes between the string and the parser.
    	DOMParser parser = createParser();
    	parser.parse(new InputSource(new StringReader(string)));
    	return parser.getDocument();
    }	
    
    public static String toString(Document document) throws IOException {
    	OutputFormat format = new OutputFormat(document);
    	return toString(document, format);
    }
    
    /**
     * The third OutputFormat argument turns on indenting for this variant.
     */
    public static String toString(Document document, String encoding) throws IOException {
    	OutputFormat format = new OutputFormat(document, encoding, true);
    	return toString(document, format);
    }
    
    /**
     * Uses the same settings as toByteArray: document element only, no declaration, no doctype, no
     * wrapping.
     */
    private static String toString(Document document, OutputFormat format) throws IOException {
        format.setLineWidth(0);
        format.setPreserveSpace(false);
        format.setOmitDocumentType(true);
        format.setOmitXMLDeclaration(true);
        StringWriter stringOut = new StringWriter();
        XMLSerializer serial = new XMLSerializer( stringOut, format );
        serial.asDOMSerializer();
        serial.serialize(document.getDocumentElement() );
        return stringOut.toString();
    }
    
    public static String toString(Node node) throws ParserConfigurationException, IOException {
    	Document document = createDOMDocument();
    	document.appendChild(document.importNode(node, true));
    	return toString(document);
    }
    
    public static String toString(Node node, String encoding) throws ParserConfigurationException, IOException {
    	Document document = createDOMDocument();
    	document.appendChild(document.importNode(node, true));
    	return toString(document, encoding);
    }    

	 /**
	  * If key is not a legal element name, the result is an element named "illegal" whose text is
	  * "key - value".
	  */
	 public static Element createTextNode(Document document, String key, String value) {
		 Element node = null;
		 Text text = null;
		 
		 try {
			 node = document.createElement(key);
			 text = document.createTextNode(value);
		 } catch (DOMException ex) { 
			 if (ex.code == DOMException.INVALID_CHARACTER_ERR) {
				 node = document.createElement("illegal");
				 text = document.createTextNode(key +" - " +value);
			 }
		 }
		node.appendChild(text);
		return node;
	 }
	 
	 public static Element createCDataNode(Document document, String key, String value) {
		 Element node = null;
		 CDATASection cdata = null; 
		 
		 try {
			 node = document.createElement(key);
			 // The value is escaped before it goes into the CDATA section, so "é" is stored as the
			 // literal text "&#233;".
			 value = xmlEscape(value);
			 cdata = document.createCDATASection(value);
		 } catch (DOMException ex) { 
			 // If key is not a legal element name, createElement throws before the escape above
			 // runs. The fallback then holds "key = value" with the value unescaped.
			 if (ex.code == DOMException.INVALID_CHARACTER_ERR) {
				 node = document.createElement("illegal");
				 cdata = document.createCDATASection(key +" = " +value);
			 }
		 }
		 node.appendChild(cdata);
		return node;
	 }
	 
	 
	 /**
	  * Order matters: an object that is both XmlSerializable and a List or Map is rendered by its
	  * own toXml. Other objects become a CDATA element named key that holds their escaped
	  * toString.
	  */
	 public static Node toNode(Document document, Object object, String key, String name) throws XmlException, ParserConfigurationException {
		 
		 Node returnNode = null;
		 if (object instanceof XmlSerializable) {
			 returnNode = ((XmlSerializable)object).toXml();
		 } else if (object instanceof Node) {
			 returnNode = (Node)object;
		 } else if (object instanceof List) {
			 returnNode = toNode((List)object, key, name);
		 } else if (object instanceof Map) {
			 returnNode = toNode((Map)object, key);
		 } else if (object != null && object.getClass().isArray()) {
			 // Copied element by element, so an array of a primitive type is boxed too.
			 Object[] array = new Object[Array.getLength(object)];
			 for (int i=0; i<array.length; i++) {
				 array[i] = Array.get(object, i);
			 }
			 returnNode = toNode (array, key, name);
		 }
		 else {
			 String value = null;
			 if (object != null) {
				 value = object.toString();
			 }
			 else {
				 value = "null";
			 }
			 returnNode = createCDataNode(document, key, value);
		 }
		 
		 // The helpers build nodes in documents of their own, so the result is deep-copied into
		 // the target document before the caller appends it.
		 return document.importNode(returnNode,true);
	 }
	 
	 /**
	  * Returns an element named name, owned by a new document. Null elements are skipped, and
	  * scalar elements become children named key.
	  */
	 public static Node toNode(List list, String key, String name) throws ParserConfigurationException, XmlException {
		 
		 Document document = createDOMDocument();
		 Element root = null;
		 Object listElement = null;
		 
		 root = document.createElement(name);
		 document.appendChild(root);
		 
		 for (int i=0; i<list.size(); i++) {
			 listElement = list.get(i);
			 if (listElement != null) {
				 root.appendChild(toNode(document, listElement, key, name));
			 }
		 }		 
		 return root;
	 }
	 
	 /**
	  * Keys must be Strings because of the cast below. Each non-null value becomes a child named
	  * by its key, in the map's iteration order.
	  */
	 public static Node toNode(Map map, String name) throws ParserConfigurationException, XmlException {
		 Document document = createDOMDocument();
		 Element root = null;
		 Object element = null;
		 
		 root = document.createElement(name);
		 document.appendChild(root);
		 
		 Set keySet = map.keySet();
		 Iterator i = keySet.iterator();
		 String key = null;
		 
		 while (i.hasNext()) {
			 key = (String)i.next();
			 element = map.get(key);			 
			 if (element != null) {
				 root.appendChild(toNode(document,element, key, name));
			 }
		 }
		 
		 return root;
	 }
	 
	 public static Node toNode(Object[] array, String key, String name) throws ParserConfigurationException, XmlException {
		 List list = Arrays.asList(array);
		 return toNode (list, key, name);
	 }
	 
	 /**
	  * The root element is named by the exception's class name, for example "java.io.IOException",
	  * which is a legal element name.
	  */
	 public static Node toNode(Throwable exception) throws ParserConfigurationException {
		 Document document = createDOMDocument();
		 Element root = null;		 
		 
		 root = document.createElement(exception.getClass().getName());
		 document.appendChild(root);
		 
		 String stackTrace = StringUtility.stackTraceToString(exception);
			 
			
			 root.appendChild(createTextNode(document,"exception-type",exception.getClass().getName()));
			 root.appendChild(createTextNode(document,"exception-message", exception.getMessage()));
			 root.appendChild(createTextNode(document,"exception-stacktrace", stackTrace));
			 
		 return root;
	 }
	 
	 /**
	  * Creates a new factory on every call; the returned document is empty.
	  */
	 public static Document createDOMDocument() throws ParserConfigurationException {
		 Document document = null;
		 DocumentBuilder builder = null;
		 DocumentBuilderFactory factory = null;
		 
		 factory = DocumentBuilderFactory.newInstance();
		 builder = factory.newDocumentBuilder();
		 document = builder.newDocument();
		 
		 return document;
	 }
    
    /**
     * Custom method to escape strings to be put into an xml file.
     * Printable ASCII characters are kept as they are, apart from the five markup characters,
     * which become their entities; all others become numeric character references. A <code>null</code> string gives an empty string.
     */
    public static String xmlEscape(String string) {
        // For example, a tab gives "&#9;" and "é" gives "&#233;". Each char is handled on its own,
        // so characters outside the 16-bit range are emitted as two references.
        String escaped = string;
        
        if (string != null) {
            StringBuffer buffer = new StringBuffer();
            char[] chars = string.toCharArray();

            for (int i=0; i<chars.length; i++) {
                int iChar = chars[i];
                if ( ( iChar >= 32 && iChar <= 126 ) && "\"&'<>".indexOf(iChar) < 0 ) {
                    buffer.append(chars[i]);
                }
                else {
                    switch (iChar) {
                        case 34:
                            buffer.append("&quot;");
                            break;
                        case 38:
                            buffer.append("&amp;");
                            break;
                        case 39:
                            buffer.append("&apos;");
                            break;
                        case 60:
                            buffer.append("&lt;");
                            break;
                        case 62:
                            buffer.append("&gt;");
                            break;
                        default:
                            buffer.append("&#");
                            buffer.append((int)chars[i]);
                            buffer.append(";");
                            break;
                    }
                }
            }

            escaped = buffer.toString();
        }
        else {
            escaped = "";
        }

        return escaped;
    }
			 
			 
    /**
     * Prints the XML form of a sample exception to standard output.
     */
    public static void main(String[] args) {
    	
    	try {
			throw new IOException("Test Exception");
		} catch (Exception ex) {
			try {
				String strEx = toString(toNode(ex));
				System.out.println(strEx);
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}		
			return;
		} 
	}
}
