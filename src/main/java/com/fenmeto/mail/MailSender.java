/*
 * Sends one JavaMail message over SMTP, either on its own thread through run or directly through
 * sendSynchronous. Delivery recipients come from the envelope recipients when set, otherwise from
 * the message's header recipients. The envelope sender is used when the message is an SMTPMessage;
 * otherwise the first validated From header address is written back to the message. The message is
 * then saved, sent through an smtp transport with a listener attached, and the connection closed.
 * Failures are not thrown: they are stored as an SMTPMessageException, or its invalid-address
 * subtype, which callers read through getSendError once the send has finished.
 */
package com.fenmeto.mail;

import com.sun.mail.smtp.SMTPMessage;
import com.sun.mail.smtp.SMTPTransport;
import com.fenmeto.util.EmptyUtil;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.event.TransportEvent;

import org.apache.log4j.Logger;

/**
 * The configuration setters only take effect if called before start() or sendSynchronous(),
 * because the send reads these fields while it runs.
 */
public class MailSender extends Thread {


  Logger logger = Logger.getLogger(MailSender.class);
  
  private Message message;
  private SMTPServer server;
  private Address[] envelopeRecipients;
  private String envelopeSender;
  private Session session;
  /**
   * Null after a send with no error; otherwise holds the first failure recorded, with the
   * listener's TransportEvent attached when one was available.
   */
  private SMTPMessageException sendError = null;
  private String heloHost = null;
  boolean strict;
  boolean debug;

  public MailSender(String name, Message message, Session session, SMTPServer server) {
    super(name);
    this.message = message;
    this.server = server;

    this.session = session;

  }
  
  public boolean isDebug() {
		return debug;
	}

	/**
	 * @param debug the debug to set
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isStrict() {
		return strict;
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}

  /**
   *
   * @return SMTPMessageException
   */
  public SMTPMessageException getSendError() {
    return sendError;
  }

  /**
   * @return Address[]
   */
  public Address[] getEnvelopeRecipients() {
    return envelopeRecipients;
  }

  public void setEnvelopeRecipients(Address[] envelopeRecipients) {
    this.envelopeRecipients = envelopeRecipients;
  }

  public String getHeloHost() {
    return heloHost;
  }

  public void setHeloHost(String heloHost) {
    this.heloHost = heloHost;
  }

  /**
   * @return String
   */
  public String getEnvelopeSender() {
    return envelopeSender;
  }

  public void setEnvelopeSender(String envelopeSender) {
    this.envelopeSender = envelopeSender;
  }

  /**
   * Runs the whole send on this thread, so a caller that starts it should join before reading
   * getSendError.
   */
  public void run() {
    sendSynchronous();
  }


  public void sendSynchronous() {

    SMTPTransport t = null;
    SMTPTransportListener tl = null;

    try {
      // A local copy, so falling back to header recipients does not overwrite the configured
      // envelope recipients.
      Address[] deliveryRecipients = this.envelopeRecipients;

      boolean okToSend = true;

      // check to see if the delivery recipients are empty.
      // if so, then send to all header recipients
      if (EmptyUtil.isEmpty(deliveryRecipients)) {
        logger.warn("No envelope recipients for message [" + this.message.getSubject() + "].  Using header recipients.");
        deliveryRecipients = this.message.getAllRecipients();
        if (EmptyUtil.isEmpty(deliveryRecipients)) {
          logger.error("No recipients for message [" + this.message.getSubject() + "].  The message cannot be delivered.");
          // There is nothing to send to, so the not-delivered warning further down is logged
          // instead of sending.
          okToSend = false;
        }
      }

      if (okToSend) {


        // Set Envelope From
        if (!EmptyUtil.isEmpty(this.envelopeSender)
                && this.message instanceof SMTPMessage) {
          ((SMTPMessage) this.message).setEnvelopeFrom(envelopeSender);


        } else {

          // Gathers the reason and the chosen From address into a single info log entry.
          StringBuffer logMsg = new StringBuffer();

          if (!(this.message instanceof SMTPMessage)) {
            logMsg.append("Could not set envelope sender for message as it is not an instance of ["
                    + SMTPMessage.class + "]. Using From header for message ["
                    + this.message.getSubject()
                    + "] ");
          } else {
            logMsg.append("EnvelopeSender is empty, using From header for message ["
                    + this.message.getSubject() + "] ");
          }

          // now use the from header
          Address[] from = MailUtility.validateAddressHeader(this.message.getFrom());
          if (EmptyUtil.isEmpty(from)) {
            logMsg.append("No valid FROM address header could be found for message ["
                          + message.getSubject() + "].  Message will NOT be delivered.");
            okToSend = false;
          } else {
            logMsg.append("From [" + from[0] + "]. ");
            if (from[0] != null) {
              // This replaces the message's From header with the single validated address.
              this.message.setFrom(from[0]);
            } else {
              okToSend = false;
            	logMsg.append("Not OK to send!");
            }
          }
          
          logger.info(logMsg);
        }

        if (okToSend) {
          
          // Builds the Message-ID and recipient summary only when debug logging is on; a failure
          // while building it is logged and does not stop the send.
          if (logger.isDebugEnabled()) {
            try{
              
              String strServer = server.getHost() + ": " + server.getPort();
              
              String strRecipients = "";
              String[] strMessage = message.getHeader("Message-ID");
              String strMessageID = "Unknown";
              if(strMessage != null && strMessage.length > 0){
                strMessageID = strMessage[0];
              }
              if(deliveryRecipients != null){
                for(int i = 0; i < deliveryRecipients.length; i++){
                  if(i > 0)
                    strRecipients += ";";
                  strRecipients += deliveryRecipients[i];
                }
              }
              
              logger.info("Preparing message ["+strMessageID+"] for delivery via server [" + strServer + "] to recipients [" + strRecipients + "]");
            }catch(Exception ex){
              logger.error("Error writing debug information during email send", ex);
            }
          }

          // save all changes
          MailUtility.saveChanges(this.message, true);

          // send message
          tl = new SMTPTransportListener();
          // The listener is attached before connecting so it can capture the delivery event that
          // the failure handlers read later.
          t = (SMTPTransport) session.getTransport("smtp");
          t.addTransportListener(tl);
          // heloHost is the name this side offers in the SMTP greeting.
          t.setLocalHost(this.heloHost);
          // Credentials are passed only when the server requires authentication; otherwise null
          // user and password are given.
          if (server.isAuthenticationRequired()) {
            t.connect(server.getHost().getHostAddress(), server.getPort(),
                      server.getUserName(), server.getPassword());
          } else {
            t.connect(server.getHost().getHostAddress(), server.getPort(),
                      null, null);
          }
          // Sends to deliveryRecipients rather than the header recipients, so the envelope and
          // headers can differ; rejected addresses surface as SendFailedException.
          t.sendMessage(message, deliveryRecipients);


          if(logger.isInfoEnabled()){
            StringBuffer buffer = new StringBuffer();
            int count = 0;
            // deliveryRecipients is non-empty here, because okToSend stays true only after a
            // recipient check passed.
            for(int i = 0; i < deliveryRecipients.length; i++){
              if(count > 0)
                buffer.append(",");
              buffer.append(deliveryRecipients[i]);
              count++;
            }
            logger.info("Sent message ["+this.message.getSubject()+"] from [ENV: " + this.envelopeSender + "] to [" + buffer.toString() + "]");
          }
        }
      }

      // Reached without an exception when the recipients or the From address were missing.
      if (!okToSend) {

        try {

          String strRecipients = "";
          String[] strMessage = message.getHeader("Message-ID");
          String strMessageID = "Unknown";
          if(strMessage != null && strMessage.length > 0){
            strMessageID = strMessage[0];
          }
          if(deliveryRecipients != null){
            for(int i = 0; i < deliveryRecipients.length; i++){
              if(i > 0)
                strRecipients += ";";
              strRecipients += deliveryRecipients[i];
            }
          }

          logger.warn("Message [" + strMessageID + "] to recipients ["
                        + strRecipients + "] will NOT be delivered.  See previous log entries.");

        } catch (Exception ex) {
          logger.error("Error writing log information during send", ex);
        }

      }
    } catch (SendFailedException ex) {
      logger.error(ex);
      // tl is still null if the failure came before the listener was created, in which case no
      // event is attached.
      TransportEvent te = tl != null ? tl.getEvent() : null;
      // Rejected addresses in the exception, or a partial or failed delivery event, mean some
      // addresses were rejected, so the error is recorded as the invalid-address subtype.
      if (!EmptyUtil.isEmpty(ex.getInvalidAddresses()) ||
          (te != null && (te.getType() == TransportEvent.MESSAGE_PARTIALLY_DELIVERED ||
                         te.getType() ==
                         TransportEvent.MESSAGE_NOT_DELIVERED))) {
        this.sendError = new SMTPInvalidAddressException(ex);
        this.sendError.setTransportEvent(te);
      }
      // for all other SendFailedExceptions, record the base exception
      if (this.sendError == null) {
        this.sendError = new SMTPMessageException(ex);
        this.sendError.setTransportEvent(te);
      }

    } catch (MessagingException ex) {
      logger.error(ex);
      // Any other messaging failure, connect errors included, is stored as the base exception
      // type.
      TransportEvent te = tl != null ? tl.getEvent() : null;
      this.sendError = new SMTPMessageException(ex);
      this.sendError.setTransportEvent(te);
    } finally {
      // finally close the connection
      try {
        if (t != null) {
          t.close();
        }

      } catch (MessagingException ex) {
        // A close failure is kept only when no earlier error was stored, so the original send
        // failure is what getSendError returns.
        if (this.sendError == null) {
          this.sendError = new SMTPMessageException(ex);
          logger.error(ex);
        }
      }
    }
  }
}
