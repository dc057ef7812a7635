package com.fenmeto.mail;

import com.sun.mail.smtp.SMTPMessage;
import com.fenmeto.io.MaxBytesInputStream;
import com.fenmeto.mail.crypto.SMTPCertificateReader;
import com.fenmeto.mail.crypto.SMTPMailDecryptor;
import com.fenmeto.text.extractors.ExtendedHTMLExtractor;
import com.fenmeto.text.extractors.HTMLExtractor;
import com.fenmeto.text.extractors.TextExtractor;
import com.fenmeto.text.extractors.TextExtractorException;
import com.fenmeto.util.EmptyUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.SharedFileInputStream;

import org.apache.log4j.Logger;

/**
 * Forms the core class of mime mail for sending, saving, and loading various
 * formats of mail.  The class is wrapper around the JavaMail
 * <code>MimeMessage</code>.  The class provides levels of exception handling
 * as well as additional API methods.
 *
 * @see com.fenmeto.mail.SMTPMessageException
 * @see com.fenmeto.mail.SMTPInvalidAddressException
 */
public class SMTPMail implements Cloneable, Closeable, Serializable, ISendable 
{
	/** Maps: org.apache.log4j.Logger */
	private static Logger logger = Logger.getLogger(SMTPMail.class);
	/** Version information */
	private static final long serialVersionUID = 5083068696359074354L;
	/** The default number of milliseconds to wait for a mail save operation to
	 * complete. */
	public static final int DEFAULT_SAVE_TIMEOUT = 1000 * 30;
	/** The default number of milliseconds to wait for a mail send operation to
	 * complete. */
	public static final int DEFAULT_SEND_TIMEOUT = 1000 * 60;

	/**
	 * 1000*60*60*24 is 86,400,000 ms, one day, and fits in an int; the trailing 2L makes the
	 * product a long. The result, 172,800,000 ms, is two days after the epoch. isValidDate rejects
	 * anything earlier, so an epoch-zero date counts as invalid.
	 */
	protected static final Date MIN_DATE = new Date(1000 * 60 * 60 * 24 * 2L);
	/**
	 * Upper bound for isValidDate. A date equal to this instant is still accepted, and anything
	 * after it is rejected.
	 */
	protected static final Date MAX_DATE = new Date(253402088399001L);

	/**
	 * Transient, so a deserialized SMTPMail has a null message. The first method that calls
	 * assertMessageAvailable then creates an empty one, and any content the original held is not
	 * restored.
	 */
	protected transient SMTPMessage message;
	/** The maximum number of bytes to read from each mimepart */
	private long maxReadBytes = 4097152L;
	/** Maps: com.fenmeto.mail.Attachment */
	private List<Attachment> attachments;
	private List<Attachment> embeddedAttachments;
	private List<MimeMessage> subMessages;
	private List<Part> unknownParts;
	private boolean signed = false;
	private boolean encrypted = false;
	protected AttachmentFactory attachmentFactory;
	private Address[] envelopeRecipients;
	private Header[] headers;
	private List<Part> parts;
	private String text;
	private String html;
	private String textCharset = "UTF-8";
	private String htmlCharset = "UTF-8";
	private String heloHost = null;
	private Map<String,String> mappedText;
	private Map<String,String> mappedHtml;
	private int priority;
	protected boolean debug;
	protected boolean strict = false;
	private boolean dsnParsed = false;
	private boolean dsn = false;
	private HTMLExtractor htmlExtractor;
	private SMTPMailDecryptor decryptor;
	private SMTPCertificateReader certificateReader;
	/** Maps: javax.security.cert.X509Certificate */
	private List<?> certificates;
	private File sourceFile;
	private InputStream sourceStream = null;
	private boolean streamClosed = true;
	private boolean streamRead = false;

	static {
		// Registers the maxbytes content handlers for text/plain and text/html on the JVM-wide
		// default command map, so they apply to every DataHandler in the process. If the default
		// map is not a MailcapCommandMap, nothing is registered and the standard handlers remain.
		CommandMap map = CommandMap.getDefaultCommandMap();

		if (map instanceof MailcapCommandMap) {
			MailcapCommandMap mailcap = (MailcapCommandMap)map;

			mailcap.addMailcap("text/plain;; x-java-content-handler=com.fenmeto.mail.handler.maxbytes_text_plain");
			mailcap.addMailcap("text/html;; x-java-content-handler=com.fenmeto.mail.handler.maxbytes_text_html");
		}
	}

	/**
	 * Constructs a new SMTPMail instances.
	 */
	public SMTPMail() {
		// logger is static, so this replaces the logger for every instance with one named after
		// the runtime class of the most recently constructed object.
		logger = Logger.getLogger(this.getClass());
	}

	/**
	 * Adds an address to the mail message as one of the recipients with a
	 * default type of <code>RecipientType.TO</code>.
	 * @param recipient The address of the recipient.
	 * @throws MessagingException On any error.
	 */
	public void addRecipient(Address recipient) throws MessagingException {
		addRecipient(recipient, Message.RecipientType.TO);
	}

	/**
	 * Adds an address to the mail message as one of the recipients with a
	 * specified <code>RecipientType</code>.
	 * @param recipient The address of the recipient.
	 * @param type The <code>RecipientType</code> of the recipient.
	 * @throws MessagingException On any error.
	 */
	public void addRecipient(Address recipient,  Message.RecipientType type) throws MessagingException {
		// Keeps envelopeRecipients in step with the header. The array grows by one on each call
		// and duplicates are not filtered, so the same address added twice is sent RCPT TO twice.
		assertMessageAvailable();
		message.addRecipient(type, recipient);

		if (envelopeRecipients == null) {
			envelopeRecipients = new Address[1];
			envelopeRecipients[0] = recipient;
		} else {
			Address[] temp = new Address[envelopeRecipients.length + 1];
			System.arraycopy(envelopeRecipients, 0, temp, 0, envelopeRecipients.length);
			temp[temp.length - 1] = recipient;
			envelopeRecipients = temp;
		}
	}

	/**
	 * Adds a set of addresses to the mail message as recipients with a specified
	 * <code>RecipientType</code>.
	 * @param recipients The array addresses.
	 * @param type The <code>RecipientType</code> of the recipient.
	 * @throws MessagingException On any error.
	 */
	public void addRecipients(Address[] recipients, Message.RecipientType type) throws MessagingException {
		for (int i = 0; i < recipients.length; i++) {
			addRecipient(recipients[i], type);
		}
	}

	/**
	 * Sets a single header object.
	 * @param key The name of the header.
	 * @param value The value of the header.
	 * @throws MessagingException On any error.
	 */
	public void setHeader(String key, String value) throws MessagingException {
		assertMessageAvailable();
		message.setHeader(key, value);
	}

	/**
	 * Sets a single header object.
	 * @param header The header object.
	 * @throws MessagingException On any error.
	 */
	public void setHeader(Header header) throws MessagingException {
		setHeader(header.getName(), header.getValue());
	}

	/**
	 * Sets the set of recipients.
	 * @param recipients The recipients to be set.
	 * @throws MessagingException On any error.
	 */
	public void setRecipients(Address[] recipients) throws MessagingException {
		assertMessageAvailable();
		message.setRecipients(Message.RecipientType.TO, recipients);
		// The envelope list becomes this same array; later changes to the caller's array are seen
		// at send time.
		envelopeRecipients = recipients;
	}

	/**
	 * Sets the set of recipients for a particular <code>RecipientType</code>.
	 * @param recipients The list of recipients.
	 * @param type The <code>RecipientType</code> to be assigned to the
	 * 		recipients.
	 * @throws MessagingException On any error.
	 */
	public void setRecipients(Address[] recipients, Message.RecipientType type) throws MessagingException {
		assertMessageAvailable();
		message.setRecipients(type, recipients);
		// Unlike the TO-only overload, the envelope list is rebuilt from every recipient header
		// (TO, CC and BCC), so all types receive the mail.
		envelopeRecipients = message.getAllRecipients();
	}

	/**
	 * Sets the sender of the message.
	 * @param sender The sender of the message.
	 * @throws MessagingException On an error.
	 */
	public void setSender(Address sender) throws MessagingException {
		assertMessageAvailable();
		message.setFrom(sender);
	}

	/**
	 * Sets the envelope sender (MAIL FROM: ...) of the message.
	 * @param envSender The envelope sender address.
	 */
	public void setEnvelopeSender(String envSender) {
		assertMessageAvailable();
		message.setEnvelopeFrom(envSender);
	}

	/**
	 * Sets the envelope recipients (RCPT TO: ...)
	 * @param envRecipients The envelope recipient addresses.
	 */
	public void setEnvelopeRecipients(Address[] envRecipients) {
		// Only the SMTP envelope changes and the headers are left alone. A later addRecipient
		// appends to this array, and setRecipients replaces it.
		envelopeRecipients = envRecipients;
	}

	/**
	 * Sets the sent date field of the message
	 * @param sentDate The date that the message was sent. 
	 * @throws MessagingException On an error.
	 */
	public void setSentDate(Date sentDate) throws MessagingException {
		assertMessageAvailable();
		message.setSentDate(sentDate);
	}

	/**
	 * Sets the subject of the mail message.
	 * @param subject The subject of the mail message.
	 * @throws MessagingException On an error.
	 */
	public void setSubject(String subject) throws MessagingException {
		assertMessageAvailable();

		if (subject == null) {
			subject = "";
		}

		message.setSubject(subject);
	}

	/**
	 * Retrieves the subject of the mail message.
	 * @return The subject of the mail message.
	 * @throws MessagingException On an error.
	 */
	public String getSubject() throws MessagingException {
		assertMessageAvailable();
		return message.getSubject();
	}

	/**
	 * Retrieves the subject line of the mail message.  The method does not throw
	 * a <code>MessagingException</code>.  If a <code>MessagingException</code>
	 * is thrown, the method will return a string <code>"No Subject"</code>.
	 * @return The subject line of the mail message.
	 */
	public String getSubjectSafe() {
		assertMessageAvailable();

		try {
			return message.getSubject();
		} catch (MessagingException e) {
			return "No Subject";
		}
	}

	/**
	 * Retrieves the sent date of the message.
	 * @return The date the message was sent.
	 * @throws MessagingException On an error.
	 */
	public Date getSentDate() throws MessagingException {
		assertMessageAvailable();

		// Falls back from the sent date to the received date and then to the current time, so this
		// never returns null. Each fallback is logged.
		if (!isValidDate(message.getSentDate())) {
			if (!isValidDate(message.getReceivedDate())) {
				logger.warn("Ignoringg Sent Date of ["+message.getSentDate()+"] for message ["+message.getMessageID()+"]. Returning current date.");
				return new Date();
			} else {
				logger.warn("Ignoringg Sent Date of ["+message.getSentDate()+"] for message ["+message.getMessageID()+"]. Returning date received ["+message.getReceivedDate()+"] instead.");
				return message.getReceivedDate();
			}
		} else {
			return message.getSentDate();
		}
	}

	/**
	 * Gets the received date of the message.
	 * @return The date the message was received on the local mail server.
	 * @throws MessagingException On an error.
	 */
	public Date getReceivedDate() throws MessagingException {
		assertMessageAvailable();
		return message.getReceivedDate();
	}

	/**
	 * Retrieves the address header values.
	 * @param name The name of the header.
	 * @param strict Whether to parse the addresses in strict fashion or not.
	 * @return The address information.
	 * @throws MessagingException On an error.
	 */
	public Address[] getAddressHeader(String name, boolean strict) throws MessagingException {
		assertMessageAvailable();
		String s = message.getHeader(name, ",");
		// Several occurrences of the header are joined with commas before parsing. A header that
		// is absent gives null rather than an empty array.
		return s == null ? null : InternetAddress.parseHeader(s, strict);
	}

	/**
	 * Gets the first address of the &quot;From&quot; field of the message.
	 * @return The originator of the message.
	 * @throws MessagingException On an error.
	 */
	public Address getSender() throws MessagingException {
		assertMessageAvailable();
		Address[] from = message.getFrom();

		if (from != null && from.length > 0) {
			return from[0];
		} else {
			return null;
		}
	}

	/**
	 * Gets the originator of the message.  This method attempts to locate the
	 * sender in the following places, in order:<br/><br/>
	 * <code>1</code>).  The &quot;From&quot; field within the header<br/>
	 * <code>2</code>).  The header field named &quot;Reply-To&quot;<br/>
	 * <code>3</code>).  The header field named &quot;Return-Path&quot;<br/><br/>
	 * @return The originator of the message.
	 * @throws MessagingException On an error.
	 */
	public Address getSenderSafe() throws MessagingException {
		// Fallback order: From, then Reply-To, then Return-Path. A Reply-To that is missing or
		// empty is turned into an exception so it is handled the same way as a parse failure. A
		// parse error in Return-Path is not caught.
		Address sender = null;
		Address[] from = null;

		try {
			sender = this.getSender();
		} catch (MessagingException mex) {}

		if (sender == null) {
			try {
				from = getAddressHeader("Reply-To", true);

				if (from != null && from.length > 0 && from[0] != null) {
					sender = from[0];
				} else {
					throw new MessagingException();
				}
			} catch (MessagingException mex) {}

			if (sender == null) {
				from = getAddressHeader("Return-Path", true);

				if (from != null && from.length > 0) {
					if (from[0] != null) {
						sender = from[0];
					}
				}
			}

			// If every source gave nothing, From is read once more. Any MessagingException
			// swallowed on the first attempt is then thrown to the caller.
			if (sender == null) {
				sender = this.getSender();
			}
		}

		return sender;
	}

	/**
	 * Gets the &quot;Reply-To&quot; field of the mail message.
	 * @return The &quot;Reply-To&quot; field of the mail message.
	 * @throws MessagingException On an error.
	 */
	public InternetAddress getReplyTo() throws MessagingException {
		Address[] replyTo = this.getAddressHeader("Reply-To", true);
		if (replyTo != null) {
			if (replyTo.length > 0) {
				return MailUtility.toInternetAddress(replyTo[0]);
			}
		}
		return null;
	}

	/**
	 * Gets the &quot;From&quot; field of the mail message.
	 * @return The &quot;From&quot; field of the mail message.
	 * @throws MessagingException On an error.
	 */
	public InternetAddress getSenderInternetAddress() throws MessagingException {
		assertMessageAvailable();
		InternetAddress sender = null;
		InternetAddress[] parsed = null;
		Address[] from = message.getFrom();

		if (from != null && from.length > 0) {
			if (from[0] instanceof InternetAddress) {
				sender = (InternetAddress)from[0];
			} else {
				parsed = InternetAddress.parse(from[0].toString(), false);
				if (parsed != null && parsed.length > 0) {
					sender = parsed[0];
				}
			}
		}

		// Falls back to the first Reply-To address when From is missing or cannot be parsed.
		if (sender == null) {
			sender = getReplyTo();
		}

		return sender;
	}

	/**
	 * Retrieves all of the addresses in the mail message.
	 * @return All of the addresses in the mail message.
	 * @throws MessagingException On an error.
	 */
	public Address[] getAllRecipients() throws MessagingException {
		assertMessageAvailable();
		return message.getAllRecipients();
	}

	/**
	 * Retrieves all of the addresses in the mail message.  The addresses are
	 * represented as internet addresses.
	 * @return All of the addresses in the mail message.
	 * @throws MessagingException On an error.
	 */
	public InternetAddress[] getAllInternetRecipients() throws MessagingException {
		assertMessageAvailable();
		InternetAddress[] recipients = null;
		Address[] addrRecipients = null;

		// Only when the library parse fails are To, Cc and Bcc parsed by hand, skipping the
		// addresses that fail. No recipients, or none that parse, gives null rather than an empty
		// array.
		try {
			addrRecipients = message.getAllRecipients();
		} catch (MessagingException mEx) {
			logger.warn("Address list parse failed on one or more addresses.  " +
					"Attempting manual parse...");
			addrRecipients = this.getAllInternetRecipientsManual();
		}

		if (addrRecipients != null) {
			if (addrRecipients.length > 0) {
				recipients = new InternetAddress[addrRecipients.length];
			} else {
				return recipients;
			}
		} else {
			return recipients;
		}

		for (int i = 0; i < addrRecipients.length; i++) {
			recipients[i] = MailUtility.toInternetAddress(addrRecipients[i]);
		}

		return recipients;
	}

	/**
	 * Parses all address fields (TO, CC, BCC) and retrieves all of the addresses
	 * in the mail message.  Individual <code>AddressException</code> are not
	 * thrown if the parse fails on an address.  Instead the parse continues on
	 * the next address.
	 * @return All of the addresses in the mail message.
	 * @throws MessagingException On an error.
	 */
	protected InternetAddress[] getAllInternetRecipientsManual() throws MessagingException {
		// Headers are read in the order To, Cc, Bcc, and the result keeps that order.
		Vector<InternetAddress> vAddresses = new Vector<InternetAddress>();
		String[] to = message.getHeader("To");
		String[] cc = message.getHeader("Cc");
		String[] bcc = message.getHeader("Bcc");

		vAddresses = this.parseAddresses(vAddresses, to);
		vAddresses = this.parseAddresses(vAddresses, cc);
		vAddresses = this.parseAddresses(vAddresses, bcc);

		return vAddresses.toArray(new InternetAddress[vAddresses.size()]);
	}

	/**
	 * Parses all To: field and retrieves all of the addresses in the mail
	 * message. All of the addresses are represented as internet addresses.
	 * Individual <code>AddressException</code> are not thrown if the parse fails
	 * on an address.  Instead the parse continues on the next address.
	 * @return All of the TO addresses in the mail message.
	 * @throws MessagingException On an error.
	 */
	protected InternetAddress[] getTOInternetRecipientsManual() throws MessagingException {
		Vector<InternetAddress> vAddresses = new Vector<InternetAddress>();
		String[] to = message.getHeader("To");

		vAddresses = this.parseAddresses(vAddresses, to);

		return vAddresses.toArray(new InternetAddress[vAddresses.size()]);
	}

	/**
	 * Parses all CC field and retrieves all of the addresses in the mail
	 * message.  All of the addresses are represented as internet addresses.
	 * Individual <code>AddressException</code> are not thrown if the parse fails
	 * on an address.  Instead the parse continues on the next address.
	 * @return All of the CC addresses in the mail message.
	 * @throws MessagingException On an error.
	 */
	protected InternetAddress[] getCCInternetRecipientsManual() throws MessagingException {
		Vector<InternetAddress> vAddresses = new Vector<InternetAddress>();
		String[] cc = message.getHeader("Cc");

		vAddresses = this.parseAddresses(vAddresses, cc);

		return vAddresses.toArray(new InternetAddress[vAddresses.size()]);
	}

	/**
	 * Parses all BCC field and retrieves all of the addresses in the mail
	 * message.  All of the addresses are represented as internet addresses.
	 * Individual <code>AddressException</code> are not thrown if the parse fails
	 * on an address.  Instead the parse continues on the next address.
	 * @return All of the BCC addresses in the mail message.
	 * @throws MessagingException On an error.
	 */
	protected InternetAddress[] getBCCInternetRecipientsManual() throws MessagingException {
		Vector<InternetAddress> vAddresses = new Vector<InternetAddress>();
		String[] bcc = message.getHeader("Bcc");

		vAddresses = this.parseAddresses(vAddresses, bcc);

		return vAddresses.toArray(new InternetAddress[vAddresses.size()]);
	}

	/**
	 * Parses a single class field for addresses.  All of the addresses are
	 * represented as internet addresses.  Individual <code>AddressException</code>
	 * are not thrown if the parse fails on an address.  Instead the parse
	 * continues on the next address.
	 * @param list The vector to capture all of the addresses.
	 * @param addresses The addresses that are to be parsed.
	 * @return The vector capturing all of the addresses.
	 */
	private Vector<InternetAddress> parseAddresses(Vector<InternetAddress> list, String[] addresses) {
		InternetAddress[] address = null;

		if (!(EmptyUtil.isEmpty(addresses))) {
			for (int i = 0; i < addresses.length; i++) {
				try {
					address = MailUtility.toInternetAddress(addresses[i]);
					if (!(EmptyUtil.isEmpty(address))) {
						// Only the first address parsed from each header occurrence is kept.
						// Failed or empty parses are logged and skipped.
						list.add(address[0]);
					} else {
						logger.warn("Address ["+addresses[i]+"] was parsed but did not return any results.");
					}
				} catch (AddressException aEx) {
					logger.warn("Failed to parse address ["+i+"] ["+addresses[i]+"] of ["+addresses.length+"]");
				}
			}
		}

		return list;
	}

	/**
	 * Retrieves the size of the message in bytes.
	 * @return The size of the message in bytes.
	 * @throws MessagingException On an error.
	 */
	public int getSize() throws MessagingException {
		assertMessageAvailable();
		return message.getSize();
	}

	/**
	 * Retrieves the TO recipients of the mail message.
	 * @return The TO recipients of the mail message.
	 * @throws MessagingException On an error.
	 */
	public Address[] getTORecipients() throws MessagingException {
		assertMessageAvailable();
		Address[] recipients = null;

		// Only an AddressException triggers the manual parse; other MessagingExceptions reach the
		// caller. The CC and BCC getters below follow the same rule.
		try {
			recipients = message.getRecipients(Message.RecipientType.TO);
		} catch (AddressException aEx) {
			logger.warn("Address list parse failed on one or more TO addresses.  " +
					"Attempting manual parse...");
			recipients = this.getTOInternetRecipientsManual();
		}

		return recipients;
	}

	/**
	 * Retrieves the CC recipients of the mail message.
	 * @return The CC recipients of the mail message.
	 * @throws MessagingException On an error.
	 */
	public Address[] getCCRecipients() throws MessagingException {
		assertMessageAvailable();
		Address[] recipients = null;

		try {
			recipients = message.getRecipients(Message.RecipientType.CC);
		} catch (AddressException aEx) {
			logger.warn("Address list parse failed on one or more CC addresses.  " +
					"Attempting manual parse...");
			recipients = this.getCCInternetRecipientsManual();
		}

		return recipients;
	}

	/**
	 * Retrieves the BCC recipients of the mail message.
	 * @return The BCC recipients of the mail message.
	 * @throws MessagingException On an error.
	 */
	public Address[] getBCCRecipients() throws MessagingException {
		assertMessageAvailable();
		Address[] recipients = null;

		try {
			recipients = message.getRecipients(Message.RecipientType.BCC);
		} catch (AddressException aEx) {
			logger.warn("Address list parse failed on one or more BCC addresses.  " +
					"Attempting manual parse...");
			recipients = this.getBCCInternetRecipientsManual();
		}

		return recipients;
	}

	/**
	 * Gets the recipients of a message for a particular type.
	 * @param type The type of recipients to get.
	 * @return The recipients.
	 * @throws MessagingException On an error.
	 */
	public Address[] getRecipients(Message.RecipientType type) throws MessagingException {
		assertMessageAvailable();
		return message.getRecipients(type);
	}

	/**
	 * Retrieves the encoding of the message.
	 * @return The encoding of the message.
	 * @throws MessagingException On an error.
	 */
	public String getEncoding() throws MessagingException {
		assertMessageAvailable();
		return message.getEncoding();
	}

	/**
	 * Gets an input stream to the message.
	 * @return The message.
	 * @throws MessagingException On an error.
	 * @throws IOException On an error.
	 */
	public InputStream getMessageStream() throws MessagingException, IOException {
		assertMessageAvailable();
		return message.getInputStream();
	}

	/**
	 * Gets the raw source input stream to the message.
	 * @return The raw source message.
	 * @throws MessagingException On an error.
	 */
	public InputStream getRawMessageStream() throws MessagingException {
		assertMessageAvailable();
		return message.getRawInputStream();
	}

	/**
	 * Gets the message ID of the message.
	 * @return The message ID of the message.
	 * @throws MessagingException On an error.
	 */
	public String getMessageID() throws MessagingException {
		assertMessageAvailable();
		return message.getMessageID();
	}

	/**
	 * Sets the message ID of the message.
	 * @param messageId The message ID of the message.
	 * @throws MessagingException On an error.
	 */
	public void setMessageId(String messageId) throws MessagingException {
		assertMessageAvailable();
		message.setHeader("Message-ID", messageId);
	}

	/**
	 * Saves the mail message to an output stream.  The method defaults to
	 * a saving timeout of <code>SMTPMail.DEFAULT_SAVE_TIMEOUT</code>
	 * milliseconds.
	 * @param out The output stream for the message to be saved to.
	 * @throws MessagingException On an error.
	 * @throws IOException On an error.
	 */
	public void saveMessage(OutputStream out) throws MessagingException, IOException {
		saveMessage(out, DEFAULT_SAVE_TIMEOUT);
	}

	/**
	 * Saves the mail message to an output stream.  This method allows specifying
	 * a time out for the saving operation.
	 * @param out The output stream for the message to be saved to.
	 * @param timeout The timeout in milliseconds for the save operation.
	 * @throws MessagingException On an error.
	 * @throws IOException On an error.
	 */
	public synchronized void saveMessage(OutputStream out, long timeout) throws MessagingException, IOException {
		assertMessageAvailable();

		// The write runs on a separate thread so a stalled output stream cannot block the caller
		// past the timeout; 0 waits without limit. An interrupt during join is ignored, and if the
		// thread is still alive it is reported as a timeout.
		Saver saver = new Saver("SMTPMail Saver", out);
		saver.start();

		try {
			saver.join(timeout);
		} catch (InterruptedException iex) {}

		if (saver.isAlive()) {
			saver.interrupt();
			throw new SMTPMessageException("Timeout \"" + timeout + "\" exceeded while waiting to save mail.");
		}

		// A MessagingException or IOException from writeTo is rethrown unchanged; any other
		// exception is wrapped in a MessagingException. The error field is only read after the
		// thread has finished, so join makes the worker's write visible here.
		if (saver.error != null) {
			if (saver.error instanceof MessagingException) {
				throw (MessagingException)saver.error;
			} else {
				if (saver.error instanceof IOException) {
					throw (IOException)saver.error;
				} else {
					throw new MessagingException(saver.error.getMessage(), saver.error);
				}
			}
		}
	}

	/**
	 * Saves the mail message to a file.  The method defaults to
	 * a saving timeout of <code>SMTPMail.DEFAULT_SAVE_TIMEOUT</code>
	 * milliseconds.
	 * @param file The file for the message to be saved to.
	 * @throws MessagingException On an error.
	 * @throws IOException On an error.
	 */
	public void saveToFile(File file) throws MessagingException, IOException {
		saveToFile(file, DEFAULT_SAVE_TIMEOUT);
	}

	/**
	 * Saves the mail message to a file.
	 * @param file The output file for saving the message into.
	 * @param timeout The timeout in milliseconds for the save operation.
	 * @throws MessagingException On an error.
	 * @throws IOException On an error.
	 */
	public void saveToFile(File file, long timeout) throws MessagingException, IOException {
		FileOutputStream fout = null;

		try {
			// FileOutputStream creates or truncates the file before anything is written. If the
			// save fails, the file may hold a partial message and sourceFile keeps its earlier
			// value.
			fout = new FileOutputStream(file);

			this.saveMessage(fout, timeout);

			fout.flush();

			// sourceFile is set only after a complete save, and the stream is closed on every
			// path.
			this.sourceFile = file;
		} finally {
			if ( fout != null) {
				fout.close();
			}
		}
	}

	/**
	 * Gets the text or message body of the mail message.
	 * @return The text or message body of the mail message.
	 */
	public String getText() {
		return this.text;
	}

	/**
	 * Sets the text or message body of the mail message.
	 * @param text The text or message body of the mail message.
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Gets the text of HTML of the mail message.
	 * @return The text of HTML of the mail message.
	 */
	public String getHtml() {
		return this.html;
	}

	/**
	 * Sets the text of HTML of the mail message.
	 * @param html The text of HTML of the mail message.
	 */
	public void setHtml(String html) {
		this.html = html;
	}

	/**
	 * Gets the X-MSMail-Priority or Priority of a message.
	 * @return The X-MSMail-Priority or Priority of a message.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * Sets the X-MSMail-Priority or Priority of a message.
	 * @param priority The X-MSMail-Priority of a message.  The value should be
	 * 		a numer in the range of 1-5.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Gets the attachments of the mail message.
	 * @return The attachments of the mail message.
	 */
	public List<Attachment> getAttachments() {
		return attachments;
	}

	/**
	 * Get the embedded images and other inline attachments
	 * @return The embedded attachments of the mail message.
	 */
	public List<Attachment> getEmbeddedAttachments() {
		return embeddedAttachments;
	}

	/**
	 * Gets a particular attachment based on a zero based index from the mail
	 * message.
	 * @param index The index of the attachment to be located.  The index is
	 * 		zero based.
	 * @return The attachment if found; otherwise null.
	 */
	public Attachment getAttachmentAt(int index) {
		if (attachments != null) {
			// An index outside the list throws rather than returning null.
			return attachments.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Removes all recipients from the message of all types.
	 * @throws MessagingException On an error.
	 */
	public void removeAllRecipients() throws MessagingException {
		assertMessageAvailable();
		envelopeRecipients = null;
		// The envelope list is cleared as well as the TO, CC and BCC headers.
		message.setRecipients(Message.RecipientType.TO, (Address[])null);
		message.setRecipients(Message.RecipientType.CC, (Address[])null);
		message.setRecipients(Message.RecipientType.BCC, (Address[])null);
	}

	/**
	 * GetS an attachment based on the data found within a part. The method
	 * search through each attachment instance trying to find the attachment
	 * with data that matches the specified part.  If not attachment is found
	 * the method returns null.
	 *
	 * @param p The mail part that contains the attachment data that is to be
	 * 		located.
	 * @return The attachment that has the data representing the specified part.
	 * @throws MessagingException On an error.
	 */
	public Attachment findAttachmentByPart(Part p) throws MessagingException {
		Iterator<?> i = null;
		Attachment a = null;

		if (attachments != null) {
			i = attachments.iterator();

			while (i.hasNext() == true) {
				a = (Attachment)i.next();

				if (a.comparePart(p) == true) {
					return a;
				}
			}

			a = null;
		}

		return a;
	}

	/**
	 * Adds an attachment to the mail.
	 * @param attachment The attachment to be added.
	 * @throws MessagingException On an error.
	 * @throws IOException On an error.
	 */
	public void addAttachment(Attachment attachment) throws MessagingException, IOException {
		addAttachment(attachment, true);
	}

	/**
	 * Adds an attachment to the mail.
	 * @param attachment The attachment to be added.
	 * @param addToInternalMessage If <code>true</code> the attachment is
	 * 		added to the internal Java Mail message; otherwise the attachment
	 * 		is simply added to the list of attachments.  An unclear valid use
	 * 		is to use <code>false</code> to keep the attachment list in sync
	 * 		with the internal mail message when the mail message has been
	 * 		created or setup by another method.
	 * @throws MessagingException On an error.
	 * @throws IOException On an error.
	 */
	public void addAttachment(Attachment attachment, boolean addToInternalMessage) throws MessagingException, IOException {
		// The two paths are exclusive. true adds a body part to a message that already has
		// multipart content, and otherwise records the attachment in the list that createMessage
		// builds from; false records the attachment in the list without touching the message.
		if (addToInternalMessage == true) {
			addAttachmentToMessage(attachment);
		} else {
			addAttachmentToList(attachment);
		}
	}

	/**
	 * Adds an attachment to the attachment list.
	 * @param attachment The attachment to be added to the list.
	 */
	private synchronized void addAttachmentToList(Attachment attachment) {
		if (attachments == null) {
			attachments = new LinkedList<Attachment>();
		}

		attachments.add(attachment);
	}

	/**
	 * Adds an attachment to the internal Java Mail message.
	 * @param attachment The attachment to be added to the message.
	 * @throws MessagingException On an error.
	 * @throws IOException On an error.
	 */
	private void addAttachmentToMessage(Attachment attachment) throws MessagingException, IOException {
		assertMessageAvailable();

		if (message != null) {
			// A part is added only when the message content is already a Multipart. Any other
			// message is not built yet, and the attachment goes to the list createMessage uses.
			Object content = MimeParser.getPartContent(message);

			if (content instanceof Multipart) {
				DataSource source = null;
				BodyPart mbp3 = null;
				Multipart p = (Multipart)message.getContent();

				source = new FileDataSource(attachment.getAbsolutePath());
				mbp3 = new MimeBodyPart();

				if (attachment.getContentId() != null) {
					mbp3.setHeader("Content-ID", attachment.getContentId());
				}

				if (attachment.isInline() == true) {
					mbp3.setDisposition(BodyPart.INLINE);
				} else {
					mbp3.setDisposition(BodyPart.ATTACHMENT);
				}

				mbp3.setDataHandler(new DataHandler(source));
				mbp3.setFileName(attachment.getName());

				p.addBodyPart(mbp3);
				message.setContent(p);
				// Saves header changes so the new part is reflected when the message is written.
				MailUtility.saveChanges(message, true);
			} else {
				addAttachmentToList(attachment);
			}
		}
	}

	/**
	 * Loads a mail message from a java.io.InputStream.  The method defaults to
	 * reading each text part using the maximum number of bytes specified via
	 * <code>SMTPMail.setMaxReadBytes()</code>.
	 * @param in The stream containing the mail servage to be loaded.
	 * @throws MessagingException On an error.
	 * @throws IOException On an error.
	 */
	public void loadFromStream(InputStream in) throws MessagingException, IOException {
		loadFromStream(in, this.getMaxReadBytes());
	}

	/**
	 * Loads the mail message from a java.io.InputStream.  This method allows
	 * specifing a maximum number of bytes to read from each text part.
	 * @param in The stream containing the mail servage to be loaded.
	 * @param maxReadBytes The maximum number of bytes to read from the plain
	 * 		text and HTML parts.
	 * @throws MessagingException On an error.
	 * @throws IOException On an error.
	 */
	public void loadFromStream(InputStream in, long maxReadBytes) throws MessagingException, IOException {
		final String TEXT_PLAIN = "text/plain";
		final String TEXT_HTML = "text/html";
		Session session = null;
		Part decrypted;
		Part p = null;
		List<?> subParts = null;

		// From here the stream counts as open and owned by this mail, and close() will close it.
		// streamRead makes a later send(server, false) reload from sourceFile before sending.
		streamClosed = false;
		this.sourceStream = in;

		streamRead = true;

		if (logger.isDebugEnabled()) {
			logger.debug("Creating SMTPMessage object from stream");
		}

		// The parse session is built now from the current strict flag, so setStrict only affects
		// messages created after the call.
		session = createParseSession();
		message = new SMTPMessage(session, in);

		signed = MailUtility.isSigned(message);
		encrypted = MailUtility.isEncrypted(message);

		if (logger.isDebugEnabled()) {
			logger.debug("Message is signed: "+signed);
			logger.debug("Message is encrypted: "+encrypted);
		}

		// Nothing parsed from a message loaded earlier is kept.
		text = null;
		html = null;
		attachments = null;
		embeddedAttachments = null;
		subMessages = null;
		unknownParts = null;
		certificates = null;

		// An encrypted message with no decryptor is not split into parts at all, and parts is
		// left empty.
		if ((encrypted == true) && (decryptor == null)) {
			if (parts != null) {
				parts.clear();
			}
		} else {
			// The list is reused and cleared rather than appended to, so loading twice does not
			// mix parts of two messages.
			if (parts == null) {
				parts = new LinkedList<Part>();
			} else {
				parts.clear();
			}

			if (encrypted == true) {
				decrypted = decryptor.decrypt(message);

				MimeParser.getParts(parts, decrypted);
			} else {
				MimeParser.getParts(parts, message);

				// Certificates are read only for messages that are signed and not encrypted, and
				// only when a certificate reader has been set.
				if ((signed == true) && (certificateReader != null)) {
					certificates = certificateReader.getCertificates(message);
				}
			}
		}

		// Don't even attempt to parse the message for attachments,
		// multiparts or anything else because the message can't reliably
		// be parsed.  Any attempt to parse the message will cause an
		// exception because the message was encrypted.
		if ((parts != null) && (parts.size() > 0)) {
			// Only the first text/plain part is used, and its charset is recorded alongside it.
			// The content is cut at maxReadBytes, so text may be truncated for large parts. The
			// same rules apply to text/html below.
			subParts = MimeParser.getPartsFromList(parts, TEXT_PLAIN, null);

			if (subParts != null) {
				if (subParts.size() > 0) {
					p = (Part)subParts.get(0);

					if (p != null) {
						textCharset = MimeParser.getCharset(p);

						text = MimeParser.getPartContentAsString(p, maxReadBytes);
					}
				}
			}

			subParts = MimeParser.getPartsFromList(parts, TEXT_HTML, null);
			if (subParts != null) {
				if (subParts.size() > 0) {
					p = (Part)subParts.get(0);

					if (p != null) {
						htmlCharset = MimeParser.getCharset(p);

						html = MimeParser.getPartContentAsString(p, maxReadBytes);
					}
				}
			}

			subMessages = MimeParser.getSubMessagePartsFromList(parts);
			unknownParts = MimeParser.getUnknownPartsFromList(parts);

			subParts = null;

			// The attachment lists are replaced, not merged, so attachments added before loading
			// are no longer in the list.
			attachments = MimeParser.parseAttachments(parts, attachmentFactory);
			embeddedAttachments = MimeParser.parseStreams(parts, attachmentFactory);
		}

		// Priority is parsed from the headers even when the body could not be parsed.
		priority = MailUtility.parseImportance(message);
	}

	/**
	 * Loads the message from a <code>java.io.File</code>.
	 * @param file The file containing the message that is to be loaded.
	 * @throws MessagingException On an error.
	 * @throws IOException On an error.
	 */
	public void loadFromFile(File file) throws MessagingException, IOException {
		// Any stream left open by an earlier load is closed before the file is opened.
		if (file.exists() == false) {
			throw new FileNotFoundException("Cannot load message from file ["+ file.getAbsolutePath()+"].  The file does not exist.");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Creating SMTPMessage object from file [" + file.getName() + "]");
		}

		close();

		this.sourceFile = file;

		// A SharedFileInputStream lets the message read part content from the file on demand. The
		// file stays open until close() is called.
		sourceStream = new SharedFileInputStream(file.getAbsolutePath());
		streamClosed = false;

		loadFromStream(sourceStream);
	}

	/**
	 * Sets the maximum number of bytes that can be read by the mail message
	 * from it's stream.  This value only takes effect when the source stream is
	 * a com.fenmeto.io.MaxBytesInputStream.
	 * @param maxBytes The maximum number of bytes that are allowed to be read by
	 * 		the mail message.
	 */
	public void setMaxBytes(long maxBytes) {
		// Silently ignored unless the source stream is a MaxBytesInputStream.
		if (sourceStream != null) {
			if (sourceStream instanceof MaxBytesInputStream) {
				((MaxBytesInputStream)sourceStream).setMaxBytes(maxBytes);
			}
		}
	}

	/**
	 * Gets the maximum number of bytes allowed to read by the mail message.
	 * @return The maximum number of bytes allowed to read by the mail message.
	 * 		If the value is -1, no max is set.
	 */
	public long getMaxBytes() {
		if (sourceStream != null) {
			if (sourceStream instanceof MaxBytesInputStream) {
				return ((MaxBytesInputStream)sourceStream).getMaxBytes();
			}
		}

		return -1;
	}

	/**
	 * Closes the internal file or stream that is associated with the mail
	 * message.
	 * @throws IOException On an error.
	 */
	@Override
	public void close() throws IOException {
		// streamClosed keeps repeated calls from closing the stream twice.
		if (sourceStream != null) {
			if (streamClosed == false) {
				sourceStream.close();
				streamClosed = true;
			}
		}
	}

	/**
	 * Creates the session to parse mail messages.  This method can be override
	 * to specifically create a session to parse a message.
	 * @return The javax.mail.Session to use to parse a mail message.
	 */
	protected Session createParseSession() {
		// The session takes the strict flag's value at the time of the call.
		return MailUtility.createEmptySession(strict);
	}

	/**
	 * Creates the session to send mail messages.  This method can be override
	 * to specifically create a session to send a message.
	 * @param server The server to use to send a mail message.
	 * @param debug Whether the session runs in debug mode.
	 * @return The javax.mail.Session to use to send a mail message.
	 */
	protected Session createSendSession(SMTPServer server, boolean debug) {
		return MailUtility.createSendSession(server, DEFAULT_SEND_TIMEOUT, this.strict, debug);
	}

	/**
	 * Lazily creates an empty message, so methods that call this never see a null message. It is
	 * synchronized so two threads cannot each create one and overwrite the other's.
	 */
	private synchronized void assertMessageAvailable() {
		if (message == null) {
			createEmptyMessage();
		}
	}

	/**
	 * Creates a new com.sun.mail.smtp.SMTPMessage object.  Override this method
	 * to create the message object in other ways or with specific properties.
	 */
	protected void createEmptyMessage() {
		message = new SMTPMessage(createParseSession());
	}

	/**
	 * Builds the MIME content without a server, as send does when create is true.
	 */
	public void makeMessage() throws MessagingException {
		createMessage(null);
	}

	/**
	 * Re-loads the mail message using the original source file.
	 *
	 * The method completely re-assignes the mail message.  This action is
	 * similar to re-creating the mail object in memory.
	 *
	 * Calling reload causes the mail object to replace the internal mail
	 * message with a fresh copy read from the original file.
	 *
	 * @param session The session to set the mail message to.
	 * @param preserveHeaders If the method should preserve any headers that
	 * 		exist in the current mail message.  If this parameter is set to
	 * 		<code>false</code> then the new mail message will exactly match
	 * 		the original message.
	 * @throws IOException On an error.
	 * @throws MessagingException On an error.
	 */
	@Deprecated
	private void reload(Session session, boolean preserveHeaders) throws IOException, MessagingException {
		// Only runs when the mail was loaded from a stream and a source file is known and still
		// exists. A mail loaded with loadFromStream alone has a null sourceFile, so it returns
		// here without reloading.
		SMTPMessage newMessage;

		if (sourceFile==null || streamRead==false) {
			logger.warn("Reload called on "+this.getClass().getName()+" but internal message file is null.");
			return;
		}

		if (sourceFile.exists() == false) {
			logger.warn("Reload called on "+this.getClass().getName()+" but internal message file is does not exist.");
			return;
		}

		close();
		sourceStream = new SharedFileInputStream(sourceFile);
		streamClosed = false;
		newMessage = new SMTPMessage(session, sourceStream);

		// With preserveHeaders, the body comes fresh from the file but every header is taken from
		// the current message. Header edits made after loading therefore survive the reload;
		// without it the file's own headers are used unchanged.
		if (preserveHeaders) {
			// Remove any headers that happen to ahve been setup.
			Enumeration<Header> headers = newMessage.getAllHeaders();
			Header header = null;
			while(headers.hasMoreElements() == true) {
				header = headers.nextElement();
				newMessage.removeHeader(header.getName());
			}

			headers = null;
			header = null;

			// Copy all headers of the current message into the new message, repeated ones and
			// their order included
			headers = message.getAllHeaders();
			while(headers.hasMoreElements() == true) {
				header = headers.nextElement();
				newMessage.addHeaderLine(header.getName() + ": " + header.getValue());
			}

			MailUtility.saveChanges(message, true);
		}

		message = newMessage;
		newMessage = null;
		// Clearing streamRead means a second send(server, false) sends this reloaded message as is
		// and does not read the file again.
		streamRead = false;
	}

	/**
	 * Creates the message based on the values set into the mail object.  The
	 * text, HTML and attachments of the <code>SMTPMail</code> are used to
	 * build the mime content of the message.
	 * @param server The server that is sending the mail message.
	 * @throws MessagingException On an error.
	 */
	protected void createMessage(SMTPServer server) throws MessagingException {
		// Layout: a multipart/mixed root whose first part holds a multipart/alternative, followed
		// by one part per attachment. The plain-text part is always present, empty if text is
		// null; the HTML part is added after it, and MIME treats the last alternative as
		// preferred.
		MimeMultipart mpRoot = new MimeMultipart("mixed");
		MimeMultipart mpContent = new MimeMultipart("alternative");
		MimeBodyPart root = new MimeBodyPart();

		root.setContent(mpContent);
		mpRoot.addBodyPart(root);

		MimeBodyPart mbp1 = new MimeBodyPart();
		mbp1.setText((this.text == null) ?"" :this.text, textCharset);
		mpContent.addBodyPart(mbp1);

		if (this.html != null) {
			MimeBodyPart mbp2 = new MimeBodyPart();
			mbp2.setText(this.html, htmlCharset, "html");
			mpContent.addBodyPart(mbp2);
		}

		if (attachments != null) {
			BodyPart mbp3 = null;
			DataSource source = null;
			Iterator<Attachment> i = attachments.iterator();
			Attachment attachment = null;

			while(i.hasNext() == true) {
				attachment = i.next();
				// FileDataSource reads the file when the message is written or sent, not now. The
				// attachment's file must still exist at that point.
				source = new FileDataSource(attachment.getAbsolutePath());
				mbp3 = new MimeBodyPart();

				if (attachment.getContentId() != null) {
					mbp3.setHeader("Content-ID", attachment.getContentId());
				}

				if (attachment.getContentType() != null) {
					mbp3.setHeader("Content-Type", attachment.getContentType());
				}

				if (attachment.isInline() == true) {
					mbp3.setDisposition(BodyPart.INLINE);
				} else {
					mbp3.setDisposition(BodyPart.ATTACHMENT);
				}

				mbp3.setDataHandler(new DataHandler(source));
				mbp3.setFileName(attachment.getName());

				mpRoot.addBodyPart(mbp3);
			}
		}

		assertMessageAvailable();
		message.setContent(mpRoot);
		// saveChanges writes the new structure into the message headers before it is sent or
		// saved.
		MailUtility.saveChanges(message, true);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone is shallow. The copy shares the message, part and attachment lists, caches
		// and source stream, so closing one closes the other's stream.
		return super.clone();
	}

	/**
	 * Sends the mail message to the specified server.  The method will default
	 * to creating the mail message before attempting to send it.  The method
	 * will wait the default amount of time before timing out for the send
	 * operation to complete (<code>DEFAULT_SEND_TIMEOUT</code>).
	 * @param server The server to use to send the mail message.
	 * @throws SMTPInvalidAddressException On an error.
	 * @throws SMTPMessageException On an error.
	 * @throws IOException On an error.
	 */
	public void send(SMTPServer server) throws SMTPInvalidAddressException, SMTPMessageException, IOException {
		send(server, true, DEFAULT_SEND_TIMEOUT);
	}

	/**
	 * Sends the mail message to the specified server.  The method will wait the
	 * default amount of time before timing out for the send operation to
	 * complete (<code>DEFAULT_SEND_TIMEOUT</code>).
	 * @param server The server to use to send the mail message.
	 * @param create Whether to create the inner mail message before attempting
	 * 		to send the message.
	 * @throws SMTPInvalidAddressException On an error.
	 * @throws SMTPMessageException On an error.
	 * @throws IOException On an error.
	 */
	public void send(SMTPServer server, boolean create) throws SMTPInvalidAddressException, SMTPMessageException, IOException {
		send(server, create, DEFAULT_SEND_TIMEOUT);
	}

	/**
	 * Sends the mail message to the specified server.  The method will default
	 * to creating the mail message before attempting to send it.
	 * @param server The server to use to send the mail message.
	 * @param timeout The number of milliseconds to wait before timing out for
	 * 		the send operation to complete.
	 * @throws SMTPInvalidAddressException On an error.
	 * @throws SMTPMessageException On an error.
	 * @throws IOException On an error.
	 */
	public void send(SMTPServer server, long timeout) throws SMTPInvalidAddressException, SMTPMessageException, IOException {
		send(server, true, timeout);
	}

	/* (non-Javadoc)
	 * @see com.fenmeto.mail.ISendable#send(com.fenmeto.mail.SMTPServer, boolean, long)
	 */
	@Override
	public synchronized void send(SMTPServer server, boolean create, long timeout) throws SMTPInvalidAddressException, SMTPMessageException, IOException {
		// Synchronized on this object, so sends and synchronized saves of the same mail run one at
		// a time. notifyAll in the finally block wakes any thread waiting on this object after
		// every attempt, successful or not.
		try {
			Session session = createSendSession(server, debug);

			// create=true rebuilds the MIME content from text, html and the attachment list,
			// replacing whatever content the message had, including content loaded from a stream
			// or file. create=false sends the existing message, reloading it from its source file
			// first when it was read from one.
			if (create == true) {
				createMessage(server);
			} else {
				if (streamRead == true) {
					// See com.fenmeto.mail.SMTPMail#reload for method definition
					this.reload(session, true);
				}
			}

			MailSender sender = new MailSender("SMTPMail Sender", this.message, session, server);
			sender.setEnvelopeRecipients(envelopeRecipients);
			sender.setHeloHost(heloHost);
			// The envelope sender is passed on only when one was set; otherwise it is left to
			// MailSender.
			if (!EmptyUtil.isEmpty(message.getEnvelopeFrom())) {
				sender.setEnvelopeSender(message.getEnvelopeFrom());
			}
			// The send runs on its own thread so the wait can be bounded. A timeout of 0 makes
			// join wait without limit. After a timeout the sender thread is interrupted, but it
			// may still be running when the exception is thrown.
			sender.start();
			sender.join(timeout);

			if (sender.isAlive()) {
				sender.interrupt();
				throw new SMTPMessageException("Timeout \"" + timeout + "\" exceeded while sending mail.");
			}

			if (sender.getSendError() != null) {
				if ((sender.getSendError() instanceof SMTPInvalidAddressException) == true) {
					throw (SMTPInvalidAddressException)sender.getSendError();
				} else {
					throw sender.getSendError();
				}
			}
		} catch (InterruptedException iex) {
			// If the calling thread is interrupted while waiting, the stack trace is printed and
			// the method returns without throwing, whether or not the mail went out.
			iex.printStackTrace();
		} catch (SMTPMessageException ex) {
			// The sender's own error, an SMTPInvalidAddressException included, reaches the caller
			// as it is.
			throw ex;
		} catch (MessagingException ex) {
			// Every other MessagingException from building or reloading the message reaches the
			// caller wrapped in an SMTPMessageException.
			throw new SMTPMessageException(ex);
		} finally {
			notifyAll();
		}
	}

	/**
	 * Validates an internet address.  This is not a complete validati0n
	 * routine; rather is just a basic of validation.
	 * @param address The address to check.
	 * @return True if address is valid; otherwise false.
	 */
	public static boolean isValidAddress(String address) {
		String regex = "^[a-zA-Z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
		return address.matches(regex);
	}

	/**
	 * Validates a date.  This method does not see if the date is infact correct,
	 * rather it see if the date is within reason.
	 * @param date The date to check.
	 * @return True if the date is valid; otherwise false.
	 */
	public static boolean isValidDate(Date date) {
		// null and dates outside MIN_DATE..MAX_DATE are invalid; both bounds are inclusive.
		if (date != null) {
			if (date.before(MIN_DATE) == false) {
				if (date.after(MAX_DATE) == false) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Gets the text or message body of the mail message.  Any HTML information
	 * is converted to plain text and returned.
	 * @return The text or message body of the mail message.
	 * @throws TextExtractorException On any HTML parse error.
	 */
	public String getHtmlAsText() throws TextExtractorException {
		return this.getHtmlAsText(new ExtendedHTMLExtractor());
	}

	/**
	 * Converts the HTML of the mail message to text, caching the result per
	 * extractor class.
	 * @param ext The extractor used to convert the HTML.
	 * @return The extracted text, or null if the message has no HTML.
	 * @throws TextExtractorException On any HTML parse error.
	 */
	public synchronized String getHtmlAsText(TextExtractor ext) throws TextExtractorException {
		// Results are cached by extractor class name. Two instances of the same extractor class
		// share one entry, even if they are configured differently. setHtml does not clear the
		// cache, and a null result is not kept, so it is extracted again on the next call.
		String htmlAsText = null;

		if (this.html != null) {
			if (this.mappedHtml == null) {
				this.mappedHtml = new HashMap<String, String>();
				htmlAsText = ext.extractText(this.html);

				this.mappedHtml.put(ext.getClass().getName(), htmlAsText);
			} else {
				htmlAsText = this.mappedHtml.get(ext.getClass().getName());

				if (htmlAsText == null) {
					htmlAsText = ext.extractText(this.html);

					this.mappedHtml.put(ext.getClass().getName(), htmlAsText);
				}
			}
		}

		return htmlAsText;
	}

	/**
	 * NOT Thread safe.  Runs the text of the mail message through an
	 * extractor, caching the result per extractor class.
	 * @param ext The extractor used to parse the text.
	 * @return The parsed text, or null if the message has no text.
	 * @throws TextExtractorException On a parse error.
	 */
	public String getTextParsed(TextExtractor ext) throws TextExtractorException {
		// Same caching rules as getHtmlAsText. Without synchronization, concurrent callers may
		// both extract and race on the shared map.
		String parsedText = null;

		if (this.text != null) {
			if (this.mappedText == null) {
				this.mappedText = new HashMap<String, String>();
				parsedText = ext.extractText(this.text);

				this.mappedText.put(ext.getClass().getName(), parsedText);
			} else {
				parsedText = this.mappedText.get(ext.getClass().getName());

				if (parsedText == null) {
					parsedText = ext.extractText(this.text);

					this.mappedText.put(ext.getClass().getName(), parsedText);
				}
			}
		}

		return parsedText;
	}

	/**
	 * Get all of the headers associated with the mail message.
	 * @return An array of all of the headers.
	 * @throws MessagingException On an error.
	 */
	public Header[] getAllHeaders() throws MessagingException {
		// The first call takes a snapshot of the headers. Headers set or removed afterwards are
		// not reflected in later calls.
		if (headers == null) {
			Enumeration<?> enm = message.getAllHeaders();
			Vector<Object> vHeaders = new Vector<Object>();

			while (enm.hasMoreElements() == true) {
				vHeaders.add(enm.nextElement());
			}

			headers = vHeaders.toArray(new Header[vHeaders.size()]);
		}

		return headers;
	}

	/**
	 * Gets the internal Java Mail message that is the basis of this
	 * object.
	 * @return The internal Java Mail message that is the basis of this
	 * 		object.
	 */
	public SMTPMessage getMessage() {
		return message;
	}

	/**
	 * Worker thread for saveMessage. It captures any Exception from writeTo in error instead of
	 * letting it end the thread unseen, and writes to whatever message is current when it runs.
	 */
	private class Saver extends Thread
	{
		OutputStream out;
		Exception error;

		protected Saver(String name, OutputStream out)
		{
			super(name);
			this.out = out;
		}

		@Override
		public void run()
		{
			try
			{
				message.writeTo( out );
			}

			catch (Exception e)
			{
				this.error = e;
			}
		}
	}

	/**
	 * Creates a default extractor on first use.
	 */
	public HTMLExtractor getHtmlExtractor() {
		if (this.htmlExtractor == null) {
			this.htmlExtractor = new HTMLExtractor();
		}

		return htmlExtractor;
	}

	public void setHtmlExtractor(HTMLExtractor htmlExtractor) {
		this.htmlExtractor = htmlExtractor;
	}

	/**
	 * Gets the parent message id of a reply message.  The method will return the
	 * the last reference's message id.  These parent/child message references
	 * provide an indication that a user is responding to a predecessor.
	 * @return Returns the message ID of the parent message the current message
	 * 		is replying to.  The method will return null if the current message
	 * 		is not a reply message.
	 * @throws MessagingException On an error.
	 */
	public String getParentMessageID() throws MessagingException {
		// In-Reply-To is preferred and References is used only when it is absent. Only the first
		// occurrence is read, split on single spaces, and the last token returned. "<a@x> <b@x>"
		// gives "<b@x>"; a value of only spaces gives null.
		assertMessageAvailable();
		String lastMessageId = null;
		String[] refs = this.message.getHeader("In-Reply-To");
		String[] singleRefs = null;

		if ((refs == null) || (refs.length == 0)) {
			refs = this.message.getHeader("References");
		}

		if (refs == null) {
			return lastMessageId;
		}

		if (refs.length > 0) {
			if (refs[0] == null) {
				return lastMessageId;
			}

			singleRefs = refs[0].split(" ");

			if (singleRefs == null) {
				return lastMessageId;
			}

			if (singleRefs.length > 0) {
				lastMessageId = singleRefs[singleRefs.length - 1];
			}
		} else {
			return lastMessageId;
		}

		return lastMessageId;
	}

	public InternetAddress getFrom() throws MessagingException {
		assertMessageAvailable();
		InternetAddress from = null;
		Address[] addrFrom = message.getFrom();

		if (addrFrom != null) {
			if (addrFrom.length > 0) {
				from = MailUtility.toInternetAddress(addrFrom[0], true);
			}
		}

		return from;
	}

	public List<Part> getParts() {
		return parts;
	}

	public List<?> getSubMessages() {
		return subMessages;
	}

	public List<?> getUnknownParts() {
		return unknownParts;
	}

	/**
	 * Retrieves a mail part (attachment or text section) from the message based
	 * on the Content-ID header.  If the part does not exist,
	 * the method returns null.
	 * @param contentId The Content-ID of the part.
	 * @return Returns the marl part (attachment or text section) if it exists;
	 * 		otherwise null.
	 * @throws MessagingException On an error.
	 */
	public Part getPartByContentID(String contentId) throws MessagingException {
		Iterator<?> i = null;
		Part p = null;
		Part tmp = null;
		String[] partContentId = null;

		if (parts != null) {
			i = parts.iterator();

			while(i.hasNext() == true) {
				tmp = (Part)i.next();

				partContentId = tmp.getHeader("Content-ID");

				// Only the first Content-ID header is compared, case-sensitively and including any
				// angle brackets. A null contentId never matches.
				if ((partContentId != null) && (partContentId.length > 0)) {
					if (partContentId[0].equals(contentId) == true) {
						p = tmp;
						break;
					}
				}
			}
		}

		return p;
	}

	/**
	 * Retrieves a mail part (attachment or text section) from the message based
	 * on the filename.  If the filename does not exist or a part with the matching
	 * filename does not exist, the method returns null.
	 * @param filename The filename of the part.
	 * @return Returns the marl part (attachment or text section) if it exists;
	 * 		otherwise null.
	 * @throws MessagingException On an error.
	 */
	public Part getPartByFilename(String filename) throws MessagingException {
		Iterator<?> i = null;
		Part p = null;
		Part tmp = null;
		String partName = null;

		if (parts != null) {
			i = parts.iterator();

			while(i.hasNext() == true) {
				tmp = (Part)i.next();

				partName = MimeParser.getFileNameSafe(tmp);

				// Exact, case-sensitive match; the first part with that name wins.
				if (partName != null) {
					if (partName.equals(filename) == true) {
						p = tmp;
						break;
					}
				}
			}
		}

		return p;
	}

	/**
	 * Retrieves a part based on the zero-based index position of the part.
	 * If the message has no parts, the method returns null.
	 * @param index The index position of the mail part.
	 * @return Returns the marl part (attachment or text section) if it exists;
	 * 		otherwise null.
	 * @throws MessagingException On an error.
	 */
	public Part getPartByIndex(int index) throws MessagingException {
		Part p = null;

		if (parts != null) {
			// An index outside the list throws rather than returning null.
			p = parts.get(index);
		}

		return p;
	}

	/**
	 * Gets a brief summary of the mail message.  The length of the summary
	 * is at most 254 characters including line returns if the mail contains
	 * some text.
	 * @return A summary of the message if some plain text or HTML is included;
	 * 		otherwise null.
	 * @throws TextExtractorException On an HTML parse error.
	 */
	public String getSummary() throws TextExtractorException {
		// 255 passed on gives at most 254 characters for longer text (see getSummaryFromText).
		final int NUM_CHARS = 255;

		return getSummary(NUM_CHARS);
	}

	/**
	 * Gets a brief summary of the mail message.  The length of the summary
	 * includes line returns if the mail contains some text.  The length of
	 * the summary can never exceed the difference between numChars and 1.
	 * @param numChars The number of characters to include in the summary including
	 * 		line returns.
	 * @return A summary of the message if some plain text or HTML is included;
	 * 		otherwise null.
	 * @throws TextExtractorException On an HTML parse error.
	 */
	public String getSummary(int numChars) throws TextExtractorException {
		String summary = null;
		String htmlText = null;

		// Encrypted mail always gives null. Text converted from HTML is preferred over the plain
		// text.
		if (encrypted == false) {
			htmlText = getHtmlAsText();

			if (htmlText != null) {
				summary = getSummaryFromText(htmlText, numChars);
			} else {
				summary = getSummaryFromText(this.text, numChars);
			}
		}

		return summary;
	}

	/**
	 * Generats a summary of a block of text.
	 * @param text The text that the summary is to be built from.
	 * @param numChars The number of characters to include in the summary
	 * 		including line returns.
	 * @return A summary of the text if some plain text is included;
	 * 		otherwise null.
	 */
	private String getSummaryFromText(String text, int numChars) {
		// Longer text is cut to numChars - 1 characters, but text exactly numChars long is
		// returned whole. With numChars 255, a 300-character text gives 254 and a 255-character
		// text gives 255. Empty text gives null. numChars below 1 throws when the text is longer
		// than numChars.
		if (text != null) {
			if (text.length() > 0) {
				if (text.length() > numChars) {
					return text.substring(0, numChars - 1);
				} else {
					return text;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Computed once and cached in dsn; later changes to the message are not seen. CR, LF and tab
	 * are stripped before splitting on ';'. The media type must equal multipart/report, with no
	 * surrounding spaces, and a later parameter must end in delivery-status. "multipart/report;
	 * report-type=delivery-status" gives true.
	 */
	public synchronized boolean isDSN() throws MessagingException {
		assertMessageAvailable();

		if (dsnParsed == false) {
			if ((message != null) && (message.getContentType() != null)) {
				String contentType = message.getContentType().trim().replaceAll("\\n", "").replaceAll("\\r", "").replaceAll("\\t", "");
				String reportType = null;
				String[] parsed = null;
				int index = 0;

				parsed = contentType.split(";");

				if ((parsed != null) && (parsed.length > 0)) {
					contentType = parsed[index];

					while((index < parsed.length) && (contentType == null || contentType.equalsIgnoreCase("multipart/report") == false)) {
						index++;

						if (index < parsed.length) {
							contentType = parsed[index];
						}
					}

					if ((contentType != null) && (contentType.equalsIgnoreCase("multipart/report") == true)) {
						reportType = parsed[index];

						if (reportType == null) {
							reportType = "";
						}

						reportType = reportType.toLowerCase().trim();

						while((index < parsed.length) && (reportType == null || reportType.endsWith("delivery-status") == false)) {
							index++;

							if (index < parsed.length) {
								reportType = parsed[index];

								if (reportType == null) {
									reportType = "";
								}

								reportType = reportType.toLowerCase().trim();
							}
						}

						if ((reportType != null) && (reportType.endsWith("delivery-status") == true)) {
							dsn = true;
						}
					}

					parsed = null;
				}
			}

			dsnParsed = true;
		}

		return dsn;
	}

	public AttachmentFactory getAttachmentFactory() {
		return attachmentFactory;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean isSigned() {
		return signed;
	}

	public SMTPMailDecryptor getDecryptor() {
		return decryptor;
	}

	public void setDecryptor(SMTPMailDecryptor decryptor) {
		this.decryptor = decryptor;
	}

	/**
	 * @return the certificates
	 */
	public List<?> getCertificates() {
		return certificates;
	}

	public SMTPCertificateReader getCertificateReader() {
		return certificateReader;
	}

	/**
	 * @param certificateReader the certificateReader to set
	 */
	public void setCertificateReader(SMTPCertificateReader certificateReader) {
		this.certificateReader = certificateReader;
	}

	/**
	 * This method is only meant to be used in rare circumstances.  There is the
	 * potential to cause corruption issues between this object and the inner
	 * message if more than one source updates the values or members that the two
	 * objects share values with.  For example, changing the headers on the
	 * messages by either source will cause the headers to get out sync.
	 *
	 * THIS METHOD SHOULD ONLY BE USED BY TESTCASES.
	 * @param message The internal message to use.
	 */
	public void setMessage(SMTPMessage message) {
		// Parts, attachments, text, html, the header and summary caches and the DSN flag are not
		// reset. They still describe the previous message.
		this.message = message;
	}

	/**
	 * @return the htmlCharset
	 */
	public String getHtmlCharset() {
		return htmlCharset;
	}

	/**
	 * @return the textCharset
	 */
	public String getTextCharset() {
		return textCharset;
	}

	/**
	 * @return the sourceFile
	 */
	public File getSourceFile() {
		return sourceFile;
	}

	/**
	 * @return the strict
	 */
	public boolean isStrict() {
		return strict;
	}

	/**
	 * @param strict the strict to set
	 */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	/**
	 * @return the streamClosed
	 */
	public boolean isStreamClosed() {
		return streamClosed;
	}

	/**
	 * @return the heloHost
	 */
	public String getHeloHost() {
		return heloHost;
	}

	/**
	 * @param heloHost the heloHost to set
	 */
	public void setHeloHost(String heloHost) {
		this.heloHost = heloHost;
	}

	/**
	 * @return the streamRead
	 */
	public boolean isStreamRead() {
		return streamRead;
	}

	/**
	 * @param debug the debug to set
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * @return the maxReadBytes
	 */
	public long getMaxReadBytes() {
		return maxReadBytes;
	}

	/**
	 * @param maxReadBytes the maxReadBytes to set
	 */
	public void setMaxReadBytes(long maxReadBytes) {
		this.maxReadBytes = maxReadBytes;
	}
}
