package com.fenmeto.net;

import java.net.Socket;

/**
 * A socket handler that can read the input from a TCP connection for
 * a multi-threaded TCP Server
 * 
 */
public interface TCPMultiClientHandler {

  public void setSocket(Socket socket);
}
