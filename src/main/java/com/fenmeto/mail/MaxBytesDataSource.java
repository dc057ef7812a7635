/*
 * Wraps another DataSource and delegates everything to it, except that reading goes through a
 * MaxBytesInputStream built with the given max.
 */
package com.fenmeto.mail;

import com.fenmeto.io.MaxBytesInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class MaxBytesDataSource implements DataSource  {

  private DataSource source;
  private long max = Long.MAX_VALUE;


  public MaxBytesDataSource(DataSource s, long max) {
    this.source = s;
    this.max = max;
  }

  public String getContentType(){
    return this.source.getContentType();
  }

  public InputStream getInputStream() throws IOException{
    InputStream in = this.source.getInputStream();
    // A max of zero or less leaves the stream unwrapped, so nothing limits it.
    if(max > 0)
      in = new MaxBytesInputStream(in, max);
    return in;

  }

  public String getName(){
    return this.source.getName();
  }

  /**
   * Writing is passed straight through with no cap.
   */
  public OutputStream getOutputStream() throws IOException{
    return this.source.getOutputStream();
  }
}
