/*
 * Holds the parts of an outgoing email for subclasses to build from: text and HTML bodies,
 * subject, priority, message id, sender, and recipients split into to, cc and bcc lists. It also
 * keeps file attachments and the Session and Message in use. List fields start null and are
 * created on the first add. Getters hand back the stored list itself, or null when nothing was
 * added.
 */
package com.fenmeto.mail;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

public abstract class MessageHandler {

  protected String text;
  protected String html;
  protected String subject;
  protected int priority;
  protected String messageId;
  
  protected List<InternetAddress> toRecipients;
  protected List<InternetAddress> ccRecipients;
  protected List<InternetAddress> bccRecipients;
  protected List<File> attachments;
  protected Address sender;
  protected Session session;
  protected Message message;
  
  public MessageHandler() {
    super();
  }
  
  /**
   * Wraps the path in a File without checking that it exists.
   */
  public void addAttachment(String filename) {
    File file = new File(filename);
    addAttachment(file);
  }

  public void addAttachment(File file) {
    // Because the list is only created when null, a list passed to setAttachments is appended to
    // directly.
    if (this.attachments == null) {
      this.attachments = new LinkedList<File>();
    }
    this.attachments.add(file);
  }

  /**
   * Untyped recipients always go to the to list.
   */
  public void addRecipient(InternetAddress recipient) {
    if (this.toRecipients == null) {
      this.toRecipients = new LinkedList<InternetAddress>();
    }
    this.toRecipients.add(recipient);
  }

  /**
   * Any recipient type other than TO, CC or BCC is ignored without error.
   */
  public void addRecipient(InternetAddress recipient, Message.RecipientType type) {
    if (type.equals(Message.RecipientType.TO)) {
      if (this.toRecipients == null) {
        this.toRecipients = new LinkedList<InternetAddress>();
      }
      this.toRecipients.add(recipient);
    }
    else if (type.equals(Message.RecipientType.CC)) {
      if (this.ccRecipients == null) {
        this.ccRecipients = new LinkedList<InternetAddress>();
      }
      this.ccRecipients.add(recipient);
    }
    else if (type.equals(Message.RecipientType.BCC)) {
      if (this.bccRecipients == null) {
        this.bccRecipients = new LinkedList<InternetAddress>();
      }
      this.bccRecipients.add(recipient);
    }
  }

  
  /**
   * Returns a raw List: the same list the add methods append to, or null.
   */
  public List getAttachments() {
    return attachments;
  }

  public List getBccRecipients() {
    return bccRecipients;
  }

  public List getCcRecipients() {
    return ccRecipients;
  }

  public Message getMessage() {
    return message;
  }

  public String getHtml() {
    return html;
  }

  public Address getSender() {
    return sender;
  }

  public String getSubject() {
    return subject;
  }

  public Session getSession() {
    return session;
  }

  public String getText() {
    return text;
  }

  public List getToRecipients() {
    return toRecipients;
  }
  
  

  public void setText(String text) {
    this.text = text;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setSession(Session session) {
    this.session = session;
  }

  /**
   * @param message Message
   */
  public void setMessage(Message message) {
    this.message = message;
  }
  
  public void setSender(Address sender) {
    this.sender = sender;
  }
  

  public void setHtml(String html) {
    this.html = html;
  }
  
  /**
   * Replaces the list wholesale, dropping earlier additions; passing null lets the next add create
   * a fresh list.
   */
  public void setAttachments(List<File> attachments){
    this.attachments = attachments;
  }

  /**
   * Stored as given with no range check here, and it is zero until set.
   */
  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public String getMessageId() {
    return messageId;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }
  
  /**
   * Sets bccRecipients to the specified List
   * @param bccRecipients List<InternetAddress>
   */
  public void setBccRecipients(List<InternetAddress> bccRecipients) {
    this.bccRecipients = bccRecipients;
  }

  /**
   * Sets ccRecipients to the specified List
   * @param ccRecipients List<InternetAddress>
   */
  public void setCcRecipients(List<InternetAddress> ccRecipients) {
    this.ccRecipients = ccRecipients;
  }

  /**
   * Sets toRecipients to the specified List
   * @param toRecipients List<InternetAddress>
   */
  public void setToRecipients(List<InternetAddress> toRecipients) {
    // Later addRecipient calls append to the list given here.
    this.toRecipients = toRecipients;
  }
  
}
