/*
 * Contract for parsing one Received header value, resolving hosts through the given resolver.
 */
package com.fenmeto.mime;

public interface IReceivedHeaderParser {

    public IReceivedHeaderParserData parse(String header, IInetAddressResolver resolver)
            throws MimeParseException;

}
