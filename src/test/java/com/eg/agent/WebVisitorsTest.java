package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.jtm.BTMUtils;
import com.eg.jtm.LongRunningTrackerThread;
import com.eg.jtm.MethodEventProcessor;
import com.eg.jtm.MethodInfo;
import com.eg.jtm.RequestIdentifier;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The servlet, JSP and HTTP visitors on real classes: valid bytecode whose entry methods call
 * RootTracer. A request still running at the stalled threshold is ended and reported as stalled.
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

	@Test
	void stalledRequestIsEndedAndReported() {
		Map<String, Object> props = new HashMap<>();
		props.put("requestID", "/shop/slow @ now");
		assertTrue(MethodEventProcessor.eventStarted(null, props, "HTTPSERVLET", "example/ShopServlet", "doGet", "()V", BTMUtils.getTimeStamp(), "/shop/*"));
		RequestIdentifier request = MethodEventProcessor.getRequestIdentifier();
		MethodInfo root = request.getRootMinfo();

		// What the scheduler runs once the threshold is reached, here on a JVM that keeps
		// java.lang closed to reflection.
		new LongRunningTrackerThread(request, null, null, Thread.currentThread()).run();
		assertTrue(root.isCompleted() && root.isStalled());
		assertNull(MethodEventProcessor.getRequestIdentifier());
	}
}
