/*
 * Helpers for random strings, form-style URL encoding of UTF-8 bytes, and lowercase hex digests.
 * sha1 and md5 hash a string and pass the raw digest to hex_encoded, which maps each byte to two
 * characters taken from HEX.
 */
package com.selbero.azimov.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class MathUtil {

	static final String TAG = "Math";

	/**
	 * Shared by both random_string overloads.
	 */
	public static final Random RANDOM = new Random();

	final static String HEX = "0123456789abcdef";

	public static final String random_string(int len) {
		return random_string(len, len);
	}

	/**
	 * The length is picked uniformly from lo_len to hi_len inclusive: 3 and 5 give 3 plus
	 * nextInt(3), so 3 to 5 characters. A hi_len below lo_len makes nextInt throw. Each byte is 65
	 * to 122, 'A' through 'z', so the six ASCII symbols between 'Z' and 'a' can also appear.
	 */
	public static final String random_string(int lo_len, int hi_len) {
		StringBuffer result = new StringBuffer();

		int len = lo_len + RANDOM.nextInt(hi_len - lo_len + 1);

		for (int ii = 0; ii < len; ii++) {
			result.append(new String(new byte[] { (byte) (RANDOM.nextInt(58) + 65) }));
		}
		return result.toString();
	}

	/**
	 * Spaces become '+', and ASCII letters, digits and ".-~_" pass through unchanged. Every other
	 * UTF-8 byte becomes %XX in uppercase, so "a b/é" gives "a+b%2F%C3%A9".
	 */
	public static final String url_encoded(String value) {
		StringBuffer buf = new StringBuffer();
		byte[] utf;

		try {
			utf = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			utf = value.getBytes();
			Logger.e(TAG + ".url_encoded(" + value + ")", e.toString());
		}

		int count = utf.length;

		for (int i = 0; i < count; i++) {
			// Masking with 0xff maps negative bytes to 128..255, so each byte of a multibyte
			// character is encoded on its own.
			char b = (char) (utf[i] & 0xff);
			if (b == ' ') {
				buf.append('+');
			} else if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || Character.isDigit(b)
					|| ".-~_".indexOf(b) >= 0) {
				buf.append(b);
			} else {
				buf.append('%');
				// toHexString drops leading zeros, so byte 0x0A needs this pad to come out as
				// "%0A".
				if (b < 0x10) {
					buf.append('0');
				}
				buf.append(Integer.toHexString(b).toUpperCase());
			}
		}
		return buf.toString();
	}

	public final static String hex_encoded(byte[] data) {
		int nth = 0;
		int count = data.length;

		byte[] result = new byte[data.length * 2];

		for (int ii = 0; ii < count; ii++) {
			byte datum = data[ii];

			// The mask after the shift removes sign extension, so byte -1 yields "ff" rather than
			// an index outside HEX.
			result[nth++] = (byte) HEX.charAt((datum >> 4) & 0x0f);
			result[nth++] = (byte) HEX.charAt(datum & 0x0f);
		}
		return new String(result);
	}

	
	public static String sha1(String s) {
		String returnValue = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.reset();
			// getBytes() uses the platform default charset. If the algorithm is unavailable, the
			// method returns "".
			digest.update(s.getBytes());
			byte[] raw = digest.digest();

			returnValue = hex_encoded(raw);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	public final static String md5(String s) {
		String returnValue = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(s.getBytes());
			byte[] raw = digest.digest();

			returnValue = hex_encoded(raw);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

}
