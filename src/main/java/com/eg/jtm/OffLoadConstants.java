/*
 * Holds the string constants the offload code uses as property keys, message tokens and default
 * names, with no logic; as compile-time constants their values are inlined into the classes that
 * use them, so changing one needs those classes recompiled.
 */
package com.eg.jtm;

public class OffLoadConstants {

	
	
	
	public static final String ACK4BTM = "ACK4BTM_" ;
	
	public static final String MSG_SEPARATOR = "!;-;!" ;
	
	/**
	 * Several keys come in pairs, an upper-case form and an eG_-prefixed mixed-case form, each
	 * with its own distinct value.
	 */
	public static final String COMPONENT_GUID = "COMPONENT_GUID" ;
	
	public static final String EG_COMPONENT_GUID = "eG_Component_GUID" ;
	
	public static final String NODE_ID = "NODE_ID" ;
	
	public static final String EG_NODE_ID = "eG_Node_ID";
	
	/**
	 * The key string matches the constant name exactly as spelled, so lookups must use this exact
	 * text.
	 */
	public static final String DISCOVER_AGNET_IP = "DISCOVER_AGNET_IP";
	
	public static final String WRITE_CONFIG_IN_DISK = "WRITE_CONFIG_IN_DISK";
	
	public static final String DISCOVER_CONTAINER_ON_STARTUP = "DISCOVER_CONTAINER_ON_STARTUP";
	
	public static final String DISCOVERY_MAX_WAIT_TIME = "DISCOVERY_MAX_WAIT_TIME";
	
	public static final String MBEAN_OBJECT_MAX_WAIT_TIME = "MBEAN_OBJECT_MAX_WAIT_TIME";

	public static final String HEARTBEAT_INTERVAL_TIME = "HEARTBEAT_INTERVAL_TIME";
	
	public static final String AGENT_IP = "AGENT_IP";
	
	public static final String AGENT_CONTAINER_IP = "AGENT_CONTAINER_IP";

	public static final String AGENT_PORT = "AGENT_PORT";
	
	public static final String APPLICATION_NAME = "APPLICATION_NAME";
	
	public static final String EG_APPLICATION_NAME = "eG_Application_Name";

	public static final String SERVICE_NAME = "SERVICE_NAME";

	public static final String EG_SERVICE_NAME = "eG_Service_Name";

	public static final String TIER_NAME = "TIER_NAME";

	public static final String EG_TIER_NAME = "eG_Tier_Name";

	public static final String GROUP_NAME  = "GROUP_NAME";

	public static final String EG_GROUP_NAME  = "eG_Group_Name";

	public static final String AUTO_NAMING  = "AUTO_NAMING";

	/**
	 * Unlike the keys around them, these two hold name values, MyApp and MyTier, not property
	 * names.
	 */
	public static final String defaultApplicationName = "MyApp";

	public static final String defaultTierName = "MyTier";
	
	public static final String AGENT_PORT_ORDER = "AGENT_PORT_ORDER";
	
	public static final String AGENT_SOCKET_TIMEOUT = "AGENT_SOCKET_TIMEOUT";

	public static final String PUSH_TO_AGENT_MODE = "PUSH_TO_AGENT_MODE";
	
	public static final String BACKWARD_COMPATIBILITY_CHECK = "BACKWARD_COMPATIBILITY_CHECK";
}
