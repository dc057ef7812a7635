/*
 * Joins two byte arrays into a new array, seq1 first; a null argument returns the other array
 * itself, and two nulls return null.
 */
package com.fenmeto.net.server.pop3;

public final class POP3Util
{
    public static byte[] concat(byte[] seq1, byte[] seq2)
    {
        if (seq1 == null)
        {
            return seq2;
        }
        if (seq2 == null)
        {
            return seq1;
        }

        byte[] buffer = new byte[seq1.length + seq2.length];
        System.arraycopy(seq1, 0, buffer, 0, seq1.length);
        System.arraycopy(seq2, 0, buffer, seq1.length, seq2.length);
        return buffer;
    }
}
