/*
 * Runs one TrackerTask on a daemon Timer immediately and then every 60,000 ms; after stop cancels
 * both, scheduleTracking cannot reuse them, because a cancelled Timer rejects new schedules.
 */
package com.eg.jtm;

import java.util.Timer;

public class PropFilesTracker {
    
    final static long trackingPeriod = 60000 ; // 1 minute in millis.
    static Timer PFTimer = new Timer("PropFilesTracker",true);    
    static TrackerTask TT = new TrackerTask();
    
    static void  scheduleTracking() {
	PFTimer.schedule(TT,0,trackingPeriod);
	BTMLog.logger.info("Property files : {} being tracked every {} milliseconds. ",
	    PropsManager.otherPropsFileName,trackingPeriod);
    }
    
    static void stop() {
	PFTimer.cancel();
	TT.cancel();
	BTMLog.logger.info("Stopping logging properties file tracker task"); 
    }
    
}
