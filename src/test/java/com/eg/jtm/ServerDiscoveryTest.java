package com.eg.jtm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.EgClassFileTransformer;
import com.eg.agent.TransformSupport;
import com.eg.jtm.discovery.AutoDiscovery;
import com.eg.jtm.discovery.JbossDiscovery;

import org.junit.jupiter.api.Test;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * The server type is found when a class that autodiscovery.props names is loaded, and not before.
 * Its details come from the server's MBeans.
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

	@Test
	void jbossVersionIsKeptWithoutInvokerUrl() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		server.registerMBean(new StandardMBean(() -> "7.1.1", JbossServer.class), new ObjectName("jboss.system:type=Server"));
		AutoDiscovery.setmServerConnection(server);

		new JbossDetails().read();
		assertEquals("Jboss 7.1.1", AutoDiscovery.getServerNameWithVersion());
	}

	public interface JbossServer {
		String getVersionNumber();
	}

	private static class JbossDetails extends JbossDiscovery {
		void read() {
			getOtherDetailsUsingMBeanServer();
		}
	}
}
