/*
 * A HashMap that keeps every value put under a key: each key maps to a List chain, put appends to
 * it, and containsValue searches inside the chains. get and getChain return the whole List, not a
 * single value.
 */
package com.fenmeto.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class ChainedMap extends HashMap<Object,Object> {

	private static final long serialVersionUID = 4224237050076237244L;
	
	/**
	 * Initial capacity of each new chain Vector; only the two-int constructor changes it.
	 */
	private int chainCapacity = 5;

	public ChainedMap() {
		super();
	}

	public ChainedMap(int initialCapacity) {
		super(initialCapacity);
	}

	public ChainedMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public ChainedMap(Map<Object,Object> m) {
		super(m);
	}
	
	public ChainedMap(int initialCapacity, int chainCapacity) {
		super(initialCapacity);
		this.chainCapacity = chainCapacity;
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public boolean containsValue(Object value) {
		   // Values may be chains or plain objects, so both are checked, and a null value matches
		   // a null element.
		   Collection values = super.values();
		   if (values != null && values.size() > 0) {
			   Iterator i = values.iterator( );
			   // check every value in this map
			   Object match = null;
			   Iterator j = null;
			   Object subMatch = null;
			   while (i.hasNext( )) {
				   match = i.next();
				   if (match instanceof List) {
					   // iterate through the chain
					   j = ((List) match).iterator();
					   while(j.hasNext()) {
						   subMatch = j.next();
						   if (value == null && subMatch == null) {
								return true;
							} else if (value != null && value.equals(subMatch)) {
								return true;
					        }         
					    }
				} else {
			         if (value == null && match == null) {
						return true;
					} else if (match != null && match.equals(value)) {
						return true;
					}         
				}
			}
		 }
		 return false;
	}
	
	/**
	 * Adds the value to the chain stored under the key
	 */
	@Override
	public Object put(Object key, Object value) {
		// A key holding a value that is not a List makes this cast throw ClassCastException.
		List<Object> val = (List<Object>) this.get(key);
        if (val == null) val = new Vector<Object>(chainCapacity);
        val.add(value);
        // Returns the chain, not the replaced value: the same List for an existing key, or null
        // for a new key.
        return super.put(key, val);
	}
	
	/**
	 * Returns all items with the requested key
	 * @param key
	 * @return
	 */
	public List getChain(String key) {
		// Gives null for an absent key.
		return (List)this.get(key);
	}
	
	
}
