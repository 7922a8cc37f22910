/*
 * Server types selectable by AutoDiscovery; JAVA has no dedicated discovery thread.
 */
package com.eg.jtm.discovery;

public enum ServerList {
	TOMCAT,
	WEBLOGIC,
	WEBSPHERE,
	WILDFLY,
	JBOSS,
	GLASSFISH,
	LIBERTY,
	JAVA
}
