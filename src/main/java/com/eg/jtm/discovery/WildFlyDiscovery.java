/*
 * Overrides DiscoveryBase to recognise JBoss EAP or WildFly. validateUsingSystemProperty accepts
 * the server on any of four JBoss system properties and records a provisional JBoss name.
 * getOtherDetailsUsingMBeanServer reads the product name and version from the management-root
 * MBean, or failing that the release version, to choose between WildFly and JBoss naming and to
 * build a name-with-version. It then reads the bound address and four socket-binding ports into
 * AutoDiscovery.
 */
package com.eg.jtm.discovery;

import com.eg.jtm.BTMLog;

import java.util.StringTokenizer;

import javax.management.ObjectName;

public class WildFlyDiscovery extends DiscoveryBase {

	@Override
	public void run() {
		super.run();
	}

	@Override
	protected void getOtherDetailsUsingMBeanServer() {

		try {

			ObjectName jbossObjectName = new ObjectName("jboss.as:management-root=server");

			// if object found get more attributes from object.

			Object value = AutoDiscovery.isAttributeAvailable("[WildFly/EAP Server]", jbossObjectName, "productName");
			Object productVersion = AutoDiscovery
					.isAttributeAvailable("[WildFly/EAP Server]", jbossObjectName, "productVersion");

			String serverVersion = null;

			// Both attributes must be present: product name "WildFly Full" with version
			// "10.1.0.Final" gives "WildFly Full/10.1.0.Final", and because the lower-cased name
			// contains "wildfly", the server name becomes WildFly.
			if (value != null && productVersion != null) {
				serverVersion = value.toString() + "/" + productVersion.toString();
				AutoDiscovery.setServerNameWithVersion(serverVersion);

				if (value.toString().toLowerCase().indexOf("wildfly") > -1) {
					AutoDiscovery.setServerName("WildFly");
				}

			} else {
				// Without both product attributes only releaseVersion is tried; if it is also
				// null, the name-with-version is left unset here.
				value = AutoDiscovery.isAttributeAvailable("[WildFly/EAP Server]", jbossObjectName, "releaseVersion");

				serverVersion = value != null ? value.toString() : "-";
				if (!serverVersion.equals("-")) {
					// The major version is the text before the first dot: "10.1.0.Final" gives 10
					// and WildFly naming, while "7.1.1" gives 7 and Jboss naming. A non-numeric
					// leading token throws; the outer catch logs it, and the socket-binding reads
					// below are then skipped.
					int majorVersion = Integer.parseInt(new StringTokenizer(serverVersion, ".").nextToken());
					if (majorVersion > 7) {
						AutoDiscovery.setServerName("WildFly");
						AutoDiscovery.setServerNameWithVersion("WildFly/" + serverVersion);

					} else {
						AutoDiscovery.setServerNameWithVersion("Jboss/" + serverVersion);
						// the server name is already set in validateUsingSystemProperty
					}
				}
			}

			ObjectName managementHttpName = new ObjectName(
					"jboss.as:socket-binding-group=standard-sockets,socket-binding=management-http");
			ObjectName managementHttpsName = new ObjectName(
					"jboss.as:socket-binding-group=standard-sockets,socket-binding=management-https");
			ObjectName httpName = new ObjectName(
					"jboss.as:socket-binding-group=standard-sockets,socket-binding=http");
			ObjectName httpsName = new ObjectName(
					"jboss.as:socket-binding-group=standard-sockets,socket-binding=https");
			// A null result from any of these reads is mapped to "-" below.
			value = AutoDiscovery.isAttributeAvailable("[WildFly/EAP Server]", managementHttpName, "boundAddress");

			Object managementHttpPort = AutoDiscovery
					.isAttributeAvailable("[WildFly/EAP Server]", managementHttpName, "boundPort");
			Object managementHttpsPort = AutoDiscovery
					.isAttributeAvailable("[WildFly/EAP Server]", managementHttpsName, "boundPort");
			Object httpPort = AutoDiscovery.isAttributeAvailable("[WildFly/EAP Server]", httpName, "boundPort");
			Object httpsPort = AutoDiscovery.isAttributeAvailable("[WildFly/EAP Server]", httpsName, "boundPort");

			String serverIP = value != null ? value.toString() : "-";
			String mgmttHTTPport = managementHttpPort != null ? managementHttpPort.toString() : "-";
			String mgmttHTTPSport = managementHttpsPort != null ? managementHttpsPort.toString() : "-";
			String httpport = httpPort != null ? httpPort.toString() : "-";
			String httpsport = httpsPort != null ? httpsPort.toString() : "-";

			// The server IP is stored only when found, whereas all four ports are stored even as
			// "-".
			if (!serverIP.equals("-")) {
				AutoDiscovery.setServerIP(serverIP);
			}

			AutoDiscovery.setHttpServerPort(httpport);
			AutoDiscovery.setHttpsServerPort(httpsport);

			AutoDiscovery.setManagmentHttpServerPort(mgmttHTTPport);
			AutoDiscovery.setManagmentHttpsServerPort(mgmttHTTPSport);

		} catch (Exception error) {

			BTMLog.logger.error("exception while checking Platform MBean Server and Platform MXBeans JbossEAP/WildFly {} ",
					error);
		}
	}

	@Override
	protected boolean validateUsingSystemProperty() {

		// Any one of these keys is enough; the name recorded here can later be changed to WildFly
		// by getOtherDetailsUsingMBeanServer.
		if (AutoDiscovery.isSystemPropertyKeyAvailable("org.jboss.boot.log.file")
				|| AutoDiscovery.isSystemPropertyKeyAvailable("org.jboss.resolver.warning")
				|| AutoDiscovery.isSystemPropertyKeyAvailable("jboss.modules.policy-permissions")
				|| AutoDiscovery.isSystemPropertyKeyAvailable("jboss.modules.system.pkgs")) {

			// setting server name
			AutoDiscovery.setServerName("JBoss_AS_server");
			return true;
		}
		return false;
	}
}
