/*
 * Detects a WebSphere server in two stages on its own thread. First, validateUsingSystemProperty
 * looks for any of a set of JVM system property keys. Only if one is found does run poll
 * AutoDiscovery every 10 seconds, until the platform MBean server reports ready or the time budget
 * runs out. Then, if AutoDiscovery holds a server connection, a "websphere" JMX domain confirms
 * the server: run records the server name and marks class-name discovery as done.
 */
package com.eg.jtm.discovery;

import com.eg.jtm.BTMLog;
import com.eg.jtm.BTMOffLoadConfig;

public class WebsphereDiscovery extends Thread {

	/**
	 * Set by run from AutoDiscovery's readiness check; once true it ends the polling loop.
	 */
	public boolean isPlatFormMbeanInitialized = false;

	@Override
	public void run() {

		// The poll budget is the configured maximum discovery wait less one minute. For a 300000
		// ms maximum that is 240000 ms, or 24 ten-second waits; a maximum of 60000 ms or less
		// leaves no budget, so the first pass breaks at once.
		long completeExecutionTime = BTMOffLoadConfig.getDiscoveryMaxWaitTime()
				- 60000L;
		long executedTime = 0;

		if (validateUsingSystemProperty()) {

			while (!isPlatFormMbeanInitialized) {
				try {

					isPlatFormMbeanInitialized = AutoDiscovery.isPlatFormMbeanInitilized();

					BTMLog.logger.info(
							"connection to Platform MBean Server and Platform MXBeans is not initialized waiting, wait time : {}",
							executedTime);

					// executedTime counts only the sleeps taken here, not real elapsed time.
					if (executedTime < completeExecutionTime) {
						executedTime = executedTime + 10000L;
						BTMLog.logger.info(
								"connection to Platform MBean Server and Platform MXBeans is not initialized waiting, wait time : {}",
								executedTime);
						AutoDiscovery.waitTime(10000L);
					} else {
						BTMLog.logger.info(
								"time out for Platform MBean Server and Platform MXBeans connection...");
						break;
					}
				} catch (Exception ignoredException) {
					// initialization problem , keep trying
					isPlatFormMbeanInitialized = false;
				}
			}

			// Reached after success or timeout alike, so the domain check runs whenever a
			// connection object exists.
			if (AutoDiscovery.getmServerConnection() != null) {

				// if system property validation is true . get basic details slowly
				BTMLog.logger.trace(
						"connection to Platform MBean Server and Platform MXBeans is initialized collecting details...");

				if (validateUsingMBeanServer() == true) {
					// validation complete , so setting server name
					AutoDiscovery.setServerName("WebSphere_server");
					AutoDiscovery.setStausOfClassNameDiscovery(true);
				}
			}
		}
	}

	private boolean validateUsingMBeanServer() {

		boolean websphereServer = false;
		String[] serverDomains;

		try {
			// here it's completed initialization of MBeanServerConnection , so get
			// serverConnection from AutoDiscovery .
			serverDomains = AutoDiscovery.getmServerConnection().getDomains();
			// if the server connection contains the websphere domain then it's a
			// web sphere application server.
			for (int i = 0; i < serverDomains.length; i++) {
				// Domains are compared case-insensitively and any one match is enough; if reading
				// the domains fails, the result stays false.
				if (serverDomains[i].equalsIgnoreCase("websphere")) {
					websphereServer = true;
				}
			}

		} catch (Exception error) {
			BTMLog.logger.error("exception while checking Platform MBean Server and Platform MXBeans Jboss {} ",
					error);
		}
		return websphereServer;
	}

	private boolean validateUsingSystemProperty() {

		// Any single key makes this return true, whatever the launcher check below finds.
		if (AutoDiscovery.isSystemPropertyKeyAvailable("was.install.root")
				|| AutoDiscovery.isSystemPropertyKeyAvailable("com.ibm.cpu.endian")
				|| AutoDiscovery.isSystemPropertyKeyAvailable("com.ibm.security.jgss.debug")
				|| AutoDiscovery.isSystemPropertyKeyAvailable("derby.system.home")
				|| AutoDiscovery.isSystemPropertyKeyAvailable("com.ibm.jcl.checkClassPath")
				|| AutoDiscovery.isSystemPropertyKeyAvailable("com.ibm.security.krb5.Krb5Debug")
				|| AutoDiscovery.isSystemPropertyKeyAvailable("com.ibm.oti.vm.bootstrap.library.path")
				|| AutoDiscovery.isSystemPropertyKeyAvailable("ibm.websphere.internalClassAccessMode")
				|| AutoDiscovery.isSystemPropertyKeyAvailable("com.ibm.util.extralibs.properties")
				|| AutoDiscovery.isSystemPropertyKeyAvailable("com.ibm.vm.bitmode")
				|| AutoDiscovery.isSystemPropertyKeyAvailable("com.ibm.oti.configuration")
				|| AutoDiscovery.isSystemPropertyKeyAvailable("osgi.configuration.area")) {

			String value = System.getProperty("sun.java.command");

			// The launch command only serves to set the server name early; the property may be
			// absent, hence the null guard.
			if (value != null && (value.indexOf("com.ibm.wsspi.bootstrap.WSPreLauncher") > -1
					|| value.indexOf("com.ibm.ws.bootstrap.WSLauncher") > -1
					|| value.indexOf("com.ibm.ws.runtime.WsServer") > -1)) {
				// setting server name
				AutoDiscovery.setServerName("WebSphere_server");
			}

			return true;
		}
		return false;
	}
}
