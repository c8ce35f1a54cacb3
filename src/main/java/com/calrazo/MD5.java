/*
 * Hashes the string's UTF-8 bytes with MessageDigest and writes the 16-byte digest as hex; both
 * checked exceptions are rethrown as RuntimeException.
 */
package com.calrazo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * Lower-case hex of the MD5 of the UTF-8 bytes, always 32 characters.
	 */
	public static String getHashString(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(value.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Masking with 0xff maps a signed byte such as -1 to 255, printed as ff; %02x
				// keeps the leading zero, so 10 prints as 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
