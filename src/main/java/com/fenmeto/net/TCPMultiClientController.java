/*
 * Connects over RMI to a server-side controller registered at the given host and port under the
 * TCPMultiServerController class name, and forwards stop requests to it; the lookup happens once,
 * in the constructor.
 */
package com.fenmeto.net;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public class TCPMultiClientController {

  private InetAddress host;
  private int port;
  private TCPMultiServerRemoteController remoteController;

  public TCPMultiClientController(InetAddress host, int port)
          throws MalformedURLException, RemoteException, NotBoundException {
    this.host = host;
    this.port = port;

    // Builds //address:port/ followed by the fully qualified class name, using the host's literal
    // address rather than its name.
    String connectUrl = new StringBuilder("//").append(host.getHostAddress())
            .append(":").append(port).append("/")
            .append(TCPMultiServerController.class.getName()).toString();
    // Throws NotBoundException if nothing is bound under that name.
    remoteController
            = (TCPMultiServerRemoteController) Naming.lookup(connectUrl);
  }

  public void stop() throws RemoteException {
    remoteController.stop();
  }

  public InetAddress getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }
}
