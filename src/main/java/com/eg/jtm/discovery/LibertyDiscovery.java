/*
 * Detects Liberty from its JMX builder or log manager system property, then reads its version and
 * its default HTTP endpoint host and port from Liberty MBeans.
 */
package com.eg.jtm.discovery;

import com.eg.jtm.BTMLog;

import javax.management.ObjectName;

public class LibertyDiscovery extends DiscoveryBase {

	@Override
	public void run() {
		super.run();
	}

	@Override
	protected void getOtherDetailsUsingMBeanServer() {
		try {
			Object objVersion = AutoDiscovery.isAttributeAvailable("IBM WebSphere Liberty",
					new ObjectName("WebSphere:feature=kernel,name=ServerInfo"), "LibertyVersion");
			// Only a readable version sets the versioned name, which DiscoveryBase needs before it
			// stops polling.
			if (objVersion != null) {
				AutoDiscovery.setServerName("IBMWLP");
				AutoDiscovery.setServerNameWithVersion("IBM WebSphere Liberty/" + objVersion.toString());
			}

			ObjectName objName = new ObjectName("WebSphere:feature=channelfw,type=endpoint,name=defaultHttpEndpoint");
			Object objIpAddress = AutoDiscovery.isAttributeAvailable("IBM WebSphere Liberty", objName, "Host");
			Object objHttpPort = AutoDiscovery.isAttributeAvailable("IBM WebSphere Liberty", objName, "Port");

			String ipAddress = (String) (objIpAddress != null ? objIpAddress.toString() : "-");
			String httpPort = (String) (objHttpPort != null ? objHttpPort.toString() : "-");

			// The port is stored even as "-", but the IP only when read, so polling continues
			// while Host is unavailable.
			if (!ipAddress.equals("-")) {
				AutoDiscovery.setServerIP(ipAddress);
			}
			AutoDiscovery.setHttpServerPort(httpPort);
		} catch (Exception e) {
			BTMLog.logger.error("exception while checking Platform MBean Server and Platform MXBeans for Liberty {} ",
					e);
		}
	}

	@Override
	protected boolean validateUsingSystemProperty() {
		
		// Both comparisons ignore case, and equalsIgnoreCase returns false for an unset (null)
		// property, so no null check is needed.
		if ("com.ibm.ws.kernel.boot.jmx.internal.PlatformMBeanServerBuilder"
				.equalsIgnoreCase(System.getProperty("javax.management.builder.initial"))
				|| "com.ibm.ws.kernel.boot.logging.WsLogManager"
						.equalsIgnoreCase(System.getProperty("java.util.logging.manager"))) {
			AutoDiscovery.setServerName("IBMWLP");
			return true;
		} else {
			return false;
		}
	}

}
