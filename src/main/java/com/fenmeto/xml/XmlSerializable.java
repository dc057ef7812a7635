/*
 * A contract for objects that read their state from DOM nodes and write it back to them.
 */
package com.fenmeto.xml;

import org.w3c.dom.Node;

public interface XmlSerializable {
    
    void fromXml (Node node) throws XmlException;
    
    Node toXml () throws XmlException;
}
