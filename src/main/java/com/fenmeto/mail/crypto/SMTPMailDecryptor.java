package com.fenmeto.mail.crypto;

import com.fenmeto.mail.SMTPMessageException;

import javax.mail.Part;
import javax.mail.internet.MimeMessage;

/**
 * Interface specification for classes responsible for extracting the 
 * encrypted portion of a message.
 */

public interface SMTPMailDecryptor {

	public Part decrypt(MimeMessage message)
		throws SMTPMessageException;

}
