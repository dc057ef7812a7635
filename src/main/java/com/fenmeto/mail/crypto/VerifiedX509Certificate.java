/*
 * Pairs a signer's X509 certificate with three result flags. The flags start false and are set one
 * by one after the signature and the certificate's dates have been checked.
 */
package com.fenmeto.mail.crypto;

import java.io.Serializable;
import java.security.cert.X509Certificate;

/**
 * A signer's certificate with the result of verifying the signature made with it.
 */
public class VerifiedX509Certificate implements Serializable {

	private static final long serialVersionUID = 3391826005938532337L;

	/**
	 * Fixed at construction; only the flags change afterwards.
	 */
	private final X509Certificate certificate;
	/**
	 * False until setValid is called, so an unchecked certificate reads as not valid.
	 */
	private boolean valid;
	private boolean expired;
	private boolean notYetValid;

	public VerifiedX509Certificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public boolean isNotYetValid() {
		return notYetValid;
	}

	public void setNotYetValid(boolean notYetValid) {
		this.notYetValid = notYetValid;
	}
}
