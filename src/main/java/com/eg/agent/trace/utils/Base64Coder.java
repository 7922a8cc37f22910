package com.eg.agent.trace.utils;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 (RFC 4648) of the tokens sent to the browser.
 */
public final class Base64Coder {

	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private Base64Coder() {
	}

	/**
	 * Encodes the UTF-8 bytes of the string, padded with '='.
	 */
	public static String encodeString(String text) {
		byte[] in = text.getBytes(StandardCharsets.UTF_8);
		StringBuilder out = new StringBuilder((in.length + 2) / 3 * 4);
		for (int i = 0; i < in.length; i += 3) {
			int b0 = in[i] & 0xff;
			int b1 = i + 1 < in.length ? in[i + 1] & 0xff : 0;
			int b2 = i + 2 < in.length ? in[i + 2] & 0xff : 0;
			out.append(ALPHABET[b0 >>> 2]);
			out.append(ALPHABET[((b0 & 3) << 4) | (b1 >>> 4)]);
			out.append(i + 1 < in.length ? ALPHABET[((b1 & 0xf) << 2) | (b2 >>> 6)] : '=');
			out.append(i + 2 < in.length ? ALPHABET[b2 & 0x3f] : '=');
		}
		return out.toString();
	}
}
