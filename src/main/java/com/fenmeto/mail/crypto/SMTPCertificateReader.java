package com.fenmeto.mail.crypto;

import com.fenmeto.mail.SMTPMessageException;

import java.util.List;

import javax.mail.internet.MimeMessage;

/**
 * Interface specification for retrieving the X509 certificates
 * from incoming emails.
 */

public interface SMTPCertificateReader {
	public List getCertificates(MimeMessage message)
		throws SMTPMessageException;
}
