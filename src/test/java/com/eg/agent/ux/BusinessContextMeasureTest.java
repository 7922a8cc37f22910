package com.eg.agent.ux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Properties;

/**
 * An IC_<id> measure of IC_IDS that takes the user name from a request parameter, for a list of URL
 * patterns.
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
}
