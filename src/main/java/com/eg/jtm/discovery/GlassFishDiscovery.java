/*
 * Detects a GlassFish server and reads its version, listener address and ports from the server's
 * AMX MBeans. Detection first checks GlassFish and Felix marker system properties. The MBean step
 * then makes sure the amx domain exists, invoking the amx-support boot MBean when it is absent,
 * and reads fixed network listener and JMX connector MBeans. The server name comes either from the
 * launcher class in the command line or from the presence of the AMX support domains.
 */
package com.eg.jtm.discovery;

import com.eg.jtm.BTMLog;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class GlassFishDiscovery extends DiscoveryBase{

	@Override
	public void run(){
		super.run();		
	}

	@Override
	protected void getOtherDetailsUsingMBeanServer() {
		try {
			MBeanServerConnection lServer = AutoDiscovery.getmServerConnection();

			// Scanning the domains may also set the server name as a side effect.
			boolean hasDomainLoaded = isDomainAvailable(lServer);

			if(!hasDomainLoaded){

				@SuppressWarnings("unused")
				Object lResult;

				try {
					ObjectName bootAMX = new ObjectName("amx-support:type=boot-amx");
					 // Invokes the bootAMX operation with no arguments, then checks the domain
					 // list again. A failure leaves hasDomainLoaded false, so the error branch
					 // below runs.
					 lResult = lServer.invoke(bootAMX, "bootAMX", new Object[]{},new String[]{});
					
					hasDomainLoaded = isDomainAvailable(lServer);
					
				}catch(Exception e){
					BTMLog.logger.error("exception while invkoing bootAMX mbean to load domain in GlassFish Server {} ",e);
				}
			}

			if(hasDomainLoaded) {

				ObjectName amxObject = new ObjectName("amx:pp=,type=domain-root");
				ObjectName adminListener = new ObjectName("amx:pp=/domain/configs/config[server-config]/network-config/network-listeners,type=network-listener,name=admin-listener");
				ObjectName httpListener1 = new ObjectName("amx:pp=/domain/configs/config[server-config]/network-config/network-listeners,type=network-listener,name=http-listener-1");
				ObjectName httpListener2 = new ObjectName("amx:pp=/domain/configs/config[server-config]/network-config/network-listeners,type=network-listener,name=http-listener-2");
				ObjectName jmxConnector = new ObjectName("amx:pp=/domain/configs/config[server-config]/admin-service,type=jmx-connector,name=system");

				// The version is stored only when it was read, so DiscoveryBase keeps polling
				// until it is.
				Object objName = AutoDiscovery.isAttributeAvailable("[GlassFish Server]",amxObject, "ApplicationServerFullVersion");

				if(objName!=null){
					AutoDiscovery.setServerNameWithVersion(objName.toString());
				} 

				Object objIpAddress = AutoDiscovery.isAttributeAvailable("[GlassFish Server]",adminListener, "Address");
				// The admin listener port becomes the management HTTP port, http-listener-1 the
				// HTTP port and http-listener-2 the HTTPS port.
				Object objMiniPort = AutoDiscovery.isAttributeAvailable("[GlassFish Server]",adminListener, "Port");
				Object objHttpPort = AutoDiscovery.isAttributeAvailable("[GlassFish Server]",httpListener1, "Port");
				Object objHttpsPort = AutoDiscovery.isAttributeAvailable("[GlassFish Server]",httpListener2, "Port");
				Object objJmxPort = AutoDiscovery.isAttributeAvailable("[GlassFish Server]",jmxConnector, "Port");

				String miniPort = (String)(objMiniPort!=null?objMiniPort.toString():"-");
				String ipAddress = (String)(objIpAddress!=null?objIpAddress.toString():"-");
				String httpPort = (String)(objHttpPort!=null?objHttpPort.toString():"-");
				String httpsPort = (String)(objHttpsPort!=null?objHttpsPort.toString():"-");
				String jmxPort = (String)(objJmxPort!=null?objJmxPort.toString():"-");

				// The ports are stored even as "-", but the IP only when read, since DiscoveryBase
				// repeats this method while the IP is still null.
				if(!ipAddress.equals("-")){
					AutoDiscovery.setServerIP(ipAddress);
				}

				AutoDiscovery.setManagmentHttpServerPort(miniPort);
				AutoDiscovery.setHttpServerPort(httpPort);
				AutoDiscovery.setHttpsServerPort(httpsPort);
				AutoDiscovery.setJmxPort(jmxPort);
			} else {
				BTMLog.logger.error("domain AMX is not available at this point for GlassFish Server");
			}
		} catch (Exception e) {
			BTMLog.logger.error("exception while checking Platform MBean Server and Platform MXBeans GlassFish {} ",e);
		}  
	}

	/**
	 * Returns true only when a domain named amx exists, compared without case. The amx-support and
	 * boot-amx domains do not count, but they set the server name. Any failure in listing the
	 * domains is logged and gives false.
	 */
	private boolean isDomainAvailable(MBeanServerConnection lServer) {
		String[] lListOfDomains=null;
		boolean isAMXExists=false;

		try {
			lListOfDomains =	lServer.getDomains();
			for(int i=0;i<lListOfDomains.length;i++){
				if(lListOfDomains[i].equalsIgnoreCase("amx")){					
					isAMXExists=true;					
				} else if(lListOfDomains[i].equalsIgnoreCase("amx-support")){
					//server name is set here even if the AMX domain is not available
					AutoDiscovery.setServerName("GlassFish_server");
				}else if(lListOfDomains[i].equalsIgnoreCase("boot-amx")){
					//server name is set here even if the AMX domain is not available
					AutoDiscovery.setServerName("GlassFish_server");
				}
			}
		} catch (Exception e) {
			BTMLog.logger.error("exception while checking domain name availability in GlassFish server {} ",e);
		}

		return isAMXExists;
	}

	@Override
	protected boolean validateUsingSystemProperty(){
		boolean isGlassfishServer=false;
		boolean isGlassfishServer1=AutoDiscovery.isSystemPropertyKeyAvailable("org.glassfish.additionalOSGiBundlesToStart"); 
		boolean isGlassfishServer3 =AutoDiscovery.isSystemPropertyKeyAvailable("felix.fileinstall.dir");
		boolean isGlassfishServer4 =AutoDiscovery.isSystemPropertyKeyAvailable("felix.fileinstall.dir");		
		if(isGlassfishServer1 || isGlassfishServer3 || isGlassfishServer4){
			isGlassfishServer=true;
		} else{
			return isGlassfishServer;
		}

		// Reached only when a marker property exists. True is returned even when neither launcher
		// class is on the command line, and in that case the server name stays unset.
		String sunJavaCommandLine = System.getProperty("sun.java.command");
		if( sunJavaCommandLine!=null &&
				((sunJavaCommandLine.indexOf("com.sun.enterprise.glassfish.bootstrap.ASMain")) >-1 || 
				(sunJavaCommandLine.indexOf("com.sun.enterprise.admin.cli.AdminMain")) >-1)){
			AutoDiscovery.setServerName("GlassFish_server");
		}

		return isGlassfishServer;
	}

}
