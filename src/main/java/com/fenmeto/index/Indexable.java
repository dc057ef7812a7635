/*
 * Contract for serializable objects that give their index fields, raw fields and per-field values
 * as string arrays.
 */
package com.fenmeto.index;

import java.io.Serializable;

public interface Indexable extends Serializable {
	public String[] getIndexFields() throws Exception;
	public String[] getRawFields() throws Exception;
	public String[] getFieldValue(String fieldName) throws Exception;
}
