package com.fenmeto.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Utility methods for working with exception throwables
 *
 */
public class ErrorUtility {

	/**
	 * Get the hash of the error by combining the class names, methods, and line numbers
	 * then doing a SHA-1 hash on this
	 * We look all the way down the cause hierarchy
	 * @return The hex encoded hash of the error
	 * @throws NoSuchAlgorithmException 
	 */
	public static String getExceptionHash(Throwable error) throws NoSuchAlgorithmException {
		// Builds the key from exception class names and stack frames only. Messages are left out,
		// so errors differing only in message hash the same. Edits that move line numbers change
		// the hash.
		StringBuffer buffer = new StringBuffer();
		Throwable current = error;
		StackTraceElement[] elements = null;
		Throwable previous = null;
		// Stops at the end of the chain or at a throwable that is its own cause.
		while (current != null && (previous == null || !previous.equals(current))) {
			elements = current.getStackTrace();
			buffer.append(current.getClass().getName());
			for (int i = 0; i < elements.length; i++) {
				buffer.append(":");
				buffer.append(elements[i].getClassName());
				buffer.append(":");
				buffer.append(elements[i].getMethodName());
				buffer.append(":");
				buffer.append(elements[i].getLineNumber());
			}
			previous = current;
			current = current.getCause();
		}
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
        // The text is encoded with the platform default charset, so hashes can differ between
        // platforms with different defaults.
        byte[] bhash = digest.digest(buffer.toString().getBytes());
        String hash = new String(Hex.encodeHex(bhash));
        return hash;		
	}
	
	/**
	 * Get the specified cause of an exception, the easy way so that it returns the top most
	 * version specified.
	 * 
	 * We compare the class name of the exception with the name of the type looked for
	 * If this is not true we check the cause
	 * If the cause becomes null or equals the current exception we exit with null
	 * @param e
	 * @param cause
	 * @return
	 */
	public static Throwable getExceptionCauseByString(Throwable e, Class cause) {
		// Returns the outermost match. Returns null when nothing matches or e is null.
		Throwable nextCause = e;
		while (e != null) { //firstly do a test for null
			// Matches the exact class name only, so subclasses are not found, unlike
			// getExceptionCause.
			if (e.getClass().getName().equals(cause.getName())) {
				nextCause = e;
				break;
			} else if (e.getCause() == null || e.getCause() == e) {
				nextCause = null;
				break;
			}
			e = e.getCause();
		}
		return nextCause;
	}
	
	/**
	 * Get the specified cause of an exception, the easy way so that it returns the top most
	 * version specified.
	 * 
	 * We test if the exception is assignable to the particular type looked for
	 * If this is not true we check the cause
	 * If the cause becomes null or equals the current exception we exit with null
	 * @param e
	 * @param cause
	 * @return
	 */
	public static Throwable getExceptionCause(Throwable e, Class<?> cause) {
		Throwable nextCause = e;
		while (e != null) { //firstly do a test for null
			// Subclasses of the requested type also match.
			if (cause.isAssignableFrom(e.getClass())) {
				nextCause = e;
				break;
			} else if (e.getCause() == null || e.getCause() == e) {
				nextCause = null;
				break;
			}
			e = e.getCause();
		}
		return nextCause;
	}	
	
	public static boolean isCausedBy(Throwable e, Class<?> cause) {
		// e must not be null. Checks e itself before walking its causes.
		if (cause.isAssignableFrom(e.getClass())) {
			return true;
		} else {
			Throwable parent = e.getCause();
			while(parent != null) {
				if (cause.isAssignableFrom(parent.getClass())) {
					return true;
				}
				parent = parent.getCause();
			}
			return false;
		}
	}
}
