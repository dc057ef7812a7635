/*
 * Static helpers for the networking code: big-endian int packing, minimal two's-complement long
 * packing, length-prefixed stream framing built from those, dotted-octet masking, lookup of local
 * interface addresses, and text checks for private IPv4 ranges. prepareFiniteStream puts a header
 * from intToByte or longToByte in front of the caller's stream, and getLocalNic reads the result
 * of getLocalNics.
 */
package com.fenmeto.net;

import com.fenmeto.util.EmptyUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public final class NetUtils {


  public static byte[] intToByte(int i) {
    byte[] data = new byte[4];
    return intToByte(i, data, 0);
  }

  /**
   * Writes big-endian into data[index] to data[index + 3], so data needs four free bytes from
   * index; for example, 0x01020304 gives 1, 2, 3, 4.
   */
  public static byte[] intToByte(int i, byte[] data, int index) {
    data[index] = (byte) ((i >>> 24) & 0xFF);
    data[index + 1] = (byte) ((i >>> 16) & 0xFF);
    data[index + 2] = (byte) ((i >>> 8) & 0xFF);
    data[index + 3] = (byte) i;
    return data;
  }

  /**
   * Masking each byte with 0xFF stops sign extension; without it a byte of -1 would set every high
   * bit before the shift and spoil the result.
   */
  public static int byteToInt(byte[] bytes) {
    int j1 = (bytes[0] & 0xFF) << 24;
    int j2 = (bytes[1] & 0xFF) << 16;
    int j3 = (bytes[2] & 0xFF) << 8;
    int j4 = bytes[3] & 0xFF;
    return j1 | j2 | j3 | j4;
  }

  /**
   * Returns the shortest two's-complement big-endian form, so the length varies: 300 gives 0x01,
   * 0x2C and -1 gives a single 0xFF byte.
   */
  public static byte[] longToByte(long l) {
    BigInteger bi = BigInteger.valueOf(l);
    return bi.toByteArray();
  }

  /**
   * Example with an 8-byte array and -2: longBytes is one 0xFE byte, the first seven slots become
   * 0xFF and the last becomes 0xFE.
   */
  public static byte[] longToByte(long l, byte[] data) {
    BigInteger bi = BigInteger.valueOf(l);
    byte[] longBytes = bi.toByteArray();
    // right-aligned and sign-filled, so byteToLong gives the value back
    Arrays.fill(data, 0, data.length - longBytes.length, (byte) (l < 0 ? -1 : 0));
    System.arraycopy(longBytes, 0, data, data.length - longBytes.length, longBytes.length);
    return data;
  }

  /**
   * Reads data as signed big-endian, so a leading 0xFF byte makes a negative value; longValue
   * keeps only the low 64 bits when data holds more.
   */
  public static long byteToLong(byte[] data) {
    BigInteger bi = new BigInteger(data);
    return bi.longValue();
  }

  /**
   * The header is always four bytes; the length is only written, and the returned stream does not
   * cut in down to that many bytes.
   */
  public static InputStream prepareFiniteStream(InputStream in,
          int length) {
    byte[] len = intToByte(length);
    ByteArrayInputStream bin = new ByteArrayInputStream(len);
    return new SequenceInputStream(bin, in);
  }

  /**
   * The header is a four-byte count followed by the minimal length bytes: a length of 300 gives 0,
   * 0, 0, 2, 0x01, 0x2C before the data.
   */
  public static InputStream prepareFiniteStream(InputStream in,
          long length) {
    byte[] len = longToByte(length);
    byte[] longLen = intToByte(len.length);
    byte[] header = new byte[len.length + longLen.length];
    System.arraycopy(longLen, 0, header, 0, longLen.length);
    System.arraycopy(len, 0, header, longLen.length, len.length);
    ByteArrayInputStream bin = new ByteArrayInputStream(header);
    return new SequenceInputStream(bin, in);
  }

  public static String applySubnetMask(String ip, String mask) throws IPAddressException {
    short[] ipArray = octetStringIntoShortArray(ip);
    short[] maskArray = octetStringIntoShortArray(mask);
    short[] masked = null;

    if (ipArray.length != maskArray.length) {
      throw new IPAddressException(
              "Cannot mask IPs of different lengths");
    }
    masked = new short[ipArray.length];

    for (int i = 0; i < masked.length; i++) {
      masked[i] = (short) (ipArray[i] & maskArray[i]);
    }
    return octetArrayToString(masked);
  }

  /**
   * A short holds 0 to 255 without the negative values a byte would give from 128 up; a
   * non-numeric or empty part throws NumberFormatException, not IPAddressException.
   */
  public static short[] octetStringIntoShortArray(String octets) throws IPAddressException {
    String[] split = octets.split("\\.");
    short[] aResults = new short[split.length];
    for (int i = 0; i < split.length; i++) {
      int octet = Integer.parseInt(split[i]);
      if (octet > 0xFF || octet < 0) {
        throw new IPAddressException("Address contain invalid octet "
                + octet);
      }
      aResults[i] = (short) octet;
    }
    return aResults;
  }

  public static String octetArrayToString(short[] aOctets) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < aOctets.length; i++) {
      sb.append(aOctets[i]);
      if (i < aOctets.length - 1) {
        sb.append('.');
      }
    }
    return sb.toString();
  }

  public static InetAddress[] getLocalNics() throws SocketException,
          UnknownHostException {
    // No interface holds the local host's address when its name resolves elsewhere; null is
    // returned then
    NetworkInterface local = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
    // Only the addresses of the one interface bound to the local host's address are gathered, not
    // those of every interface.
    Enumeration<InetAddress> nics = (local == null) ? null : local.getInetAddresses();
    if (nics != null) {
      InetAddress nic = null;
      List<InetAddress> vNics = new Vector<InetAddress>(3);
      while (nics.hasMoreElements()) {
        nic = nics.nextElement();
        vNics.add(nic);
      }
      return vNics.toArray(new InetAddress[vNics.size()]);
    } else {
      return null;
    }
  }

  /**
   * Returns the first address from getLocalNics, or null when there is none.
   */
  public static InetAddress getLocalNic() throws SocketException,
          UnknownHostException {
    InetAddress nic = null;
    InetAddress[] arrNics = getLocalNics();
    if (arrNics != null && arrNics.length > 0) {
      nic = arrNics[0];
    }
    return nic;
  }
  
  /**
   * Helper method to evaluate private IPv4 addresses
   * see RFC1918
   * 
   * @param ipAddress4     IP Address
   * @param includeLoopBack
   * @return true if input is a private IP
   */
  public static boolean isPrivateIPv4(String ipAddress4, boolean includeLoopBack){
    if (EmptyUtil.isEmpty(ipAddress4)) { 
      // null or empty are not valid private addresses
      return false; 
    }
    if(includeLoopBack && ipAddress4.indexOf("127.0.0.") >-1){
      // loopback 127.0.0.1 to 127.0.0.255 
      return true;
    }
    
    // The prefix is checked as text only; the remaining octets are not parsed.
    if(ipAddress4.startsWith("10.")){
      // 10.0.0.0 to 10.255.255.255
      return true;
    }
    
    if(ipAddress4.startsWith("192.168.")){
      // 192.168.0.0 to 192.168.255.255
      return true;
    }
    
    if(ipAddress4.length() >= 10 && ipAddress4.startsWith("172.")){
      // 172.16.0.0 to 172.31.255.255
      try {
        String next = ipAddress4.substring(4);
        // With no second dot, indexOf gives -1, substring throws, and the catch returns false.
        next = next.substring(0,next.indexOf('.'));
        int nextByte = Integer.parseInt(next);               
        if(nextByte >= 16 && nextByte <= 31)
          return true;
        else
          return false;
      } catch (IndexOutOfBoundsException ie){
        return false;
      } catch (NumberFormatException ne){
        return false;
      }
    }
    return false;
  }

}
