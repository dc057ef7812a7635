package com.fenmeto.mail;

import com.sun.mail.smtp.SMTPMessage;

import java.io.InputStream;
import java.io.Serializable;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * Extends SMTPMessage to preserve the original Message-ID insofar as is possible.
 * 
 */
public class ExtendedSMTPMessage extends SMTPMessage implements java.io.Serializable {

  private static final long serialVersionUID = 6016100060150025240L;
  /**
   * The Message-ID is preserved unless this is set to false.
   */
  private boolean preserveMessageID = true;

  public ExtendedSMTPMessage(Session session) {
    super(session);
  }

  public ExtendedSMTPMessage(Session session, InputStream is) throws MessagingException {
    super(session, is);
  }

  public ExtendedSMTPMessage(MimeMessage source) throws MessagingException {
    super(source);
  }

  @Override
  public void saveChanges() throws MessagingException {
    // use MailUtility to save the changes, so the message handling does not
    // need to be overridden here.
    MailUtility.saveChanges(this, preserveMessageID);
  }

  /**
   * Runs SMTPMessage's own saveChanges, which MailUtility.saveChanges calls for this class.
   */
  void saveMessageChanges() throws MessagingException {
    super.saveChanges();
  }

  public boolean isPreserveMessageID() {
    return preserveMessageID;
  }

  public void setPreserveMessageID(boolean preserveMessageID) {
    this.preserveMessageID = preserveMessageID;
  }
}
