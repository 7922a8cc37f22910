package com.eg.rum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * With RUM_BTM_FLAG the response carries the Server-Timing header and the EGRUM_BTM correlation
 * value: trace id, time, JVM GUID and the Base64 of the session and debug ids.
 */
class RumCorrelationTest {

	/** Stands in for the HttpServletResponse, which the helper calls by reflection. */
	public static class Response {
		final Map<String, String> headers = new HashMap<>();

		public void addHeader(String name, String value) {
			headers.put(name, value);
		}

		public void setHeader(String name, String value) {
			headers.put(name, value);
		}
	}

	@Test
	void correlationHeaderCarriesTheEncodedSession() {
		Response response = new Response();
		RumBtmIntegrationHelper.setIntegrationCookie(response, null, "trace-1", "42", "/", true, "ABCDEFGHIJ", "dbg", "xy");

		assertEquals("eg-btm-guid;desc=\"trace-1\";dur=42", response.headers.get("Server-Timing"));
		String[] fields = response.headers.get("EGRUM_BTM").split("\\|\\|");
		assertEquals(4, fields.length);
		assertEquals("trace-1", fields[0]);
		assertEquals("42", fields[1]);
		assertEquals("ABCDEFGxyHIJ#|#dbg", new String(Base64.getDecoder().decode(fields[3]), StandardCharsets.UTF_8));
	}
}
