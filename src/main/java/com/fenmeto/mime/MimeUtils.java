/*
 * Static helpers for JavaMail messages: collecting every header into an array, a pattern check on
 * address strings, spotting delivery-status reports from the Content-Type, and running a
 * Received-header parser over each Received header of a message.
 */
package com.fenmeto.mime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class MimeUtils {

    /**
     * Forgery return codes
     */
    public static final int FORGERY_UNDETERMINED = -1;

    public static final int FORGERY_CONFIRMED = 1;

    public static final int FORGERY_REJECTED = 0;

    public static final int FORGERY_UNKNOWN = 2;

    /**
     * Content Disposition lookup table
     */
    public static String[] ATTACHMENT_DISPOSITIONS = new String[] { "attachment", "inline" };

    public static String[] IMAGE_EXTENSIONS = new String[] { "bmp", "gif", "jpeg", "jpg", "png",
            "tiff" };

    static {
        // Sort the image extensions for binary search
        Arrays.sort(IMAGE_EXTENSIONS);
    }

    public static Header[] getAllHeaders(MimeMessage message) throws MessagingException {

        // The array is rebuilt after each element, so the last copy holds all headers in order;
        // with no headers the loop never runs and null is returned.
        Header[] headers = null;
        Enumeration<?> e = message.getAllHeaders();
        Vector<Object> vHeaders = new Vector<>();
        while (e.hasMoreElements()) {
            vHeaders.add(e.nextElement());
            headers = vHeaders.toArray(new Header[vHeaders.size()]);
        }

        return headers;
    }

    /**
     * Determine if the address is "valid".
     */
    public static boolean isValidAddress(String address) {

        // The local part and the label before the last dot each need at least two characters, and
        // the final label at least two letters, so a one-character local part fails; a null
        // address throws NullPointerException.
        String regex = "^[a-zA-Z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
        // @ matches host (2... chars)
        // \. matches domain \.
        // TLD
        return address.matches(regex);
    }

    /**
     * Determine if the Message type is a Delivery Status Notification
     * 
     * @throws MessagingException
     */
    public static boolean isDSN(MimeMessage message) throws MessagingException {

        boolean dsn = false;

        if (message != null && message.getContentType() != null) {
            // Removing CR, LF and tab characters turns a folded Content-Type into one line before
            // it is split on semicolons.
            String contentType = message.getContentType().trim().replaceAll("\\n", "")
                    .replaceAll("\\r", "").replaceAll("\\t", "");
            String reportType = null;

            String[] parsed = contentType.split(";");

            if (parsed != null && parsed.length > 0) {
                contentType = parsed[0];

                if (parsed.length > 1) {
                    // Each parameter that does not match resets reportType, so it stays null
                    // unless some parameter starts with report-type.
                    for (int index = 1; index < parsed.length; index++) {
                        reportType = parsed[index];
                        if (reportType != null) {
                            reportType = reportType.trim().toLowerCase();
                            if (reportType.startsWith("report-type")) {
                                break;
                            } else {
                                reportType = null;
                            }
                        }
                    }

                    if (reportType != null) {
                        // Keeps the text after the first '='; a bare 'report-type=' splits into
                        // one part, so the whole string stays and fails the check below.
                        parsed = reportType.split("=");
                        if (parsed != null && parsed.length > 1) {
                            reportType = parsed[1];
                        }
                    }
                }
            }

            // Example: 'multipart/report; report-type=delivery-status; boundary=b' gives the type
            // multipart/report and the report type delivery-status, so the result is true; a
            // quoted value keeps its quotes and gives false.
            if (contentType.equalsIgnoreCase("multipart/report")) {
                if (reportType != null && reportType.equalsIgnoreCase("delivery-status")) {
                    dsn = true;
                }
            }

        }

        return dsn;
    }

    public static IReceivedHeaderParserData[] parseHeaders(Message message,
            IReceivedHeaderParser parser, IInetAddressResolver resolver, boolean skipParseErrors)
            throws MessagingException, MimeParseException {

        IReceivedHeaderParserData[] data = null;

        String[] headers = message.getHeader("Received");

        // Null is returned for a message with no Received headers, and also below when no header
        // parsed.
        if (headers == null || headers.length == 0) {
            return null;
        }

        // Attempt to parse out the IP
        ArrayList<IReceivedHeaderParserData> aHeaders = new ArrayList<>(headers.length);

        for (int i = 0; i < headers.length; i++) {

            try {
                aHeaders.add(parser.parse(headers[i], resolver));
            } catch (MimeParseException ignore) {
                // With skipParseErrors false, the first failing header ends the whole call and the
                // results gathered so far are dropped.
                if (!skipParseErrors) {
                    throw ignore;
                }
            }

        }

        if (aHeaders.size() > 0) {
            data = aHeaders.toArray(new IReceivedHeaderParserData[aHeaders.size()]);
        }

        return data;

    }

}
