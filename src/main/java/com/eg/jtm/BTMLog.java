/*
 * Holds two shared loggers and starts logging from system properties: initBTMLogger passes
 * EG_BTM_HOME to LogbackManager and initBTMDebugLogger passes EG_LOG_HOME to LogbackFileUtils.
 * When its property is missing or empty, each prints a note to standard output and sets nothing
 * up.
 */
package com.eg.jtm;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

public class BTMLog {
    public static Logger logger     = LoggerFactory.getLogger("BTMLog");
    public static Logger debugLogger     = LoggerFactory.getLogger("BTMDebug");
    
    public static boolean isNone = false;
    
    public static void initBTMLogger() {
    	String logPath = null;
		if (((logPath = System.getProperty("EG_BTM_HOME")) != null) && (logPath.length() > 0)) {
			LogbackManager.initLogProperties(logPath);   			
   		} else {
   			System.out.println("[BTMLog - initBTMLogger] EG_BTM_HOME is not set properly...");
   		}
    }
    
    public static void initBTMDebugLogger() {
    	String logPath = null;
		if (((logPath = System.getProperty("EG_LOG_HOME")) != null) && (logPath.length() > 0)) {
			LogbackFileUtils.startDebug(logPath);   			
   		} else {
   			System.out.println("[BTMLog - initBTMDebugLogger] EG_LOG_HOME is not set properly...");
   		}
    }
}
