/*
 * Looks up one address or all addresses of a host; GenericReceivedHeaderParser calls getByName to
 * fill in a missing sender IP.
 */
package com.fenmeto.mime;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves an InetAddress
 */
public interface IInetAddressResolver {

    public InetAddress getByName(String host) throws UnknownHostException;

    public InetAddress[] getAllByName(String host) throws UnknownHostException;
}
