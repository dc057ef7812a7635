package com.fenmeto.mail;

import java.io.IOException;

/**
 * Any class implementing this interface can be sent by a SMTPServer
 */
public interface ISendable {

  /**
   * Sends through the given server. Failures surface as the declared SMTP or IO exceptions.
   */
  public void send(SMTPServer smtpServer, boolean sizeConstrained, long maxSize) throws SMTPInvalidAddressException, SMTPMessageException, IOException;
}
