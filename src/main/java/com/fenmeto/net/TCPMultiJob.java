/*
 * Wraps one accepted socket as a WorkerJob for the thread framework; close closes that socket.
 * registerActiveHandler is empty, so handlers are not recorded, and only this package can
 * construct jobs.
 */
package com.fenmeto.net;

import com.fenmeto.event.EventHandler;
import com.fenmeto.thread.WorkerJob;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

public class TCPMultiJob extends WorkerJob implements Closeable {

  private static final long serialVersionUID = 1255408365268491958L;

  private final Socket socket;

  TCPMultiJob(Socket socket) {
    this.socket = socket;
  }

  public Socket getSocket() {
    return socket;
  }

  @Override
  public synchronized void registerActiveHandler(EventHandler handler) {
    
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }
}
