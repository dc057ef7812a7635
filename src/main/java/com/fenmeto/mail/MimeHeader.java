/*
 * Holds standard MIME header names as constants; the private constructor blocks instantiation.
 */
package com.fenmeto.mail;

public class MimeHeader {
  
  private MimeHeader (){}
  
  public static final String TRANSFER_ENCODING = "Content-Transfer-Encoding";
  public static final String IMPORTANCE = "Importance";
  public static final String PRIORITY = "X-Priority";
  
}
