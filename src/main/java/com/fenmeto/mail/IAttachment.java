/*
 * Read-only view of an attachment's name, extension, type, part index, size and content hash.
 */
package com.fenmeto.mail;

import com.fenmeto.text.extractors.TextExtractorException;

public interface IAttachment {

  public String getName();

  public String getExtension();

  public String getContentType();

  public int getPartIndex();

  public long getSize();

  public String getHash() throws TextExtractorException;

}
