package com.fenmeto.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Makes message digests of bytes and streams.
 */
public interface Digester {

	/**
	 * The digest of the given bytes.
	 */
	byte[] digest(byte[] clear) throws NoSuchAlgorithmException;

	/**
	 * Copies in to out while digesting the bytes, and returns their digest.
	 */
	byte[] digestStream(InputStream in, OutputStream out) throws IOException, NoSuchAlgorithmException;
}
