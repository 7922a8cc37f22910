/*
 * Counts agent snapshots that go unread: SnapshotTaker calls incrSnapshotCtr each period, and
 * resetSnapshotCtr zeroes the count when the agent reads. Reaching MAX_UNREAD_LOSTCONN while
 * talking to the agent logs a warning with the time left; reaching MAX_UNREAD_AGTNA marks the
 * agent unreachable, stops talking to it and clears stored data. scheduleSnapshotTaker replaces
 * any running timer and derives the starting count and both limits from the measure period.
 */
package com.eg.jtm;

import java.util.Date;
import java.util.Timer;

/*
 * SnapshotManager.java : Manages agent snapshot reads.
 * Tracks number of unreads directly !
 */
public class SnapshotManager {

  static Timer SSTimer;
  static SnapshotTaker ST;

  static int numUnreadSnapshots = 3;  // to begin with .. give time for agent to come up
  private static boolean AGENT_REACHABLE = false;
  static {
    // logs the initial state and stamps the contact time, then starts out as reachable
    resetIsAgentReachable();
    AGENT_REACHABLE = true;
  }
  /**
   * Field initialisers run in textual order after the static block above, so this null replaces
   * the date that block stamped.
   */
  private static Date lastContactDateTime = null;
  
  /* All following values are reassigned based on the measure period. */    
  
  private static final int snapshotPeriod = 30000;    
  private static boolean initial = false;
  private static int MAX_UNREAD_LOSTCONN=5; 
  private static int MAX_UNREAD_AGTNA=10;

  static public void incrSnapshotCtr()
  {
	// While the agent is unreachable the count stops growing; only resetSnapshotCtr makes it
	// reachable again.
	if(AGENT_REACHABLE)
	{
	   ++ numUnreadSnapshots;
	   if(numUnreadSnapshots >= MAX_UNREAD_AGTNA) {
	       resetIsAgentReachable();
	       PropsManager.setTalkingToAgent(false);
	       BTMLog.logger.warn("!!! AGENT NOT REACHABLE. SWITCHING OFF MONITORING !!!");		
	       UPDManager.clearStoredData();
	   } else if((PropsManager.isTalkingToAgent()) && (numUnreadSnapshots >= MAX_UNREAD_LOSTCONN)) {
	       // With the default limits, a count of 5 gives 150,000 ms elapsed and 300,000 - 150,000
	       // = 150,000 ms left before monitoring is switched off.
	       long elapsedMillis = numUnreadSnapshots * snapshotPeriod;
	       long wait = (MAX_UNREAD_AGTNA * snapshotPeriod) - elapsedMillis;
	       BTMLog.logger.warn("*** Looks like the eG agent is running slow & if it continues , after {} millisecond BTM Monitoring will be switched OFF !!!",wait);
	   }
	} else {
	   BTMLog.logger.warn("eG Agent is not reachable from {}",lastContactDateTime);
	}
  }

  static private void assignValues(long scrapeTimePeriod){

	  // A period of 300,000 gives a count of 10 and limits of 15 and 20; below 30,000 the raw
	  // value is used, so 5 gives limits of 7 and 10.
	  if(scrapeTimePeriod >= snapshotPeriod ){
	       numUnreadSnapshots = (int)(scrapeTimePeriod/((long)snapshotPeriod)) ;
	       MAX_UNREAD_LOSTCONN = numUnreadSnapshots + 5 ;
	       MAX_UNREAD_AGTNA = numUnreadSnapshots + 10 ;
		  
	  }else {
	       numUnreadSnapshots = (int)scrapeTimePeriod;
	       MAX_UNREAD_LOSTCONN = numUnreadSnapshots + 2 ;
	       MAX_UNREAD_AGTNA = numUnreadSnapshots + 5 ;
		  
	  }
	  
	  if(initial){
		  BTMLog.logger.info(" Since measure period has changed , following shapshot attributes are reassigned!!!");
	  }else{
		  BTMLog.logger.info("Initialized the following shapshot attributes !!!");
		  initial =  true ;
	  }

        BTMLog.logger.info(" numUnreadSnapshots   : {} ",numUnreadSnapshots);
        BTMLog.logger.info(" MAX_UNREAD_LOSTCONN  : {} ",MAX_UNREAD_LOSTCONN);
        BTMLog.logger.info(" MAX_UNREAD_AGTNA     : {}",MAX_UNREAD_AGTNA);
  }

  static public void resetSnapshotCtr()
  {
    // -- agent read this guy ..
    PropsManager.setTalkingToAgent(true);
    numUnreadSnapshots =0;
    setIsAgentReachable();
  }

  static public void scheduleSnapshotTaker()
  {  try {
        // Cancelling first keeps a repeat call from leaving two timers running; the new task first
        // fires after 60,000 ms, then every 30,000 ms.
        if(SSTimer != null){
    	       SSTimer.cancel();
    	       SSTimer = null;
        }
        if(ST !=null){
    	    ST.cancel()	;
    	    ST =null;
        }

   	  	SSTimer = new Timer("SnapshotTaker",true);
    	ST = new SnapshotTaker();
    	SSTimer.schedule(ST,60000,snapshotPeriod);
    	BTMLog.logger.info("Scheduled snapshot timer with a period of \"{}\" milliseconds.",snapshotPeriod);
    	assignValues(PropsManager.getEgMeasPeriod());
      }
     catch(Exception ex)
     {
    	 BTMLog.logger.error("Exception in scheduleSnapshotTaker {} ", ex); 
     }
  }

  /**
   * Must follow scheduleSnapshotTaker, since both fields are null until it runs.
   */
  static void stopSnapshotTaker()
  {
    SSTimer.cancel();
    ST.cancel();
    BTMLog.logger.info("Snapshot taker stopped.");
  }
	
  private static void setIsAgentReachable()
  {
    BTMLog.logger.info("*** Agent is Reachable ***");
    AGENT_REACHABLE=true;
    lastContactDateTime = null;
  }

  private static void resetIsAgentReachable()
  {
    BTMLog.logger.info("*** Agent is NOT reachable***");
    AGENT_REACHABLE=false;
    lastContactDateTime = new Date(); 
  }

  public static boolean isAgentReachable() {
    return(AGENT_REACHABLE);
  }

  public static long getSnapshotPeriod()
  {
      return (long)snapshotPeriod;
  }
}
