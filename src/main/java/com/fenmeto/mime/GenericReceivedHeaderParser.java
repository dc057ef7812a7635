/*
 * Extracts the sender host, sender IP, receiving host and date from one Received header value. It
 * lowercases and unfolds the text, then takes a date from after the first semicolon. It then walks
 * the tokens: 'from' must come first, the tokens up to 'by' give the sender, and the token after
 * 'by' gives the receiver. When no IP token appears, the sender host is resolved through the
 * supplied resolver.
 */
package com.fenmeto.mime;

import com.fenmeto.net.dns.DNSUtils;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Date;

public class GenericReceivedHeaderParser implements IReceivedHeaderParser, Serializable {

    private static final long serialVersionUID = -4363973554030252194L;

    // Split on curlys, whitespace, braces, parens
    public static final String SPLIT_REGEX = "[\\{\\[\\]\\}\\)\\(\\s]+";

    @Override
    public IReceivedHeaderParserData parse(String header, IInetAddressResolver resolver)
            throws MimeParseException {

        ReceivedHeaderParserDataImpl data = new ReceivedHeaderParserDataImpl();

        header = header.toLowerCase();
        // Folded header lines continue with whitespace, so dropping the CR/LF characters still
        // leaves the tokens separated.
        header = header.replaceAll("[\n\r]+", "");

        // Strip out the date
        int colonIndex = header.indexOf(';');
        if (colonIndex > -1 && colonIndex < header.length() - 1) {
            String dateStr = header.substring(colonIndex + 1, header.length()).trim();
            // The date text is cut off only if it parses; on failure it stays in the token list
            // and the receive date becomes the current time.
            try {
                data.setDateReceived(data.parseDate(dateStr));
                header = header.substring(0, colonIndex);
            } catch (ParseException e) {
                data.setDateReceived(new Date());
            }
        }

        String[] split = this.split(header);

        String token = null;
        int index = 0;
        if (split.length > 0) {
            do {
                token = split[index];

                index++;
            } while (!token.equals("from") && index < split.length);

            // index is 1 only when 'from' is the first token; when several tokens hold no 'from',
            // index reaches the length and this also throws.
            if (index > 1) {
                throw new MimeParseException("'from' token out of place");
            }

            // This also needs a token after 'from', so a bare 'from' or a single non-'from' token
            // falls to the else branch.
            if (index < split.length && token.equals("from")) {
                boolean hostSet = false;
                boolean ipSet = false;

                // Example: 'from relay (relay [ip]) by mx' gives the tokens relay, relay, ip, by,
                // mx; the first relay sets the host, the second is skipped, ip sets the IP, and
                // 'by' ends the loop with index at mx.
                do {
                    token = split[index];

                    if (isIPAddress(token)) {

                        if (!isIPAddress(data.getSenderIPAddress())) {
                            data.setSenderIPAddress(token);
                        }

                        // No host name yet, use the IP for now
                        if (!hostSet) {
                            data.setSenderHostName(token);
                        } else {
                            // Host name known, keep the first IP after it
                            if (!ipSet) {
                                data.setSenderIPAddress(token);
                                ipSet = true;
                            }
                        }
                    } else if (!hostSet && !token.equals("by")) {
                        data.setSenderHostName(token);
                        hostSet = true;
                    }

                    index++;
                } while (!token.equals("by") && index < split.length);

                // A sender given only as an IP, as in 'from [ip] by mx', reaches this point and is
                // rejected.
                if (!hostSet) {
                    throw new MimeParseException("No valid sender host could be found");
                }

                // If 'by' is the last token, the receiver host stays null.
                if (index < split.length && token.equals("by")) {
                    token = split[index];
                    data.setReceiverHostName(token);
                }
            } else {
                throw new MimeParseException("Couldn't locate 'from' token");
            }

        } else {
            throw new MimeParseException("Couldn't parse header.  No tokens found");
        }

        // Resolve the IP now if we have to
        if (data.getSenderIPAddress() == null && data.getSenderHostName() != null) {
            try {

                InetAddress host = resolver.getByName(data.getSenderHostName());
                if (host != null) {
                    data.setSenderIPAddress(host.getHostAddress());
                } else {
                    data.setSenderIPAddress(data.getSenderHostName());
                }

            } catch (UnknownHostException e) {
                data.setSenderIPAddress(data.getSenderHostName());
            }
        }

        return data;
    }

    protected String[] split(String header) {

        String[] tokens = header.split(SPLIT_REGEX);

        return tokens;

    }

    private static boolean isIPAddress(String str) {
        if (str == null) {
            return false;
        }

        return DNSUtils.isIPAddress(str);
    }

}
