package com.fenmeto.net;

import java.net.InetAddress;

/**
 * A plugin interface to retrieve subnet information for the local device.
 * 
 * This is implemented as a plugin adapter to allow the use of several different
 * methods, thereby allowing the best one for the given platform to be used.
 * 
 */
public interface SubnetAdapter {

  /**
   * Returns the local subnet masks for the host
   * 
   * @return
   * @throws IPAddressException
   */
  public InetAddress[] getLocalSubnetMasks() throws IPAddressException;
  
}
