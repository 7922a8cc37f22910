/*
 * Detects JBoss from its system properties and reads the version and HTTP invoker URL from JBoss
 * MBeans, splitting the URL into scheme, host and port.
 */
package com.eg.jtm.discovery;

import com.eg.jtm.BTMLog;

import java.util.StringTokenizer;

import javax.management.ObjectName;

public class JbossDiscovery extends DiscoveryBase {

	@Override
	public void run(){
		super.run();
	}

	@Override    
	protected void getOtherDetailsUsingMBeanServer(){

		try {

			ObjectName serverInfo = new ObjectName("jboss.system:type=Server");

			Object objServerVersion = AutoDiscovery.isAttributeAvailable("[Jboss_server]",serverInfo, "VersionNumber");
			ObjectName invoker = new ObjectName("jboss:service=invoker,type=http");
			Object objServerIpPort = AutoDiscovery.isAttributeAvailable("[Jboss_server]",invoker, "InvokerURL");

			String serverIpPort = (String)(objServerIpPort!=null?objServerIpPort.toString():"-");

			String serverVersion = (String)(objServerVersion!=null?objServerVersion.toString():"-");

			// The version is stored with a Jboss prefix only when read, so the polling loop
			// continues until it appears.
			if(!serverVersion.equals("-")){
				AutoDiscovery.setServerNameWithVersion("Jboss "+serverVersion);
			}

			// For "-" or a URL without a port or "/", a later token or substring call throws. The
			// exception is caught, and the IP, port and scheme are not stored.
			StringTokenizer strTokn= new StringTokenizer(serverIpPort, ":");

			String serverScheme = strTokn.nextToken();						
			String serverIP = strTokn.nextToken().replaceAll("//", "");
			String serverPort = strTokn.nextToken();
			serverPort=serverPort.substring(0, serverPort.indexOf("/"));

			AutoDiscovery.setServerIP(serverIP);
			AutoDiscovery.setHttpServerPort(serverPort);
			AutoDiscovery.setServerScheme(serverScheme);

		} catch (Exception e) {
			BTMLog.logger.error("exception while checking Platform MBean Server and Platform MXBeans Jboss {} ",e);
		}		
	}

	@Override
	protected boolean validateUsingSystemProperty(){
		// Any one of the four properties is enough, and the server name is set here, before any
		// MBean lookup.
		boolean isJbossServer1=AutoDiscovery.isSystemPropertyKeyAvailable("org.jboss.boot.log.file");
		boolean isJbossServer2=AutoDiscovery.isSystemPropertyKeyAvailable("org.jboss.resolver.warning");
		boolean isJbossServer3=AutoDiscovery.isSystemPropertyKeyAvailable("jboss.modules.policy-permissions"); 
		boolean isJbossServer4=AutoDiscovery.isSystemPropertyKeyAvailable("jboss.modules.system.pkgs");
		if(isJbossServer1 || isJbossServer2 || isJbossServer3 || isJbossServer4){			
			AutoDiscovery.setServerName("Jboss_server");
			return true;	
		} else {
			return false;
		}
	}	
}
