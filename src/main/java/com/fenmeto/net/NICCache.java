package com.fenmeto.net;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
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
      // Filled aside and kept only once the interface is found, so a failed lookup is tried again
      // on the next call
      Set<String> ips = new LinkedHashSet<String>();
      ips.add("127.0.0.1");
      InetAddress[] nics = NetUtils.getLocalNics();
      if (nics == null) {
        return ips;
      }
      for (InetAddress nic : nics) {
        ips.add(nic.getHostAddress());
      }
      localIPs = ips;
    }
    return localIPs;
  }
}
