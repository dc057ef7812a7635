/*
 * Reads lines byte by byte from the wrapped stream, turning each byte into one char.
 */
package com.fenmeto.net.server.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is a byte oriented InputStream reader designed for reading lines.
 */
public class LineReaderStream extends FilterInputStream {

  public LineReaderStream( InputStream in ) {
    super(in);
  }

  public String readLine(boolean eatLineBreaks) throws IOException {
    // Null comes back only when the first read hits end of stream; if eatLineBreaks skips to the
    // end, the result is empty.
    int data = read();
    int lastData = data;
    if (data != -1) {
      StringBuffer buffer = new StringBuffer();
      /* Skip leading line breaks. */
      if (eatLineBreaks) {
        while (data == '\r' || data == '\n') {
          data = read();
        }
        if (data == -1) {
          return buffer.toString();
        }
      }
      do {
        // A line ends only at a \r\n pair, and lone breaks are dropped: "a\nb\r\n" gives "ab".
        if (data == '\n') {
          if (lastData == '\r') break;
        } else if (data != '\r') {
          buffer.append((char) data);
        }
        lastData = data;
        data = read();
      } while ( data != -1);
      return buffer.toString();
    } else {
      return null;
    }
  }
}
