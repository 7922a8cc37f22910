package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.jtm.EgCustomPointCutManager;

import org.junit.jupiter.api.Test;

import java.util.Properties;
import java.util.Set;

/**
 * Application classes get a custom pointcut where a POINTCUT key names the method, POJO tracing
 * elsewhere; classes listed in exclude.pojo are left alone.
 */
class PojoPointcutTest {

	private static final ClassLoader LOADER = PojoPointcutTest.class.getClassLoader();

	@Test
	void customPointcutAndPojoMethods() throws Exception {
		Properties props = new Properties();
		props.setProperty("POINTCUT_Billing", "Billing#example/Checkout:total:(I)I");
		EgCustomPointCutManager.getInstance().assembleCustomPointcutData(props);

		byte[] bytes = TransformSupport.transform("example/Checkout", LOADER);
		assertEquals("", TransformSupport.verify(bytes, LOADER));
		Set<String> calls = TransformSupport.tracerCalls(bytes);
		assertTrue(calls.contains("total#customPointCutMethodBegin"), calls.toString());
		assertTrue(calls.contains("validate#pojoMethodBegin"), calls.toString());

		Class<?> checkout = TransformSupport.transformingLoader(LOADER, "example.Checkout").loadClass("example.Checkout");
		assertEquals(true, checkout.getMethod("validate").invoke(checkout.getConstructor().newInstance()));
	}

	@Test
	void excludedPojoIsLeftAlone() throws Exception {
		String excluded = "org/h2/util/StringUtils";
		assertArrayEquals(TransformSupport.bytes(excluded, LOADER), TransformSupport.transform(excluded, LOADER));
	}
}
