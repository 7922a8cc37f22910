package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.util.Set;

/**
 * The servlet, JSP and HTTP visitors on real classes: valid bytecode whose entry methods call
 * RootTracer.
 */
class WebVisitorsTest {

	private static final ClassLoader LOADER = WebVisitorsTest.class.getClassLoader();

	@Test
	void servletEntryMethodsAreTopComponents() throws Exception {
		Set<String> calls = TransformSupport.verifiedCalls("example/ShopServlet", LOADER);
		assertTrue(calls.contains("doGet#topComponentMethodBegin"), calls.toString());
		assertTrue(calls.contains("price#pojoMethodBegin"), calls.toString());
		assertTrue(TransformSupport.verifiedCalls("javax/servlet/http/HttpServlet", LOADER).contains("service#topComponentMethodBegin"));
	}

	@Test
	void jspServiceIsTopComponent() throws Exception {
		Set<String> calls = TransformSupport.verifiedCalls("example/ShopPage", LOADER);
		assertTrue(calls.contains("_jspService#topComponentMethodBegin"), calls.toString());
	}

	@Test
	void httpUrlConnectionCallsAreTraced() throws Exception {
		Set<String> calls = TransformSupport.verifiedCalls("sun/net/www/protocol/http/HttpURLConnection", null);
		assertTrue(calls.contains("connect#httpUrlConnMethodBegin"), calls.toString());
		assertTrue(calls.contains("getInputStream#httpStreamMethodBegin"), calls.toString());
	}
}
