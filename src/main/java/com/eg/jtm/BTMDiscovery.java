/*
 * Keeps process-wide discovery data in one static table and passes captured session-to-user pairs
 * through it. addUserSessionDetails records pairs under a lock on sessionUserMapping.
 * getGlobalDetails puts a copy of that map into the table under SESSION_USER_KEY, and
 * removeSessionUserKey later takes that copy out and drops its keys from the live map, so each
 * pair is handed over once. updateCommonDetails copies selected table values into a caller's map
 * only while a one-shot flag is set, and setOKtoSendTimeZone sets it again.
 */
package com.eg.jtm;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class BTMDiscovery {
	private static final Hashtable DataBaseHT   = new Hashtable(); 	
	/**
	 * Keyed by session ID with the user as value, so a repeated session ID keeps only the latest
	 * user.
	 */
	private static final HashMap<String, String> sessionUserMapping = new HashMap<String, String>();	
	private static boolean isOKtoSendTimeZone  = true;

	public static Hashtable getDataBaseHT(){
		return DataBaseHT;
	}
	
	/**
	 * Returns the shared table itself, not a snapshot, so callers see any later changes to it.
	 */
	public static Hashtable getGlobalDetails() {
		synchronized (sessionUserMapping) {
			if (sessionUserMapping.isEmpty())
				return DataBaseHT;	
			
			// add session user details into DataBaseHT table
			DataBaseHT.put("SESSION_USER_KEY", sessionUserMapping.clone());
		}

		return DataBaseHT;
	}

	//Remove user Session details from DataBaseHT table, if it already added into DataBaseHT table						 
    public static void removeSessionUserKey() {
    	int count;
    	// Only keys in this copy are removed from the live map, so pairs added after
    	// getGlobalDetails stay for the next round.
    	HashMap map = (HashMap) DataBaseHT.remove("SESSION_USER_KEY");
    	
    	if (map != null) {
	    	count = map.size();
    		try {
	    		synchronized (sessionUserMapping) {
	    			for (Iterator<String> itr = map.keySet().iterator(); itr.hasNext(); ) {
	    				sessionUserMapping.remove(itr.next());
	    			}
	    		}
	    		BTMLog.logger.debug("Successfully removed : {} entries from sessionUserMapping !!! ", count); 	    		
	    	} catch(Exception e) {
	    		BTMLog.logger.warn("Exception Occured while removing sessionUserMapping {} ", e);
	    	}	
    	}
	}
    
	public static void addUserSessionDetails(String user, String sessionId) {			
			synchronized (sessionUserMapping) {
				sessionUserMapping.put(sessionId, user);
			}
			BTMLog.logger.debug("Captured Session ID : {} for the User : {} ", sessionId, user);
	}
	
	public static void updateCommonDetails(Map map) {

		if (isOKtoSendTimeZone) {
			// Cleared before copying, so later calls add nothing until setOKtoSendTimeZone runs.
			isOKtoSendTimeZone = false;

			// flag that the DataBaseHT details are included
			map.put("DataBaseHT", "true");
			
			String val;
			if ((val = (String) DataBaseHT.get("TimeZone")) != null) {
				map.put("TimeZone", val);
			}

			Hashtable customPC;
			if ((customPC = (Hashtable) DataBaseHT.get("CustomPC")) != null && customPC.size() > 0) {
				map.put("CustomPC", customPC);
			}

			String flag;
			if ((flag = (String) DataBaseHT.get("blockedWaitedTimeNotSupported")) != null) {
				map.put("blockedWaitedTimeNotSupported", flag);
			}
			if ((flag = (String) DataBaseHT.get("cpuTimeNotSupported")) != null) {
				map.put("cpuTimeNotSupported", flag);
			}
		}
	}

	public static void setOKtoSendTimeZone() {
		isOKtoSendTimeZone = true;
	}
}
