/*
 * Detects Tomcat from its catalina system properties, then reads its version, connector ports,
 * scheme and address from the Catalina MBeans. Detection needs only catalina.home or
 * catalina.base. The server name is then set from the launcher class and may be replaced by labels
 * chosen from further properties.
 */
package com.eg.jtm.discovery;

import com.eg.jtm.BTMLog;

import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;

public class TomcatDiscovery extends DiscoveryBase{

	@Override
	public void run(){
		super.run();
	}

	@Override
	protected void getOtherDetailsUsingMBeanServer(){
		
		try {

			MBeanServerConnection mServerConnection = AutoDiscovery.getmServerConnection();
			ObjectName serverInfo = new ObjectName("Catalina:type=Server");
			Object objServerVersion = AutoDiscovery.isAttributeAvailable("[Tomcat_server]",serverInfo, "serverInfo");
			String serverVersion = (String)(objServerVersion!=null?objServerVersion.toString():"-");

			if(!serverVersion.equals("-")){
				AutoDiscovery.setServerNameWithVersion(serverVersion);
			}

			// Matches connectors in any JMX domain whose protocol is exactly "HTTP/1.1" or
			// contains "Http11", as an Http11 protocol class name does.
			QueryExp q1 = Query.match(Query.attr("protocol"),Query.value("HTTP/1.1"));
			QueryExp q2 = Query.anySubString(Query.attr("protocol"), Query.value("Http11"));
			QueryExp q3 =	Query.or(q1, q2);
			ObjectName conBeans = new ObjectName("*:type=Connector,*");
			Set<ObjectName> onSet = mServerConnection.queryNames(conBeans, q3);

			for(ObjectName connectorName : onSet){
				Object objServerScheme = AutoDiscovery.isAttributeAvailable("SpringBoot [Tomcat_server]",connectorName, "scheme");
				String serverScheme =(String) (objServerScheme!=null?objServerScheme.toString():"-");
				// The port comes from the ObjectName's port key, not from an attribute. With
				// several connectors, the last one handled in the set's iteration order sets the
				// scheme, and a later connector of the same kind overwrites the port.
				String serverPort = connectorName.getKeyProperty("port");

				if(serverScheme.equalsIgnoreCase("https")) {
					AutoDiscovery.setHttpsServerPort(serverPort);
				} else {
					AutoDiscovery.setHttpServerPort(serverPort);
				}				
				AutoDiscovery.setServerScheme(serverScheme);
			}

			// Read from the same Server MBean as the version. The IP is stored only when present,
			// so polling continues without it.
			Object objServerIP = AutoDiscovery.isAttributeAvailable("[Tomcat_server]",serverInfo, "address");
			String serverIP = (String)(objServerIP!=null?objServerIP.toString():"-");
			if(!serverIP.equals("-")){
				AutoDiscovery.setServerIP(serverIP.toString());
			}

		} catch (Exception e) {
			BTMLog.logger.error("exception while checking Platform MBean Server and Platform MXBeans for Tomcat {} ",e);
		}		
	}

	@Override
	protected boolean validateUsingSystemProperty() {
		boolean isTomcatServer1=AutoDiscovery.isSystemPropertyKeyAvailable("catalina.home"); 
		boolean isTomcatServer2=AutoDiscovery.isSystemPropertyKeyAvailable("catalina.base");
		if(isTomcatServer1 || isTomcatServer2 ) {
			String sunJavaCommandLine = System.getProperty("sun.java.command");
			if( sunJavaCommandLine!=null &&
					(sunJavaCommandLine.indexOf("org.apache.catalina.startup.Bootstrap")) >-1 ) {
				AutoDiscovery.setServerName("Tomcat_server");
			}

			// Later matches overwrite earlier names, so the zenreroInstallDir label wins over the
			// label from the five properties, and that label wins over Tomcat_server.
			boolean isExactlyAtlassianConfluence = false;

			if (AutoDiscovery.isSystemPropertyKeyAvailable("atlassian.plugins.startup.options") ||
					AutoDiscovery.isSystemPropertyKeyAvailable("atlassian.plugins.enable.wait") ||
					AutoDiscovery.isSystemPropertyKeyAvailable("synchrony.enable.xhr.fallback") ||
					AutoDiscovery.isSystemPropertyKeyAvailable("confluence.context.path") ||
					AutoDiscovery.isSystemPropertyKeyAvailable("atlassian.org.osgi.framework.bootdelegation")) {
				isExactlyAtlassianConfluence = true;
			}

			if(isExactlyAtlassianConfluence){
				AutoDiscovery.setServerName("Atlassian_Confluence");
			}
						
			if(AutoDiscovery.isSystemPropertyKeyAvailable("zenreroInstallDir")){
				AutoDiscovery.setServerName("eG_Manager");
			}
						
			// True is returned for either catalina property, even if no name was set above.
			return true;
		} else {
			return false;
		}		
	}
}
