/*
 * Thin static wrapper over android.util.Base64; decode keeps the decoder's
 * IllegalArgumentException as the cause of the IOException it throws, so the original message
 * stays available.
 */
package com.calrazo;

import java.io.IOException;

/**
 * Standard Base64 (padded, no line breaks) for byte arrays.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Bad input is reported as an IOException.
	 */
	public static byte[] decode(byte[] source) throws IOException {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid Base64 data", e);
		}
	}
}
