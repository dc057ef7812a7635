package com.fenmeto.mail;

/**
 * Factory for creating Attachment instances.
 */
public interface AttachmentFactory {
  /**
   * Builds an Attachment for the given path name.
   */
  Attachment create(String filename);
}
