package com.eg.jtm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.EgClassFileTransformer;
import com.eg.agent.TransformSupport;
import com.eg.jtm.discovery.AutoDiscovery;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;

/**
 * The server type is found when a class that autodiscovery.props names is loaded, and not before.
 */
class ServerDiscoveryTest {

	@Test
	void listedClassTellsTheServerType() {
		Path home = TransformSupport.copyConf();
		PropsManager.EG_BTM_HOME = home.toString();
		PropsManager.setPropFileNames();
		PropsManager.loadPropsFromFile(false);
		EgClassFileTransformer transformer = TransformSupport.newTransformer(home);

		transformer.classNameBasedDiscovery("org/apache/catalina/core/StandardServer");
		assertFalse(AutoDiscovery.isServerNameFound());
		transformer.classNameBasedDiscovery("org/apache/catalina/startup/Catalina");
		assertTrue(AutoDiscovery.isServerNameFound());
	}
}
