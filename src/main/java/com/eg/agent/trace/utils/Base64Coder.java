package com.eg.agent.trace.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Standard Base64 (RFC 4648) of the tokens sent to the browser.
 */
public final class Base64Coder {

	private Base64Coder() {
	}

	/**
	 * Encodes the UTF-8 bytes of the string, padded with '='.
	 */
	public static String encodeString(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
