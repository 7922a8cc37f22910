/*
 * Checks lazy instrumentation at the transformer level, without a separate JVM: the same class is
 * transformed once inside a one-second lazy period and once after it.
 */
package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.jtm.PropsManager;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * A class listed in lazy.retransform.packages is left alone when it loads during the lazy period,
 * and instrumented when it loads after it.
 */
class LazyInstrumentationTest {

	@Test
	void listedClassIsLeftAloneOnlyDuringTheLazyPeriod() throws Exception {
		ClassLoader loader = getClass().getClassLoader();
		Path home = TransformSupport.copyConf();
		Files.write(home.resolve("exclude.props"), Arrays.asList("lazy.retransform.packages=example/Checkout"), StandardOpenOption.APPEND);
		// The period is set as a system property before the props are reloaded and before the
		// transformer is built, so both see it.
		System.setProperty("LazyTimePeriod", "1");
		PropsManager.updateOtherBTMProps();
		EgClassFileTransformer transformer = TransformSupport.newTransformer(home);

		assertArrayEquals(TransformSupport.bytes("example/Checkout", loader), TransformSupport.transform(transformer, "example/Checkout", loader));
		// 2.5 seconds is well past the 1-second period, so the second transform must insert the
		// POJO begin call into total.
		Thread.sleep(2500);
		byte[] late = TransformSupport.transform(transformer, "example/Checkout", loader);
		assertTrue(TransformSupport.tracerCalls(late).contains("total#pojoMethodBegin"));
	}
}
