/*
 * Checks the MimeParser helpers and S/MIME certificate extraction against messages built in
 * memory, plus the round-robin SMTPServerBroker. Most cases parse MailTest.MAIL through the
 * message helper, which uses an empty Properties session so that no mail configuration is read.
 * The signed case builds its own self-signed certificate with BouncyCastle and signs a one-part
 * body.
 */
package com.fenmeto.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenmeto.mail.crypto.BouncyCertificateReader;
import com.fenmeto.mail.crypto.VerifiedX509Certificate;
import com.fenmeto.xml.XmlUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

public class MimeTest {

    static MimeMessage message(String text) throws Exception {
        return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void signedMailGivesItsSignersValidCertificate() throws Exception {
        // Registers BouncyCastle under the BC name that the generator and CertStore calls below
        // ask for.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key keeps generation quick; the key only has to sign one message here.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        X509V3CertificateGenerator certificates = new X509V3CertificateGenerator();
        certificates.setSerialNumber(BigInteger.ONE);
        certificates.setIssuerDN(new X500Principal("CN=Signer"));
        certificates.setSubjectDN(new X500Principal("CN=Signer"));
        // Validity runs from one day back to one day ahead (86400000 ms each way), so the
        // certificate is valid when the signature is verified even with small clock differences.
        certificates.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        certificates.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        certificates.setPublicKey(keys.getPublic());
        certificates.setSignatureAlgorithm("SHA1WithRSAEncryption");
        // Issuer and subject are the same name and the certificate is signed with its own private
        // key, so it is self-signed.
        X509Certificate certificate = certificates.generate(keys.getPrivate(), "BC");

        SMIMESignedGenerator signer = new SMIMESignedGenerator();
        signer.addSigner(keys.getPrivate(), certificate, SMIMESignedGenerator.DIGEST_SHA1);
        // Embedding the certificate in the signature lets the reader find the signer's certificate
        // inside the message, without any outside store.
        signer.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(certificate)), "BC"));
        MimeBodyPart body = new MimeBodyPart();
        body.setText("signed words");
        MimeMultipart signed = signer.generate(body, "BC");
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("signer@example.test"));
        message.setSubject("signed");
        message.setContent(signed, signed.getContentType());
        // saveChanges updates headers such as MIME-Version before writeTo emits the message.
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);

        SMTPMail mail = new SMTPMail();
        // The certificate reader is set ahead of loadFromStream, the order this test relies on.
        mail.setCertificateReader(new BouncyCertificateReader());
        mail.loadFromStream(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(mail.isSigned());
        List<?> found = mail.getCertificates();
        VerifiedX509Certificate verified = (VerifiedX509Certificate) found.get(0);
        assertTrue(verified.isValid());
        // The certificate found must equal the one generated above, and isValid is expected to be
        // true for it.
        assertEquals(certificate, verified.getCertificate());
    }

    @Test
    public void attachmentsAreRemovedAndInserted() throws Exception {
        MimeMessage message = message(MailTest.MAIL);
        // Removing by the extension txt is expected to take out and return notes.txt alone,
        // leaving the mixed part with just the alternative.
        List<Part> removed = MimeParser.removeAttachments(message, new String[] { "txt" });
        assertEquals(1, removed.size());
        assertEquals("notes.txt", removed.get(0).getFileName());
        assertEquals(1, ((MimeMultipart) message.getContent()).getCount());

        // After a write and re-parse, the inserted part is expected at index 1, and the Message-ID
        // is expected to stay the one from MAIL.
        MimeParser.insertAttachment(message, "new data".getBytes(StandardCharsets.US_ASCII), "added.dat", "application/octet-stream");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        MimeMultipart parts = (MimeMultipart) message(out.toString("US-ASCII")).getContent();
        assertEquals("added.dat", parts.getBodyPart(1).getFileName());
        assertEquals("<loaded@example.test>", message.getMessageID());
    }

    @Test
    public void inlinePartsAndUnquotedCharsetsAreFound() throws Exception {
        // Adds an inline image part before the closing boundary. parseInlineStreamParts is
        // expected to return it alone, not the attachment notes.txt or the text parts.
        MimeMessage message = message(MailTest.MAIL.replace("--outer--", "--outer\r\nContent-Type: image/png\r\n"
                + "Content-Disposition: inline; filename=\"logo.png\"\r\n\r\nAAAA\r\n--outer--"));
        List<Part> parts = MimeParser.getParts(message);
        List<Attachment> inline = MimeParser.parseInlineStreamParts(parts, null);
        assertEquals(1, inline.size());
        assertEquals("logo.png", inline.get(0).getName());
        MimeBodyPart plain = new MimeBodyPart();
        // getCharset is expected to accept an unquoted value, and for a quoted one to strip the
        // quotes and ignore following parameters such as format.
        plain.setHeader("Content-Type", "text/plain; charset=iso-8859-1");
        assertEquals("iso-8859-1", MimeParser.getCharset(plain));
        plain.setHeader("Content-Type", "text/plain; charset=\"utf-8\"; format=flowed");
        assertEquals("utf-8", MimeParser.getCharset(plain));
    }

    @Test
    public void partNamesAreMadeSafe() throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        StringBuilder name = new StringBuilder();
        // Builds a 140-character name with a colon at every tenth position (14 colons) before the
        // .pdf extension. getFileNameSafe is expected to cut the result to 54 characters while
        // keeping .pdf.
        for (int i = 0; i < 140; i++) {
            name.append(i % 10 == 0 ? ':' : 'a');
        }
        part.setFileName(name + ".pdf");
        String safe = MimeParser.getFileNameSafe(part);
        assertEquals(54, safe.length());
        assertTrue(safe.endsWith(".pdf"));
        // A name with nothing to change is expected to come back unchanged.
        part.setFileName("plain.doc");
        assertEquals("plain.doc", MimeParser.getFileNameSafe(part));
    }

    @Test
    public void utf7ContentIsDecodedToItsOwnLength() throws Exception {
        MimeMessage message = message("Subject: utf7\r\nContent-Type: text/plain; charset=utf-7\r\n\r\nHi Mom -+Jjo--!");
        // The body declares utf-7. The expected string keeps the literal hyphens and the final
        // exclamation mark, and turns the one shifted sequence into a single character.
        assertEquals("Hi Mom -\u263a-!", MimeParser.getPartContent(message));
    }

    @Test
    public void brokerHandsOutServersInTurn() throws Exception {
        // create reads the server list from the mail-server elements; getInstance then returns the
        // broker built from them.
        SMTPServerBroker.create(XmlUtility.toDOMDocument(new ByteArrayInputStream(("<config>"
                + "<mail-server host=\"127.0.0.1\" port=\"2525\" user=\"u\" pass=\"p\" auth=\"true\"/>"
                + "<mail-server host=\"127.0.0.2\" port=\"2526\" user=\"\" pass=\"\" auth=\"false\"/></config>").getBytes(StandardCharsets.UTF_8))));
        SMTPServerBroker broker = SMTPServerBroker.getInstance();
        // getNextServer is expected to cycle through the configured servers in order: the first,
        // then the second, then an object equal to the first again.
        SMTPServer first = broker.getNextServer();
        assertEquals(2525, first.getPort());
        assertTrue(first.isAuthenticationRequired());
        assertEquals("127.0.0.2", broker.getNextServer().getHost().getHostAddress());
        assertEquals(first, broker.getNextServer());
        // The fourth call is expected to return the second server, whose auth attribute is false.
        assertFalse(broker.getNextServer().isAuthenticationRequired());
    }
}
