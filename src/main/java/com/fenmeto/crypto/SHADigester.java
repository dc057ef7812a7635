package com.fenmeto.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class used to create SHA digests.
 */
public class SHADigester implements Digester {
		
	/**
	 * In the standard JCA providers "SHA" names SHA-1, giving a 20-byte digest.
	 */
	private static final String DIGEST_ALGORITHM = "SHA";
	
	/**
	 * Read size for digestStream. The field is not final, so a change affects every later call.
	 */
	public static int BUFFER = 1024; 

	/**
	 * Digest the passed bytes and return the digested bytes.
	 * @param clear - bytes to digest 
	 * @return the digested bytes
	 * @throws NoSuchAlgorithmException if JVM encounters an error trying to create 
	 * the digest algorithm using the specifed <code>DIGEST_ALGORITHM</code>
	 */
	@Override
	public byte[] digest(byte[] clear) throws NoSuchAlgorithmException {
        // A new MessageDigest per call keeps concurrent callers from sharing digest state.
        MessageDigest digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
        digest.update(clear);
        return digest.digest(); //only place we digest
	}
    
    /**
     * Digest a stream of bytes
     * @param in - stream to digest
     * @param out - output stream the bytes are written through while being digested.
     * @return the digest of the bytes read
     * @throws IOException if an IO error occurs.
     * @throws NoSuchAlgorithmException if the digest algorithm cannot be obtained
     */
    @Override
    public byte[] digestStream(InputStream in, OutputStream out) throws IOException, NoSuchAlgorithmException {
        byte[] buffer = new byte[BUFFER];
        int len;
        // Bytes reach out unchanged. Neither stream is flushed or closed here; the caller owns
        // both.
        DigestOutputStream cOut = new DigestOutputStream(out, MessageDigest.getInstance(DIGEST_ALGORITHM));
        while ((len = in.read(buffer, 0, BUFFER)) != -1) {
            cOut.write(buffer, 0, len);
        }
        return cOut.getMessageDigest().digest();
    }
    
}
