/*
 * Exercises SMTPMail end to end: composing and sending to an in-process GreenMail server or a
 * scripted responder, loading raw messages from streams and files, and building non-delivery
 * reports. Each sending test starts a server from MailTestSupport and points an SMTPServer at its
 * loopback port. It then stops the server in a finally block, so a failed assertion does not leave
 * the port bound. The parsing tests share the MAIL text through the load helper. MAIL is a
 * multipart/mixed message that nests a plain and HTML alternative ahead of one text attachment.
 */
package com.fenmeto.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.sun.mail.dsn.DeliveryStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailTest {

    /**
     * JUnit creates a fresh temporary directory for each test and deletes it afterwards, so
     * attachment files and saved .eml files never collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds two Received headers in top-down order, three recipients across To and Cc, an
     * X-Priority of 2, and a nested structure. Outer part 0 is the inner alternative, with plain
     * text first and HTML second, and outer part 1 is the 14-byte attachment notes.txt. CRLF line
     * ends are used throughout, as SMTP and MIME require.
     */
    static final String MAIL = "Received: from first.test ([192.0.2.1]) by mx.test; Mon, 1 Jun 2020 10:00:00 +0000\r\n"
            + "Received: from second.test ([192.0.2.2]) by relay.test; Mon, 1 Jun 2020 09:59:00 +0000\r\n"
            + "From: sender@example.test\r\n"
            + "To: one@example.test, two@example.test\r\n"
            + "Cc: three@example.test\r\n"
            + "Subject: loaded\r\n"
            + "X-Priority: 2 (High)\r\n"
            + "Message-ID: <loaded@example.test>\r\n"
            + "MIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed; boundary=\"outer\"\r\n\r\n"
            + "--outer\r\nContent-Type: multipart/alternative; boundary=\"inner\"\r\n\r\n"
            + "--inner\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\nplain words\r\n"
            + "--inner\r\nContent-Type: text/html; charset=us-ascii\r\n\r\n<html><body><p>html words</p></body></html>\r\n"
            + "--inner--\r\n"
            + "--outer\r\nContent-Type: text/plain; name=\"notes.txt\"\r\nContent-Disposition: attachment; filename=\"notes.txt\"\r\n\r\nattached notes\r\n"
            + "--outer--\r\n";

    /**
     * Encodes the text as US-ASCII bytes for loadFromStream; every message text here is plain
     * ASCII, so that encoding loses nothing.
     */
    static SMTPMail load(String text) throws Exception {
        SMTPMail mail = new SMTPMail();
        mail.loadFromStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
        return mail;
    }

    @Test
    public void composedMailArrivesWithItsPartsAndEnvelope() throws Exception {
        GreenMail greenMail = MailTestSupport.startGreenMail();
        try {
            File attachment = folder.newFile("report.txt");
            FileUtils.writeStringToFile(attachment, "attached report", StandardCharsets.UTF_8);
            SMTPMail mail = new SMTPMail();
            mail.setSender(new InternetAddress("sender@example.test"));
            mail.addRecipient(new InternetAddress("to@example.test"));
            mail.setSubject("composed");
            mail.setText("plain body");
            mail.setHtml("<p>html body</p>");
            // One attachment is added through the two-argument overload with false and one through
            // the one-argument overload; the assertions expect both to appear as mixed parts, at
            // positions 1 and 2 in the order they were added.
            mail.addAttachment(new Attachment(attachment.getAbsolutePath()), false);
            File second = folder.newFile("second.txt");
            FileUtils.writeStringToFile(second, "second report", StandardCharsets.UTF_8);
            mail.addAttachment(new Attachment(second.getAbsolutePath()));
            // The assertions read GreenMail's store right after send returns, so this test relies
            // on delivery being complete by then; index 0 is the only message received.
            mail.send(MailTestSupport.server(greenMail.getSmtp().getPort()), true);

            MimeMessage received = greenMail.getReceivedMessages()[0];
            assertEquals("composed", received.getSubject());
            assertEquals("to@example.test", received.getAllRecipients()[0].toString());
            // The expected shape is mixed part 0 holding the alternative, with plain text at 0 and
            // HTML at 1, followed by the attachments.
            MimeMultipart mixed = (MimeMultipart) received.getContent();
            MimeMultipart alternative = (MimeMultipart) mixed.getBodyPart(0).getContent();
            assertEquals("plain body", alternative.getBodyPart(0).getContent());
            assertEquals("<p>html body</p>", alternative.getBodyPart(1).getContent());
            assertEquals("report.txt", mixed.getBodyPart(1).getFileName());
            assertEquals("attached report", mixed.getBodyPart(1).getContent());
            assertEquals("second report", mixed.getBodyPart(2).getContent());
        } finally {
            greenMail.stop();
        }
    }

    @Test
    public void recipientsOfEveryTypeAreReadAndRemoved() throws Exception {
        // A new mail is expected to report null rather than an empty array for CC and BCC, and
        // getAllRecipients is expected to return null again once every recipient type has been
        // removed.
        SMTPMail mail = new SMTPMail();
        assertNull(mail.getCCRecipients());
        assertNull(mail.getBCCRecipients());
        mail.addRecipient(new InternetAddress("to@example.test"));
        mail.addRecipient(new InternetAddress("cc@example.test"), Message.RecipientType.CC);
        mail.addRecipient(new InternetAddress("bcc@example.test"), Message.RecipientType.BCC);
        mail.removeAllRecipients();
        assertNull(mail.getAllRecipients());
    }

    @Test
    public void heloHostAndRejectedRecipientReachTheCaller() throws Exception {
        // The responder answers 550 to any RCPT line containing reject, so the only recipient
        // fails and send is expected to throw SMTPInvalidAddressException.
        MailTestSupport.Responder responder = new MailTestSupport.Responder();
        SMTPMail mail = new SMTPMail();
        mail.setSender(new InternetAddress("sender@example.test"));
        mail.addRecipient(new InternetAddress("reject@example.test"));
        mail.setSubject("rejected");
        mail.setText("body");
        mail.setHeloHost("helo.example.test");
        try {
            mail.send(MailTestSupport.server(responder.socket.getLocalPort()), true);
            // This line is reached only if send returned normally, which would mean the 550 reply
            // never reached the caller.
            throw new AssertionError("rejected recipient not reported");
        } catch (SMTPInvalidAddressException expected) {
        } finally {
            // Closing the listening socket makes accept throw, which ends the responder thread's
            // loop.
            responder.socket.close();
        }
        // The responder records only client lines, so index 0 is the client's first command; it
        // must name the configured HELO host rather than the local machine name.
        assertEquals("EHLO helo.example.test", responder.commands.get(0));
    }

    @Test
    public void composedPartsAreWrittenInTheirCharsets() throws Exception {
        // Text outside US-ASCII, including the euro sign, needs a charset that can encode it. The
        // round trip through writeTo and a fresh MimeMessage fails if the declared charset and the
        // written bytes disagree.
        SMTPMail mail = new SMTPMail();
        mail.setText("Gr\u00fc\u00dfe, 10 \u20ac");
        mail.setHtml("<p>Gr\u00fc\u00dfe</p>");
        // makeMessage builds the MimeMessage without sending it, so getMessage has a body to
        // write.
        mail.makeMessage();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mail.getMessage().writeTo(out);
        MimeMessage written = new MimeMessage(null, new ByteArrayInputStream(out.toByteArray()));
        // Even with no attachment, the plain and HTML alternatives are expected to be nested as
        // part 0 of an outer multipart.
        MimeMultipart alternative = (MimeMultipart) ((MimeMultipart) written.getContent()).getBodyPart(0).getContent();
        assertEquals("Gr\u00fc\u00dfe, 10 \u20ac", alternative.getBodyPart(0).getContent());
        assertEquals("<p>Gr\u00fc\u00dfe</p>", alternative.getBodyPart(1).getContent());
    }

    @Test
    public void loadedMailIsParsed() throws Exception {
        SMTPMail mail = load(MAIL);
        assertEquals("loaded", mail.getSubject());
        assertTrue(mail.getText().startsWith("plain words"));
        assertTrue(mail.getHtml().contains("<p>html words</p>"));
        // getHtmlAsText is expected to strip the tags, leaving only the paragraph's words.
        assertEquals("html words", mail.getHtmlAsText().trim());
        // The header value 2 (High) is expected to yield its leading number, 2, with the trailing
        // label ignored.
        assertEquals(2, mail.getPriority());
        // Two To addresses plus one Cc address give 3; the sender is not counted.
        assertEquals(3, mail.getAllInternetRecipients().length);
        assertEquals("sender@example.test", mail.getFrom().getAddress());
        assertEquals(1, mail.getAttachments().size());
        Attachment attachment = mail.getAttachments().get(0);
        assertEquals("notes.txt", attachment.getName());
        assertEquals("attached notes", attachment.extractText().trim());
        // The size is the decoded body length, 14 for the words attached notes, without the CRLF
        // that precedes the closing boundary.
        assertEquals(14, attachment.getSize());
        // A SHA-512 digest is 64 bytes, which is 128 characters at two hex characters per byte.
        assertEquals(128, attachment.getSha512().length());
        assertFalse(mail.isDSN());
        // With an HTML part present, the summary is expected to match the HTML converted to text,
        // not the plain part.
        assertEquals("html words", mail.getSummary().trim());

        // an encrypted mail loaded next, with no decryptor, shows nothing of the first
        mail.loadFromStream(new ByteArrayInputStream(("Subject: sealed\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: application/pkcs7-mime; smime-type=enveloped-data\r\n\r\nAAAA\r\n").getBytes(StandardCharsets.US_ASCII)));
        // Loading into the same object must reset every field the first load set. With no
        // decryptor, the enveloped body stays opaque, so text, HTML and attachments are all
        // expected to be null rather than carried over.
        assertEquals("sealed", mail.getSubject());
        assertNull(mail.getText());
        assertNull(mail.getHtml());
        assertNull(mail.getAttachments());
    }

    @Test
    public void savedMailLoadsBackAndResendsItsRepeatedHeaders() throws Exception {
        File file = folder.newFile("mail.eml");
        // saveToFile writes the parsed MAIL text. Loading it into a new SMTPMail then checks that
        // the subject, the Message-ID and the body survive the file.
        load(MAIL).saveToFile(file);
        SMTPMail reloaded = new SMTPMail();
        reloaded.loadFromFile(file);
        assertEquals("loaded", reloaded.getSubject());
        assertEquals("<loaded@example.test>", reloaded.getMessageID());
        assertTrue(reloaded.getText().startsWith("plain words"));

        MailTestSupport.Responder responder = new MailTestSupport.Responder();
        try {
            reloaded.send(MailTestSupport.server(responder.socket.getLocalPort()), false);
        } finally {
            responder.socket.close();
        }
        // The responder logs DATA lines verbatim, so each Received header must arrive unfolded,
        // with the first still ahead of the second. A resend that reordered or dropped the
        // repeated headers fails here.
        int first = responder.commands.indexOf("Received: from first.test ([192.0.2.1]) by mx.test; Mon, 1 Jun 2020 10:00:00 +0000");
        int second = responder.commands.indexOf("Received: from second.test ([192.0.2.2]) by relay.test; Mon, 1 Jun 2020 09:59:00 +0000");
        assertTrue(responder.commands.toString(), first > -1 && second > first);
        assertTrue(responder.commands.contains("Message-ID: <loaded@example.test>"));
    }

    /**
     * Builds a report for one lost recipient, addressed back to the sender, with a reason text,
     * MAIL as the original message and the reporting MTA's name. The from argument is the envelope
     * sender under test and may be null.
     */
    private static NonDeliveryReport report(InternetAddress from) throws Exception {
        return new NonDeliveryReport(from, new String[] { "lost@example.test" }, "sender@example.test", "mailbox unknown",
                new MimeMessage(null, new ByteArrayInputStream(MAIL.getBytes(StandardCharsets.US_ASCII))), "mx.example.test");
    }

    @Test
    public void nonDeliveryReportIsAMultipartReport() throws Exception {
        GreenMail greenMail = MailTestSupport.startGreenMail();
        try {
            report(new InternetAddress("postmaster@example.test")).send(MailTestSupport.server(greenMail.getSmtp().getPort()), true, 10000);
            MimeMessage received = greenMail.getReceivedMessages()[0];
            // The content type is passed as the failure message, so a wrong type shows in the
            // output.
            assertTrue(received.getContentType(), received.isMimeType("multipart/report"));
            assertEquals("sender@example.test", received.getRecipients(Message.RecipientType.TO)[0].toString());
            MimeMultipart report = (MimeMultipart) received.getContent();
            // Part 1 of the multipart/report is parsed by JavaMail's DSN support into a
            // DeliveryStatus. Its per-message fields include Reporting-MTA, and its per-recipient
            // fields include Final-Recipient and Status.
            DeliveryStatus status = (DeliveryStatus) report.getBodyPart(1).getContent();
            // The dns; prefix and the RFC822; address type follow the delivery-status field
            // syntax.
            assertEquals("dns;mx.example.test", status.getMessageDSN().getHeader("Reporting-MTA", null));
            assertEquals("RFC822; lost@example.test", status.getRecipientDSN(0).getHeader("Final-Recipient", null));
            // A status beginning with 5 is a permanent failure class.
            assertEquals("5.7.1", status.getRecipientDSN(0).getHeader("Status", null));
            // The raw report must also parse back through SMTPMail without throwing.
            assertTrue(load(new String(received.getInputStream().readAllBytes(), StandardCharsets.US_ASCII)) != null);
        } finally {
            greenMail.stop();
        }
    }

    @Test
    public void nonDeliveryReportUsesTheNullReversePathUnlessGivenAFrom() throws Exception {
        MailTestSupport.Responder responder = new MailTestSupport.Responder();
        try {
            SMTPServer server = MailTestSupport.server(responder.socket.getLocalPort());
            // With a null from, the envelope is expected to use the empty reverse path MAIL
            // FROM:<>, which bounces carry so that they cannot bounce in turn. With a from, that
            // address is expected instead.
            report(null).send(server, true, 10000);
            report(new InternetAddress("postmaster@example.test")).send(server, true, 10000);
        } finally {
            responder.socket.close();
        }
        // Both reports go to the same responder, so both MAIL FROM lines end up in one command
        // list.
        assertTrue(responder.commands.toString(), responder.commands.contains("MAIL FROM:<>"));
        assertTrue(responder.commands.toString(), responder.commands.contains("MAIL FROM:<postmaster@example.test>"));
    }
}
