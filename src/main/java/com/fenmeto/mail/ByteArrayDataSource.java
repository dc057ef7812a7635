/*
 * DataSource over an in-memory byte array. getInputStream always reads the current array, while
 * getOutputStream starts a new buffer. Bytes written to that buffer become the data only when
 * getData is called, so earlier reads still see the old array.
 */
package com.fenmeto.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class ByteArrayDataSource implements DataSource {

  private byte[] data;
  private ByteArrayOutputStream bout = null;
  private String name;
  private String contentType;

  public ByteArrayDataSource(byte[] data) {
    this.data = data;
  }

  public String getContentType() {
    return contentType;
  }

  public InputStream getInputStream() throws IOException {
    return new ByteArrayInputStream(data);
  }

  public String getName() {
    return name;
  }

  public OutputStream getOutputStream() throws IOException {
    bout = new ByteArrayOutputStream();
    return bout;
  }

  /**
   * Each call takes a fresh snapshot of the output buffer, if one exists, and replaces the stored
   * array with it.
   */
  public byte[] getData() {
    if(bout != null) {
      this.data = bout.toByteArray();
    }
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setName(String name) {
    this.name = name;
  }

}
