package com.eg.agent.ux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.TransformSupport;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

/**
 * IC_<id> measures of IC_IDS: one takes the user name from a request parameter, for a list of URL
 * patterns; one takes the business context from a method argument, which the instrumented method
 * hands to the tracer.
 */
class BusinessContextMeasureTest {

	@Test
	void requestParameterMeasureIsRead() {
		Properties props = new Properties();
		props.setProperty("IC_IDS", "shopper");
		props.setProperty("IC_shopper", "Shopper~|~1~|~4~|~-~|~-~|~-~|~-1~|~true~|~false~|~true~|~user~|~/example/*,/shop/*");
		MeasureUtil.addMeasures(props);

		Measure measure = MeasureUtil.getRequestParamMeasureTable().get("shopper");
		assertTrue(measure.isUserNameField());
		assertEquals("user", measure.getSessionKey());
		assertEquals(Arrays.asList("/example/*", "/shop/*"), measure.getUrlPatterns());
	}

	@Test
	void methodArgumentMeasureInstrumentsTheMethod() throws Exception {
		ClassLoader loader = getClass().getClassLoader();
		TransformSupport.bytes("example/Checkout", loader); // the agent starts and reads conf/ first
		Properties props = new Properties();
		props.setProperty("IC_IDS", "items~|~item~|~address");
		props.setProperty("IC_items", "Items~|~2~|~1~|~example/Checkout~|~total~|~(int)~|~1~|~true~|~false~|~true~|~-~|~*");
		props.setProperty("IC_item", "Item~|~2~|~1~|~example/Checkout~|~describe~|~(java.lang.String)~|~1~|~true~|~false~|~true~|~-~|~*");
		// The address follows a long, which takes two local slots.
		props.setProperty("IC_address", "Address~|~2~|~1~|~example/Checkout~|~ship~|~(long,java.lang.String)~|~2~|~true~|~false~|~true~|~-~|~*");
		MeasureUtil.addMeasures(props);

		byte[] bytes = TransformSupport.transform("example/Checkout", loader);
		assertEquals("", TransformSupport.verify(bytes, loader));
		Set<String> calls = TransformSupport.tracerCalls(bytes);
		assertTrue(calls.contains("total#measureMethodBegin"), calls.toString());
		assertTrue(calls.contains("describe#measureMethodBegin"), calls.toString());
		assertTrue(calls.contains("ship#measureMethodBegin"), calls.toString());
	}
}
