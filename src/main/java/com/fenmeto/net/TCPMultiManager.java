/*
 * ThreadManager subclass adding only constructors; the named one passes its name upward.
 */
package com.fenmeto.net;

import com.fenmeto.thread.ThreadManager;

public class TCPMultiManager extends ThreadManager {

  public TCPMultiManager(String name) {
    super(name);
  }

  public TCPMultiManager() {
  }
}
