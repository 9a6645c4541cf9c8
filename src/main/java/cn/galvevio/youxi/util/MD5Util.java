/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns the digest as hex; null is hashed like
 * the empty string.
 */
package cn.galvevio.youxi.util;

import java.security.MessageDigest;

public class MD5Util {
	/**
	 * 32位小写十六进制MD5
	 */
	public static String encrypt(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(str == null ? "" : str).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes from sign-extending, and %02x keeps
				// leading zeros, so a successful result is 32 characters long.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
