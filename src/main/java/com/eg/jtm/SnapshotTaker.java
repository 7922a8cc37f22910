/*
 * Periodic task that refreshes UPDManager copies while talking to the agent, then counts one
 * unread snapshot; catching exceptions keeps the Timer thread alive.
 */
package com.eg.jtm;

import java.util.TimerTask;

/*
 *
 * class : SnapshotTaker class , periodic snapshot task
 */

class SnapshotTaker extends TimerTask
{

  public void run()
  {
    try {
       if(PropsManager.isTalkingToAgent()) {
        UPDManager.updateTransmitCopy4Auto();
        UPDManager.updateTransmitCopy4Manual();
        UPDManager.cleanupDeadPatterns(SnapshotManager.getSnapshotPeriod());
       }
       SnapshotManager.incrSnapshotCtr();
    } catch (Exception ex){
    	BTMLog.logger.error("Exception in run method of SnapshotTaker Thread {} ",ex); 
    }

  }
}
