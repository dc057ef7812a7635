/*
 * Describes one network endpoint: an InetAddress and port, a protocol name from the constants
 * below, and an optional user name, password and authentication flag. The fields are plain
 * settable values with no checks between them, and authenticationRequired stays false until it is
 * set.
 */
package com.fenmeto.net;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Represents a network location and the necessary credentials to access the
 * resource
 * 
 */
public class Server implements Serializable, Cloneable {

  private static final long serialVersionUID = 3748550852174520866L;
  
  // supported protocol types
  public static final String HTTP = "http";
  public static final String FTP = "ftp";
  public static final String SMTP = "smtp";
  public static final String FILE = "file";
  public static final String RMI = "rmi";
  public static final String TCP = "tcp";
  public static final String CUSTOM = "custom";

  protected InetAddress host;

  protected int port;
  
  protected String protocol;

  protected String userName;

  protected String password;

  private boolean authenticationRequired = false;

  /**
   * Leaves host null and port 0 until the setters are called; toString then falls back to Object's
   * form.
   */
  public Server() {

  }

  public Server(InetAddress host, int port) {
    this.host = host;
    this.port = port;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int accessPort) {
    this.port = accessPort;
  }

  public void setUserName(String accessAccountName) {
    this.userName = accessAccountName;
  }

  public void setPassword(String accessPassword) {
    this.password = accessPassword;
  }

  public InetAddress getHost() {
    return host;
  }

  public void setHost(InetAddress networkAddress) {
    this.host = networkAddress;
  }

  public boolean isAuthenticationRequired() {
    return authenticationRequired;
  }

  public void setAuthenticationRequired(boolean authenticationRequired) {
    this.authenticationRequired = authenticationRequired;
  }

  @Deprecated
  public String getProtocol() {
    return this.protocol;
  }

  @Deprecated
  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  /**
   * Object.clone copies every field by reference, so the host and the strings are shared with the
   * copy.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
  
  @Override
  public String toString(){
    if(host != null){
      return host.toString() +":"+ port;
    }
    else
      return super.toString();
  }
}
