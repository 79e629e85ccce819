package com.obdavex.android.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class FYUtils {

	/**
	 * Seconds since the epoch as text, for example "1700000000".
	 */
	public static String getCurrentTimestamp() {
		// Integer division drops the milliseconds, so 1700000000999 ms gives "1700000000".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * Lower-case hex MD5 of every field sorted by key as key=value joined by '&' (a null value as
	 * empty text), followed by appKey: {b=2, a=1} with key "k" signs "a=1&b=2k".
	 */
	public static String generateSign(Map<String, String> params, String appKey) {
		StringBuilder buf = new StringBuilder();
		// The TreeMap copy sorts keys in natural String order, so the caller's map order never
		// changes the sign; a null key throws here.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (buf.length() > 0) {
				buf.append('&');
			}
			buf.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
		}
		buf.append(appKey);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(buf.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask gives 0..255, so a byte of -1 prints as "ff" and every byte as exactly
				// two digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected at run time.
			throw new IllegalStateException(e);
		}
	}
}
