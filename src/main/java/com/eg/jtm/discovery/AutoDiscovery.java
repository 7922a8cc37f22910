/*
 * Keeps the process-wide results of application server detection in static fields and starts the
 * server-specific discovery thread chosen by a mapping key. Those threads store their results
 * through the setters, each of which logs the new value, and they read the platform MBean server
 * connection that isPlatFormMbeanInitilized saves here. Other code reads the getters, and
 * isClassNameDiscoveryCompleted reports when MBean polling has ended. Until a thread sets them,
 * the fields are null or false.
 */
package com.eg.jtm.discovery;

import com.eg.jtm.BTMLog;
import com.eg.jtm.PropsManager;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public final class AutoDiscovery {
	
	/**
	 * Null means not yet discovered; some discovery threads store "-" for a port they could not
	 * read.
	 */
	private static String serverName=null;
	private static String serverNameWithVersion=null;
	private static String serverIP=null;
	private static String serverScheme=null;
	private static String httpServerPort=null;
	private static String httpsServerPort=null;
	private static String managmentHttpServerPort=null;
	private static String managmentHttpsServerPort=null;
	private static String jmxPort=null;
	private static boolean isContainerNameFound=false;
	/**
	 * System property naming the MBeanServerBuilder the JDK uses when it first creates the
	 * platform MBean server.
	 */
	private static  final String JAVAX_MANAGEMENT_BUILDER_INITIAL = "javax.management.builder.initial";
	private static MBeanServerConnection mServerConnection=null;
	private static boolean isClassNameDiscoveryCompleted=false;
	private AutoDiscovery(){}
	
	/**
	 * Looks up the key in PropsManager.autoDiscoveryEnumMappings, casts the result to ServerList
	 * and starts a new discovery thread, returning without waiting for it. JAVA, and any other
	 * value without a case, only sets the generic JVM name. A key with no mapping yields null, and
	 * switching on null throws NullPointerException.
	 */
	public static void collectOtherServerDetails(String MappingKey){
		
		ServerList  lForList = (ServerList) PropsManager.autoDiscoveryEnumMappings.get(MappingKey);	
		switch (lForList) {
		case TOMCAT:
			new TomcatDiscovery().start();
			break; 			
		case JBOSS:
			new JbossDiscovery().start();
			break; 
		case WEBLOGIC:
			new WeblogicDiscovery().start();
			break; 
		case WEBSPHERE:
			new WebsphereDiscovery().start();
			break; 
		case WILDFLY:
			new WildFlyDiscovery().start();
			break; 
		case GLASSFISH:
			new GlassFishDiscovery().start();
			break;
		case LIBERTY:
			new LibertyDiscovery().start();
			break;
		default:
			setServerName("Java_virtual_machine");
			break;
		}
	}

	/**
	 * Returns true once the platform MBean server may be fetched: either the builder property is
	 * set or JVM uptime exceeds 20000 ms (20 s). Before that, nothing is fetched.
	 * getPlatformMBeanServer creates the server on its first call using the builder property as it
	 * stands then, so the timing of this call decides which builder is used.
	 */
	public static boolean isPlatFormMbeanInitilized() {
		if (System.getProperty(JAVAX_MANAGEMENT_BUILDER_INITIAL) != null || ManagementFactory.getRuntimeMXBean().getUptime() > 20000L ) {
			mServerConnection  = ManagementFactory.getPlatformMBeanServer();
			
			if(mServerConnection!= null){
				setmServerConnection(mServerConnection);
				return true;
			}
		} 
		return false;
	}
	
	/**
	 * Despite the name, returns the attribute value itself, or null when the read fails for any
	 * reason. That includes a missing MBean or attribute, and a connection not yet stored, whose
	 * NullPointerException is also caught. serverName only labels the warning.
	 */
	public static Object isAttributeAvailable(String serverName,ObjectName objectName,String attName){
		Object object=null;
		try {
			object = getmServerConnection().getAttribute(objectName, attName);
		}  catch (Exception  e) {
			BTMLog.logger.warn("unable to locate attribute Name [{}] in available server Mbean list : {} ",attName,serverName);
		}
		return object;
	}

	public static boolean isSystemPropertyKeyAvailable(String key){
		return (System.getProperty(key)!=null);
	}

	public static String getServerIP() {
		return serverIP;
	}

	public static String getHttpServerPort() {
		return httpServerPort;
	}

	/**
	 * Like the other setters, stores into the shared static field and logs at warn level with an
	 * INFO prefix, so each polling round that sets a value logs it again.
	 */
	public static void setServerIP(String serverIP) {
		AutoDiscovery.serverIP = serverIP;
		BTMLog.logger.warn("INFO:- [Server Type Discovery] Server IP : "+getServerIP());
	}

	public static void setHttpServerPort(String httpServerPort) {
		AutoDiscovery.httpServerPort = httpServerPort;
		BTMLog.logger.warn("INFO:- [Server Type Discovery] Server Port : "+getHttpServerPort());
	}

	public static boolean isServerNameFound() {
		return isContainerNameFound;
	}

	public static void setServerNameFound(boolean isContainerNameFound) {
		AutoDiscovery.isContainerNameFound = isContainerNameFound;
	} 

	public static String getServerName() {
		return serverName;
	}

	public static void setServerName(String serverName) {
		AutoDiscovery.serverName = serverName;
		BTMLog.logger.warn("INFO:- [Server Type Discovery] Server Name : "+getServerName());
	}

	public static MBeanServerConnection getmServerConnection() {
		return mServerConnection;
	}
	
	public static void setmServerConnection(MBeanServerConnection mServerConnection) {
		AutoDiscovery.mServerConnection = mServerConnection;
	}

	public static String getServerScheme() {
		return serverScheme;
	}

	public static void setServerScheme(String serverScheme) {
		AutoDiscovery.serverScheme = serverScheme;
		BTMLog.logger.warn("INFO:- [Server Type Discovery] Server Scheme Type : "+getServerScheme());
	}
	
	public static String getServerNameWithVersion() {
		return serverNameWithVersion;
	}

	public static void setServerNameWithVersion(String serverNameWithVersion) {
		AutoDiscovery.serverNameWithVersion = serverNameWithVersion;
		BTMLog.logger.warn("INFO:- [Server Type Discovery] Server Name-Version : "+getServerNameWithVersion());
	}

	public static String getHttpsServerPort() {
		return httpsServerPort;
	}

	public static String getManagmentHttpServerPort() {
		return managmentHttpServerPort;
	}

	public static String getManagmentHttpsServerPort() {
		return managmentHttpsServerPort;
	}
	
	public static void setHttpsServerPort(String httpsServerPort) {
		AutoDiscovery.httpsServerPort = httpsServerPort;
		BTMLog.logger.warn("INFO:- [Server Type Discovery] HTTPS Server Port : "+getHttpsServerPort());
	}

	public static void setManagmentHttpServerPort(String managmentHttpServerPort) {
		AutoDiscovery.managmentHttpServerPort = managmentHttpServerPort;
		BTMLog.logger.warn("INFO:- [Server Type Discovery]  Managment HTTP Server Port : "+getManagmentHttpServerPort());
	}

	public static void setManagmentHttpsServerPort(String managmentHttpsServerPort) {
		AutoDiscovery.managmentHttpsServerPort = managmentHttpsServerPort;
		BTMLog.logger.warn("INFO:- [Server Type Discovery]  Managment HTTPS Server Port : "+getManagmentHttpsServerPort());
	}

	public static String getJmxPort() {
		return jmxPort;
	}

	public static void setJmxPort(String jmxPort) {
		AutoDiscovery.jmxPort = jmxPort;
		BTMLog.logger.warn("INFO:- [Server Type Discovery]  Java Management Extensions (JMX) Port : "+getJmxPort());
	}

	/**
	 * DiscoveryBase sets this to true once its MBean polling loop ends; only a true value is
	 * logged.
	 */
	public static void setStausOfClassNameDiscovery(boolean isClassNameDiscoveryCompleted) {
		AutoDiscovery.isClassNameDiscoveryCompleted = isClassNameDiscoveryCompleted;
		if(isClassNameDiscoveryCompleted){
			BTMLog.logger.warn("INFO:- isClassNameDiscoveryCompleted : "+isClassNameDiscoveryCompleted);			
		}
	}

	public static boolean isClassNameDiscoveryCompleted() {
		return isClassNameDiscoveryCompleted;
	}

	/**
	 * If the sleep throws, the error is logged and the call returns early instead of propagating.
	 */
	public static void waitTime(long miliSecond){
		try{
			Thread.sleep(miliSecond);
		} catch (Exception ex){
			BTMLog.logger.error("exception while trying to sleep using Thread.sleep method");
		}		
	}

}
