package com.fenmeto.mail;

import com.sun.mail.dsn.DeliveryStatus;
import com.sun.mail.dsn.MultipartReport;
import com.sun.mail.smtp.SMTPMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
 * Class for sending Delivery Status Notifications (commonly referred to as
 * non-delivery reports -- NDRs) to the original sender of a message.
 * 
 * By default, NDRs are sent by this class from no originating address. Call
 * {@link #setFrom(InternetAddress)} to give the report a sender.
 */
public class NonDeliveryReport {

	DateFormat formatter;
	Message message;
	Session session;

	private String status;
	private String action;
	private String subject;
	private String reason;
	private String ndrRecipient;
	private String[] originalRecipients;
	private String reportingMTA;
	private String remoteMTA;
	private MimeMessage originalMessage;
	private InternetAddress from;

	/**
	 * Default constructor, sets the default status, action and subject.
	 */
	public NonDeliveryReport() {

		// set the default status and action, indicating a
		// generic failure.
		status = "5.7.1";
		action = "failed";
		subject = "Delivery Status Notification (Failure)";

		// create the date formatter
		formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
	}

	/**
	 * This constructor creates a new NonDeliveryReport object that will compose
	 * an NDR for the given recipients.
	 * 
	 * @param from
	 * 		{@link InternetAddress}
	 * @param originalRecipients
	 * @param ndrRecipient
	 * 		{@link String}
	 * @param reason
	 * 		{@link String}
	 * @param originalMessage
	 * @param reportingMTA
	 * 		{@link String}
	 */
	public NonDeliveryReport(
		InternetAddress from,
		String[] originalRecipients,
		String ndrRecipient,
		String reason,
		MimeMessage originalMessage,
		String reportingMTA) {
		this();
		this.originalMessage = originalMessage;
		this.originalRecipients = originalRecipients;
		this.ndrRecipient = ndrRecipient;
		this.reason = reason;
		this.reportingMTA = reportingMTA;
		this.from = from;
	}

	/**
	 * Sends the non-delivery report message to the NDR recipient,
	 * this simply creates a new {@link MailSender} using the provided 
	 * {@link SMTPServer} to connect to the server.
	 * 
	 * @param server the SMTP server
	 * @param create not used
	 * @param timeout the time to wait for the send to complete
	 * @throws SMTPInvalidAddressException thrown if an address is invalid
	 * @throws SMTPMessageException thrown if a problem occurs while sending
	 */
	public void send(SMTPServer server, boolean create, long timeout)
		throws SMTPInvalidAddressException, SMTPMessageException {
		try {

			createMessage(server, timeout);

			MailSender sender =
				new MailSender("NDR Sender", message, session, server);
			sender.setEnvelopeRecipients(
				InternetAddress.parse(ndrRecipient));
			// with no from, the report goes out with the null reverse path
			if (from == null) {
				sender.setEnvelopeSender("<>");
			}

			sender.start();
			sender.join(timeout);

			if (sender.isAlive()) {
				sender.interrupt();
				throw new SMTPMessageException(
					"Timeout \"" + timeout + "\" exceeded while sending mail.");
			}

			if (sender.getSendError() != null) {
				if (sender.getSendError() instanceof SMTPInvalidAddressException) {
					throw (SMTPInvalidAddressException) sender.getSendError();
				}

				throw sender.getSendError();
			}
		} catch (InterruptedException e) {
			throw new SMTPMessageException(e);
		} catch (SMTPMessageException e) {
			throw e;
		} catch (MessagingException e) {
			throw new SMTPMessageException(e);
		}
	}

	/**
	 * Creates a report message containing some diagnostics and, if set,
	 * the original message.
	 * 
	 * @throws MessagingException
	 */
	private void createMessage(SMTPServer server, long timeout)
		throws MessagingException {
		session = MailUtility.createSendSession(server, timeout, true, false);
		message = new SMTPMessage(session);

		// create the two parts of the message, consisting of the delivery
		// status headers and the delivery report headers.
		InternetHeaders messageHeaders = new InternetHeaders();
		InternetHeaders recipientHeaders = new InternetHeaders();

		// create the required delivery report fields
		messageHeaders.setHeader("Reporting-MTA", "dns;" + reportingMTA);
		if (remoteMTA != null) {
			messageHeaders.setHeader("Received-From-MTA", "dns;" + remoteMTA);
		}
		messageHeaders.setHeader("Arrival-Date", formatter.format(new Date()));

		// add a "final-recipient" for each original recipient.
		for (int i = 0; i < originalRecipients.length; i++) {
			recipientHeaders.addHeader(
				"Final-Recipient",
				"RFC822; " + originalRecipients[i]);
		}
		recipientHeaders.setHeader("Action", action);
		recipientHeaders.setHeader("Status", status);
		recipientHeaders.addHeaderLine(
			"X-Supplementary-Info:" + reason);

		// create the message/delivery-status content.
		DeliveryStatus deliveryStatus = new DeliveryStatus();
		deliveryStatus.addRecipientDSN(recipientHeaders);
		deliveryStatus.setMessageDSN(messageHeaders);

		// put together a description for the message content and
		// place that as the first body-part of the message.
		StringBuffer buffer = new StringBuffer();
		buffer.append(
			"This is an automatically generated Delivery Status Notification.");
		buffer.append("\n\n");
		buffer.append("Delivery to the following recipients failed.");
		buffer.append("\n");
		for (int i = 0; i < originalRecipients.length; i++) {
			buffer.append("\n\t");
			buffer.append(originalRecipients[i]);
		}
		buffer.append("\n\n");
		buffer.append(reason);
		MultipartReport report = null;

		// create the report itself
		if (originalMessage != null) {
			report =
				new MultipartReport(
					buffer.toString(),
					deliveryStatus,
					originalMessage);
		} else {
			report = new MultipartReport(buffer.toString(), deliveryStatus);
		}

		// set the from, to and subject of the message.
		message.addRecipient(
			Message.RecipientType.TO,
			InternetAddress.parse(ndrRecipient)[0]);
		message.setContent(report);

		message.setSubject(subject);
		if (from != null) {
			message.setFrom(from);
		}

		// content class must be set to: 
		//
		// urn:content-classes:dsn 
		message.setHeader("Content-Class", "urn:content-classes:dsn");
		message.saveChanges();

	}

	/**
	 * Returns the action
	 * 
	 * @return the action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * Sets the action
	 * 
	 * @param action the action to set
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Returns the remoteMTA
	 * 
	 * @return the remoteMTA
	 */
	public String getRemoteMTA() {
		return remoteMTA;
	}

	/**
	 * Sets the remoteMTA
	 * 
	 * @param remoteMTA the remoteMTA to set
	 */
	public void setRemoteMTA(String remoteMTA) {
		this.remoteMTA = remoteMTA;
	}

	/**
	 * Returns the status
	 * 
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Sets the status
	 * 
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Returns the subject
	 * 
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Sets the subject
	 * 
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public InternetAddress getFrom() {
		return from;
	}

	public void setFrom(InternetAddress from) {
		this.from = from;
	}

	/**
	 * Returns the originalMessage
	 * 
	 * @return the originalMessage
	 */
	public MimeMessage getOriginalMessage() {
		return originalMessage;
	}

	/**
	 * Sets the originalMessage
	 * 
	 * @param originalMessage the originalMessage to set
	 */
	public void setOriginalMessage(MimeMessage originalMessage) {
		this.originalMessage = originalMessage;
	}

	/**
	 * Returns the originalRecipients
	 * 
	 * @return the originalRecipients
	 */
	public String[] getOriginalRecipients() {
		return originalRecipients;
	}

	/**
	 * Sets the originalRecipients
	 * 
	 * @param originalRecipients the originalRecipients to set
	 */
	public void setOriginalRecipients(String[] originalRecipients) {
		this.originalRecipients = originalRecipients;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	/**
	 * Returns the reportingMTA
	 * 
	 * @return the reportingMTA
	 */
	public String getReportingMTA() {
		return reportingMTA;
	}

	/**
	 * Sets the reportingMTA
	 * 
	 * @param reportingMTA the reportingMTA to set
	 */
	public void setReportingMTA(String reportingMTA) {
		this.reportingMTA = reportingMTA;
	}
}
