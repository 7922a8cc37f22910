package com.eg.jtm.learning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.EgClassFileTransformer;
import com.eg.agent.TransformSupport;
import com.eg.jtm.PropsManager;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * Learning mode: a method learned as fast is written to learning.xml, and the agent started
 * again reads it back and leaves that method uninstrumented.
 */
class LearningModeTest {

	@Test
	void learnedMethodIsKeptAndLeftAloneAfterRestart() throws Exception {
		System.setProperty("eg.default.log.home", "true");
		Path home = TransformSupport.copyConf();
		Files.write(home.resolve("btmOther.props"), Arrays.asList("Learning_Mode=ON"), StandardOpenOption.APPEND);
		PropsManager.EG_BTM_HOME = home.toString();
		LearningProperties.getInstance();
		assertTrue(LearningProperties.isLearningMode());

		HashMap<String, Object> fastMethods = new HashMap<>();
		fastMethods.put("example/Checkout#total#(I)I", 1);
		new EgWorkerThread(null, fastMethods).run();
		String xml = new String(Files.readAllBytes(home.resolve("learning.xml")), StandardCharsets.UTF_8);
		assertTrue(xml.contains("example/Checkout") && xml.contains("total") && xml.contains("(I)I"), xml);

		EgClassFileTransformer restarted = TransformSupport.newTransformer(home);
		ClassLoader loader = getClass().getClassLoader();
		byte[] bytes = TransformSupport.transform(restarted, "example/Checkout", loader);
		assertEquals("", TransformSupport.verify(bytes, loader));
		Set<String> calls = TransformSupport.tracerCalls(bytes);
		assertTrue(calls.contains("validate#pojoMethodBegin"), calls.toString());
		assertFalse(calls.stream().anyMatch(call -> call.startsWith("total#")), calls.toString());
	}
}
