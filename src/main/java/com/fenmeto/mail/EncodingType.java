/*
 * Names of MIME Content-Transfer-Encoding values. VALID_TX_ENC holds all eight names and is sorted
 * once when the class loads, so lookups can use Arrays.binarySearch.
 */
package com.fenmeto.mail;

import java.util.Arrays;

public class EncodingType {

  public static final String ENC_7BIT = "7bit";
  public static final String ENC_8BIT = "8bit";
  public static final String ENC_BASE64 = "base64";
  public static final String ENC_QUOTED_PRINTABLE = "quoted-printable";
  public static final String ENC_UUENCODE = "uuencode";
  public static final String ENC_X_UUENCODE = "x-uuencode";
  public static final String ENC_X_UUE = "x-uue";
  public static final String ENC_BINARY = "binary";

  public static String[] VALID_TX_ENC = { ENC_7BIT, ENC_8BIT, ENC_BASE64, ENC_QUOTED_PRINTABLE, ENC_UUENCODE, ENC_X_UUENCODE, ENC_X_UUE, ENC_BINARY };

  static {
    // Sorting happens during class initialization, before any code can read the array.
    Arrays.sort(VALID_TX_ENC);
  }

  private EncodingType() {

  }

}
