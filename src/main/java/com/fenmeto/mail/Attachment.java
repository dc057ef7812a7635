/*
 * File path that carries the MIME metadata and the javax.mail Part of one message attachment.
 * extractText reads the part's data through a digest, a byte counter and a wrapper that keeps the
 * extractor from closing the stream. After extraction the remaining bytes are drained, so the
 * SHA-512 hash and the size cover the whole content. Until extraction has run, the hash getters
 * throw, and getSize falls back to the length of the file at the path. comparePart matches another
 * part by file name, size, disposition and content type.
 */
package com.fenmeto.mail;

import com.fenmeto.io.ByteCounterInputStream;
import com.fenmeto.io.NonClosingInputStream;
import com.fenmeto.io.StreamPipe;
import com.fenmeto.text.extractors.IncompatibleExtractorException;
import com.fenmeto.text.extractors.TextExtractor;
import com.fenmeto.text.extractors.TextExtractorException;
import com.fenmeto.text.extractors.TextExtractorManager;
import com.fenmeto.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.mail.MessagingException;
import javax.mail.Part;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

public class Attachment
    extends File
    implements IAttachment {
  private static final Logger logger = Logger.getLogger(Attachment.class);
  private static final long serialVersionUID = 5675896178542081075L;
  // -1 until a part index is set
  private int partIndex = -1;
  /**
   * Zero means no size is known; extraction sets it to the number of bytes read.
   */
  private long size;
  private String contentType;
  private String extension;
  private String transferEncoding;
  private String disposition; // disposition (inline or attachment)
  private Part part;
  private boolean inline;
  private String contentId;
  private boolean textExtracted = false;
  /**
   * Hex-encoded SHA-512 of the part's bytes; null until the cleanup step of an extraction has run.
   */
  private String hash;
  private int originalPartHashCode;

  public Attachment(String pathname) {
    super(pathname);
  }

  /**
   * A recorded size of 0 is treated as unknown, so the length of the file at this path is returned
   * instead.
   */
  public long getSize() {
    if(size == 0) {
      return length();
    } else {
      return size;
    }
  }

  public void setSize(long size) {
    this.size = size;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public String getContentType() {
    return contentType;
  }

  public Part getPart() {
    return part;
  }

  public void setPart(Part part) {
    this.part = part;
  }

  public String getTransferEncoding() {
    return transferEncoding;
  }

  public void setTransferEncoding(String transferEncoding) {
    this.transferEncoding = transferEncoding;
  }

  /**
   * Computed from the path on the first call and cached; synchronization makes concurrent first
   * calls share one result.
   */
  public synchronized String getExtension() {
    if(extension == null) {
      extension = FileUtility.getFileExtension(this);
    }
    return extension;
  }

  /**
   * All four properties must match, and a null value matches only null; content types are compared
   * exactly, including case.
   */
  public boolean comparePart(Part other) throws MessagingException {
    String pName = MimeParser.getFileNameSafe(other);
    String partName = MimeParser.getFileNameSafe(part);
    String pDisp = MimeParser.getDispositionSafe(other);
    String partDisp = MimeParser.getDispositionSafe(part);

    boolean equals = ((pName == null && partName == null) || (pName != null && pName.equals(partName)));

    if(equals) {
      equals = other.getSize() == part.getSize();
      if(equals) {
        equals = (pDisp == null && partDisp == null || (pDisp != null && pDisp.equals(partDisp)));
        if(equals) {
          equals = (other.getContentType() == null && part.getContentType() == null) || (other.getContentType() != null && other.getContentType().equals(part.getContentType()));
        }
      }
    }
    return equals;
  }

  public int getOriginalPartHashCode() {
    return originalPartHashCode;
  }

  public void setOriginalPartHashCode(int hashCode) {
    originalPartHashCode = hashCode;
  }

  /**
   * The extractor reads through the non-closing wrapper while the digest and counter see every
   * byte. Checked failures are wrapped in TextExtractorException, keeping an
   * IncompatibleExtractorException as the cause, which extractText inspects.
   */
  private String extractTextInternal(TextExtractor ext) throws TextExtractorException {
    String text = null;
    InputStream in = null;
    DigestInputStream digin = null;
    NonClosingInputStream noncloser = null;
    ByteCounterInputStream counter = null;
    MessageDigest digest = null;
    int available = 0;
    try {

      // get the dataHandler;
      digest = MessageDigest.getInstance("SHA-512");
      in = part.getDataHandler().getInputStream();
      // Taken before reading, as a fallback size if the counter ends up reading nothing.
      available = in.available();
      digin = new DigestInputStream(in, digest);
      counter = new ByteCounterInputStream(digin);
      noncloser = new NonClosingInputStream(counter);

      text = ext.extractText(noncloser);
      // Set only when the extractor returns normally.
      textExtracted = true;
    } catch(NoSuchAlgorithmException e) {
      throw new TextExtractorException(e);
    } catch(IOException e) {
      throw new TextExtractorException(e);
    } catch(MessagingException e) {
      throw new TextExtractorException(e);
    } catch(IncompatibleExtractorException e) {
      throw new TextExtractorException(e);
    } finally {
      // If the digest or data stream could not be obtained, the wrapper chain was never built, so
      // hash and size keep their earlier values.
      if(noncloser != null) {
        try {
          // fully read to make sure we got everything
          StreamPipe.readFully(noncloser);
        } catch(IOException ignore) {
          try {
            String partName = MimeParser.getFileNameSafe(part);
            logger.warn(new StringBuilder("Error reading attachment data for ").append(partName).toString(), ignore);
          } catch(Throwable e) {
            logger.warn("Error reading attachment data", ignore);
          }
        } finally {
          // Computed even when draining failed, in which case it covers only the bytes that were
          // read.
          hash = new String(Hex.encodeHex(digest.digest()));
          size = counter.getByteCount();
          if(size == 0) {
            size = available;
          }
          try {
            counter.close();
          } catch(IOException ignore) {
            logger.warn("Error closing stream", ignore);
          }

        }
      }
    }
    return text;
  }

  /**
   * Retries at most once, with a different extractor chosen by the error code of an
   * IncompatibleExtractorException; the retry re-reads the part's data and recomputes the hash and
   * size.
   */
  public synchronized String extractText() throws TextExtractorException {
    TextExtractor ext;
    try {
      ext = TextExtractorManager.getInstance().getExtractor(this);
      return extractTextInternal(ext);
    } catch(TextExtractorException e) {
      // retry with the extractor registered for the reported error code
      if(e.getCause() != null && e.getCause() instanceof IncompatibleExtractorException) {
        IncompatibleExtractorException ex = (IncompatibleExtractorException) e.getCause();
        // An error code of 0, or no extractor registered for the code, leads to rethrowing the
        // original exception.
        if(ex.getErrorCode() != 0) {
          TextExtractor errorExtractor = TextExtractorManager.getInstance().getExtractorForErrorCode(ex.getErrorCode());
          if(errorExtractor != null) {
            logger.warn(String.format("Received IncompatibleExtractorException. Trying again using [%s]", errorExtractor.getClass().getName()));
            return extractTextInternal(errorExtractor);
          }
        }
      }
      throw e;
    }
  }

  public int getPartIndex() {
    return partIndex;
  }

  public void setPartIndex(int index) {
    partIndex = index;
  }

  public String getDisposition() {
    return disposition;
  }

  public void setDisposition(String disposition) {
    this.disposition = disposition;
  }

  public boolean isInline() {
    return inline;
  }

  public void setInline(boolean inline) {
    this.inline = inline;
  }

  public String getContentId() {
    return contentId;
  }

  public void setContentId(String contentId) {
    this.contentId = contentId;
  }

  /*
   * Returns the same SHA-512 hash as getSha512.
   */
  @Deprecated
  public synchronized String getMd5() throws TextExtractorException {
    if(hash == null) {
      throw new TextExtractorException("Cannot determine Md5 hash before extractText is called.");
    }
    return hash;
  }

  /*
   * The SHA-512 hash computed while extracting text.
   */
  public synchronized String getSha512() throws TextExtractorException {
    if(hash == null) {
      throw new TextExtractorException("Cannot determine hash before extractText is called.");
    }
    return hash;
  }

  /**
   * Satisfies IAttachment and returns the same value as getSha512, including the exception before
   * extraction.
   */
  public String getHash() throws TextExtractorException {
    return getSha512();
  }

  public boolean isTextExtracted() {
    return textExtracted;
  }

  /**
   * Lets callers check for a hash without catching the exception the hash getters throw.
   */
  public boolean hasComputedHash() {
    if(hash != null) {
      return true;
    } else {
      return false;
    }
  }

}
