package com.fenmeto.mail;

import java.io.Serializable;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * A helper class that wraps the inner workings of the recipient model. void javax.mail.Message.addRecipients(Message.RecipientType
 * type, Address[] addresses)
 * 
 * <table border="1" width=100%> <tr><th>RecipientType</th><th>Description</th></tr>
 * <tr><td><code>TO</code></td><td>The normal recipient</td></tr> <tr><td><code>CC</code></td><td>Carbon
 * Copy</td></tr> <tr><td><code>BCC</code></td><td>Blind Carbon Copy</td></tr> </table> <code>public
 * abstract Address[] javax.mail.Message.getAllRecipients() </code> Returns all recipients. <br />
 * <code>public Address[] javax.mail.Message.getRecipients(Message.RecipientType type) </code>
 * Get only recipients of the specified type.<br />
 * <code>public void javax.mail.Message.setRecipients(Message.RecipientType type, Address[] addresses) </code>
 * Convenience routine to enable setting of sets of recipients.
 */
public class DeliveryAddress implements Serializable {

  private static final long serialVersionUID = 4316517425085087011L;
  private InternetAddress address;
  /**
   * deliveryType is a free string that this class never checks.
   */
  private String deliveryType = null;

  public DeliveryAddress(InternetAddress address, String deliveryType) {
    this.address = address;
    this.deliveryType = deliveryType;
  }

  public DeliveryAddress(Address address, String deliveryType) throws AddressException {
    // The generic Address is converted through MailUtility. A conversion failure surfaces as
    // AddressException before any field is set.
    this(MailUtility.toInternetAddress(address), deliveryType);
  }

  public String getDeliveryType() {
    return deliveryType;
  }

  public void setDeliveryType(String deliveryType) {
    this.deliveryType = deliveryType;
  }

  public InternetAddress getAddress() {
    return address;
  }

  public void setAddress(InternetAddress address) {
    this.address = address;
  }

}
