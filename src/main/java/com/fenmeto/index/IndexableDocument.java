/*
 * An Indexable that also hands out its DocumentInfo and DocumentProfile objects.
 */
package com.fenmeto.index;

public interface IndexableDocument extends Indexable {
	public DocumentInfo getDocumentInfo() throws Exception;
	public DocumentProfile getDocumentProfile() throws Exception;
}
