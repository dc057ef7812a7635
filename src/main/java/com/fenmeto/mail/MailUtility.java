package com.fenmeto.mail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Static helpers for JavaMail messages, addresses, parts and sessions.
 */
public class MailUtility {

  private static final Logger logger = Logger.getLogger(MailUtility.class);

  private static final String MESSAGE_ID = "Message-ID";
  private static final Pattern PRIORITY_DIGIT = Pattern.compile("[1-5]");

  private MailUtility() {
  }

  /**
   * Updates the headers as MimeMessage.saveChanges does, keeping an existing Message-ID when
   * preserveMessageID is set.
   */
  public static void saveChanges(Message message, boolean preserveMessageID) throws MessagingException {
    String[] messageID = preserveMessageID ? message.getHeader(MESSAGE_ID) : null;
    if (message instanceof ExtendedSMTPMessage) {
      ((ExtendedSMTPMessage) message).saveMessageChanges();
    } else {
      message.saveChanges();
    }
    if (messageID != null && messageID.length > 0) {
      message.setHeader(MESSAGE_ID, messageID[0]);
    }
  }

  public static InternetAddress toInternetAddress(Address address) throws AddressException {
    return toInternetAddress(address, false);
  }

  /**
   * The address as an InternetAddress; with strict, its syntax is checked as RFC 822 requires.
   */
  public static InternetAddress toInternetAddress(Address address, boolean strict) throws AddressException {
    InternetAddress internetAddress;
    if (address instanceof InternetAddress) {
      internetAddress = (InternetAddress) address;
    } else {
      internetAddress = new InternetAddress(address.toString(), strict);
    }
    if (strict) {
      internetAddress.validate();
    }
    return internetAddress;
  }

  /**
   * The addresses of a comma separated address list.
   */
  public static InternetAddress[] toInternetAddress(String addresses) throws AddressException {
    return InternetAddress.parse(addresses, false);
  }

  /**
   * An Attachment for the part, from the factory when one is given, named by the part's file name
   * or a made-up one when it has none.
   */
  public static Attachment makeAttachment(Part part, AttachmentFactory factory, int partIndex) throws MessagingException {
    String name = MimeParser.getFileNameSafe(part);
    if (name == null || name.length() == 0) {
      name = "part" + partIndex;
    }
    Attachment attachment = factory != null ? factory.create(name) : new Attachment(name);
    String disposition = MimeParser.getDispositionSafe(part);
    attachment.setPart(part);
    attachment.setPartIndex(partIndex);
    attachment.setContentType(part.getContentType());
    attachment.setDisposition(disposition);
    attachment.setInline(MimeParser.isInlineAttachment(disposition));
    attachment.setContentId(MimeParser.getContentIDSafe(part));
    String[] encoding = part.getHeader(MimeHeader.TRANSFER_ENCODING);
    if (encoding != null && encoding.length > 0) {
      attachment.setTransferEncoding(encoding[0]);
    }
    if (part.getSize() > 0) {
      attachment.setSize(part.getSize());
    }
    return attachment;
  }

  /**
   * Replaces a Content-Transfer-Encoding that JavaMail cannot decode: a known encoding with
   * trailing details is cut down to it, anything else becomes 8bit, which is read unchanged.
   */
  public static void fixTransferEncoding(Part part) throws MessagingException {
    String[] headers = part.getHeader(MimeHeader.TRANSFER_ENCODING);
    if (headers == null || headers.length == 0) {
      return;
    }
    String encoding = headers[0].trim().toLowerCase();
    if (Arrays.binarySearch(EncodingType.VALID_TX_ENC, encoding) > -1) {
      return;
    }
    String fixed = EncodingType.ENC_8BIT;
    for (String valid : EncodingType.VALID_TX_ENC) {
      if (encoding.startsWith(valid)) {
        fixed = valid;
      }
    }
    logger.warn("Correcting transfer encoding [" + headers[0] + "] to [" + fixed + "]");
    part.setHeader(MimeHeader.TRANSFER_ENCODING, fixed);
  }

  /**
   * A session to send through the server; the timeout, in milliseconds, bounds connecting and
   * each read.
   */
  public static Session createSendSession(SMTPServer server, long timeout, boolean strict, boolean debug) {
    Properties props = new Properties();
    props.setProperty("mail.smtp.host", server.getHost().getHostAddress());
    props.setProperty("mail.smtp.port", String.valueOf(server.getPort()));
    props.setProperty("mail.smtp.connectiontimeout", String.valueOf(timeout));
    props.setProperty("mail.smtp.timeout", String.valueOf(timeout));
    props.setProperty("mail.smtp.auth", String.valueOf(server.isAuthenticationRequired()));
    props.setProperty("mail.mime.address.strict", String.valueOf(strict));
    Session session = Session.getInstance(props);
    session.setDebug(debug);
    return session;
  }

  /**
   * A session with no server, to parse messages.
   */
  public static Session createEmptySession(boolean strict) {
    Properties props = new Properties();
    props.setProperty("mail.mime.address.strict", String.valueOf(strict));
    return Session.getInstance(props);
  }

  /**
   * The valid addresses of a header; null when none is valid.
   */
  public static Address[] validateAddressHeader(Address[] addresses) {
    if (addresses == null) {
      return null;
    }
    List<Address> valid = new ArrayList<Address>();
    for (Address address : addresses) {
      try {
        valid.add(toInternetAddress(address, true));
      } catch (AddressException e) {
        logger.warn("Invalid address [" + address + "]: " + e.getMessage());
      }
    }
    return valid.isEmpty() ? null : valid.toArray(new Address[valid.size()]);
  }

  /**
   * True for a multipart/signed message.
   */
  public static boolean isSigned(MimeMessage message) throws MessagingException {
    return message.isMimeType("multipart/signed");
  }

  /**
   * True for an application/pkcs7-mime or application/x-pkcs7-mime message.
   */
  public static boolean isEncrypted(MimeMessage message) throws MessagingException {
    return message.isMimeType("application/pkcs7-mime") || message.isMimeType("application/x-pkcs7-mime");
  }

  /**
   * The priority, 1 (highest) to 5 (lowest), from X-Priority or else Importance; 3 when neither
   * says.
   */
  public static int parseImportance(MimeMessage message) throws MessagingException {
    String priority = message.getHeader(MimeHeader.PRIORITY, null);
    if (priority != null) {
      Matcher digit = PRIORITY_DIGIT.matcher(priority);
      if (digit.find()) {
        return Integer.parseInt(digit.group());
      }
    }
    String importance = message.getHeader(MimeHeader.IMPORTANCE, null);
    if (importance != null) {
      importance = importance.trim().toLowerCase();
      if (importance.startsWith("high")) {
        return 1;
      }
      if (importance.startsWith("low")) {
        return 5;
      }
    }
    return 3;
  }
}
