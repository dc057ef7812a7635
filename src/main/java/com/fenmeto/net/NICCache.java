package com.fenmeto.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Cache IP information about the current node
 * 
 */
public final class NICCache {

  private Set<String> localIPs;

  private static final NICCache instance = new NICCache();

  public static final NICCache getInstance() {
    return instance;
  }

  public synchronized Set<String> getLocalIPs() throws SocketException,
          UnknownHostException {
    if (localIPs == null) {
      localIPs = new LinkedHashSet<String>();
      localIPs.add("127.0.0.1");
      Enumeration<InetAddress> nics = NetworkInterface.getByInetAddress(
              InetAddress.getLocalHost()).getInetAddresses();
      InetAddress nic = null;
      while (nics.hasMoreElements()) {
        nic = nics.nextElement();
        localIPs.add(nic.getHostAddress());
      }
    }
    return localIPs;
  }
}
