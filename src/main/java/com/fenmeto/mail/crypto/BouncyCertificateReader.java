package com.fenmeto.mail.crypto;

import com.fenmeto.mail.MimeParser;
import com.fenmeto.mail.SMTPMessageException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESigned;

/**
 * Class which implements the certificate reader interface using the
 * BouncyCastle libraries to read the certificates.
 * 
 * NOTE: This is a very simplistic implementation; it does no CRL checking.
 */
public class BouncyCertificateReader implements SMTPCertificateReader {

	@Override
	public List getCertificates(MimeMessage message)
		throws SMTPMessageException {
		try {
			// initialize the BouncyCastle provider
			Security.addProvider(new BouncyCastleProvider());

			// retrieve the signed content of the message and just return		
			SMIMESigned s =
				new SMIMESigned((MimeMultipart) MimeParser.getPartContent(message));
			return getCertificates(s);
		} catch (MessagingException e) {
			throw new SMTPMessageException(e);
		} catch (CMSException e) {
			throw new SMTPMessageException(e);
		} catch (IOException e) {
			throw new SMTPMessageException(e);
		} catch (CertStoreException e) {
			throw new SMTPMessageException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new SMTPMessageException(e);
		} catch (NoSuchProviderException e) {
			throw new SMTPMessageException(e);
		}
	}

	/**
	 * Returns the certificates of the signers of the signed object,
	 * or null if there are no signers.
	 * 
	 * @param s
	 * @throws CMSException
	 * @throws CertStoreException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 */
	private List<VerifiedX509Certificate> getCertificates(SMIMESigned s)
		throws
			CertStoreException,
			NoSuchAlgorithmException,
			NoSuchProviderException,
			CMSException {
		List<VerifiedX509Certificate> vCerts = null;
		CertStore certs = s.getCertificatesAndCRLs("Collection", "BC");
		SignerInformationStore signers = s.getSignerInfos();

		Collection c = signers.getSigners();
		Iterator it = c.iterator();

		if (it.hasNext()) {
			vCerts = new LinkedList<VerifiedX509Certificate>();

			VerifiedX509Certificate vCert = null;

			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				Collection certCollection = certs.getCertificates(signer.getSID());

				Iterator certIt = certCollection.iterator();
				X509Certificate cert = (X509Certificate) certIt.next();

				// convert it to our own certificate
				vCert = new VerifiedX509Certificate(cert);

				try {
					if (signer.verify(cert, "BC")) {
						vCert.setValid(true);
					} else {
						vCert.setValid(false);
					}
				} catch (CertificateExpiredException e) {
					vCert.setExpired(true);
				} catch (CertificateNotYetValidException e) {
					vCert.setNotYetValid(true);
				}

				vCerts.add(vCert);

			}

		}
		return vCerts;
	}
}
