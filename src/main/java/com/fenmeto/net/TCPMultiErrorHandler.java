package com.fenmeto.net;

/**
 * This is a very simple interface that can handle exceptions thrown by the
 * TCP worker that would otherwise not be handled
 * 
 */
public interface TCPMultiErrorHandler {
  /**
   * Handles the provided error (typically logging)
   *
   * @param error
   */
  void handleException(Throwable error);

}
