/*
 * Runs one of two blocking retry loops on a lazily created singleton, chosen by checkStatus, which
 * must be set before the thread starts. OFFLOAD loops until BTMOffLoadConfig reports the node ID
 * validated by the agent, and DISCOVERY loops until a valid component ID is assigned. Each pass
 * starts a daemon thread over the OffLoadAgentCheck singleton when that singleton reports NONE,
 * then trims the shared ThreadPoolManager queue and sleeps, with a shorter first wait. When a loop
 * exits, checkStatus returns to NONE so the instance can run again; NONE or RUNNING make run
 * return at once.
 */
package com.eg.jtm;

/**
 This class checks for OFFLoaded Agent Port NO & Auto Discovery of BTMs.
 */
public final class OffLoadAgentInfiniteCheck implements Runnable{

	// Singleton
	private static volatile OffLoadAgentInfiniteCheck offloadAgentInfiniteCheckInstance ;
	/**
	 * Private so that getInstance is the only way to obtain the shared instance.
	 */
	private OffLoadAgentInfiniteCheck() {}

	private STATUS checkStatus = STATUS.NONE ;
	/**
	 * Set true when either loop starts and cleared after the first sleep, so only the first retry
	 * uses the shorter wait.
	 */
	private boolean isFirstTime = false ;

	public static OffLoadAgentInfiniteCheck getInstance(){

		// Double-checked locking; the volatile field makes the instance created inside the lock
		// visible to threads that skip the lock.
		if(offloadAgentInfiniteCheckInstance == null){
			synchronized(OffLoadAgentInfiniteCheck.class){
				if(offloadAgentInfiniteCheckInstance == null){
					offloadAgentInfiniteCheckInstance = new OffLoadAgentInfiniteCheck() ;
				}

			}
		}

		return offloadAgentInfiniteCheckInstance ;
	}

	public STATUS getCheckStatus() {
		return checkStatus;
	}

	public void setCheckStatus(STATUS checkStatus) {
		this.checkStatus = checkStatus;
	}

	public void run(){

		String  threadName = "[" + Thread.currentThread().getName()+"]";

		if(this.checkStatus == STATUS.DISCOVERY){
			/*
			 For to do auto discovery of BTM
			 */
			initiateDiscoveryCheck(threadName);
			this.checkStatus = STATUS.NONE ;

		}else if(this.checkStatus == STATUS.OFFLOAD){
			/*
			For to do get offload agent port no check 
			 */
			initializeOffloadCheck(threadName);
			this.checkStatus = STATUS.NONE ;
		}	

	}

	private void initializeOffloadCheck(String threadName) {

		int counter = 1 ;
		this.isFirstTime = true ;
		// 180,000 ms (3 minutes) between later retries; sleepLimit2 is 20,000 ms for the first
		// retry.
		long sleepLimit1 =  (1000*60) * 3 ;
		long sleepLimit2 =  (1000*10) * 2 ;
		while(! BTMOffLoadConfig.isNodeIDValidatedWithAgent()){

			try {

				BTMLog.logger.trace("{}  Is this JVMGUID / NodeID validated by eG Agent? {} " ,threadName, BTMOffLoadConfig.isNodeIDValidatedWithAgent()) ;

				//  Let's Go find the OFFLOAD Agent's port no 
				OffLoadAgentCheck pnfInstance = OffLoadAgentCheck.getInstance() ;

				// A new finder thread starts only when the singleton reports NONE; counter numbers
				// the thread names and counts the launches.
				if(pnfInstance.getCheckStatus().isStatusNone()){
					pnfInstance.setCheckStatus(STATUS.OFFLOAD) ;
					Thread offLoadPortNoThread = new Thread(pnfInstance,"OFFLoad_PortNo_Finder_"+counter) ;
					offLoadPortNoThread.setDaemon(true) ;
					offLoadPortNoThread.start() ;
					counter ++ ;
				}


			}catch (Exception ex) {
				BTMOffLoadConfig.resetThisOffloadAgent();
				BTMLog.logger.warn(threadName+ "Exception while trying to find OFFLoad Port No. of eG Agent. " , ex);
			}finally{
				// Runs on every pass, even after an exception, with a 500-entry threshold.
				clearQueue(threadName, 500, "agent not reachable");
				
				// counter starts at 1 and grows by one per launch, so after the third launch it
				// reaches 4; collected data is then dropped, talking to the agent and sending
				// offload data are switched off, and counting restarts at 1.
				if(counter>3){
		        	BTMLog.logger.warn("{} eG Agent not reachable for couple of attempts. So, going to clear collected data.!!!", threadName);
		        	ThreadPoolManager.getThreadPoolManager().clearData();
		        	PropsManager.setTalkingToAgent(false);
		        	BTMOffLoadConfig.setFlagToSendOffloadData(false);
		        	BTMLog.logger.warn("{} eG Java BTM cleared collected data from the queue.!!!",threadName);
		        	counter = 1;  
		        }

			}
			
			// When isThisOffloadAgent is true after the first pass, neither branch sleeps and the
			// loop retries immediately.
			if(this.isFirstTime){
				
				try {

					BTMLog.logger.info("{} eG Java BTM will try to find the OFFLoad port after 20 seconds.!!!", threadName);
					Thread.sleep(sleepLimit2);
				} catch (Exception e) {
					BTMLog.logger.warn("{} Unable to do sleep {}",  threadName, e) ;
				}
				
				this.isFirstTime = false ;
				
			}else if(! BTMOffLoadConfig.isThisOffloadAgent()){

				try {
					BTMLog.logger.info("{} eG Java BTM will try to find the OFFLoad port after 3 minutes.!!! ",threadName);
					Thread.sleep(sleepLimit1);
				} catch (Exception e) {
					BTMLog.logger.warn("{} Unable to do sleep {} ", threadName, e) ;
				}

			}
			
		}
		
	}

	private void initiateDiscoveryCheck(String threadName) {

		int counter = 1 ;

		this.isFirstTime = true ;

		// 15,000 ms before the first retry, then 60,000 ms between later retries.
		long sleepLimit1 = 1000*15 ;
		long sleepLimit2 = (1000*60) * 1 ;

		while(! BTMOffLoadConfig.isValidComponentIDAssigned()){

			try {
				//  Start the discovery checker thread if none is running

				OffLoadAgentCheck pnfInstance = OffLoadAgentCheck.getInstance() ;
				if(pnfInstance.getCheckStatus().isStatusNone()){
					pnfInstance.setCheckStatus(STATUS.DISCOVERY) ;
					Thread offLoadAgentPortNoThread = new Thread(pnfInstance,"Discovery_Checker_"+counter) ;
					offLoadAgentPortNoThread.setDaemon(true) ;
					offLoadAgentPortNoThread.start() ;
					counter ++ ;
				}


			}catch (Exception ex) {
				// On failure, clears the managed-component state before the queue check and wait
				// below.
				BTMOffLoadConfig.resetThisComponentManaged();
				BTMLog.logger.warn("{} Exception in Contacting agent {}",threadName, ex);
			}finally{
				// Discovery uses a lower threshold of 50 entries; the wait sits in finally so it
				// also happens after an exception.
				clearQueue(threadName, 50, "this JVM waiting to be monitored[Auto-managed] by eG Manager");
				if(this.isFirstTime){
					try {
						BTMLog.logger.info("{}  Infinite Discovery check : Waiting for 15 secs and will retry  ", threadName);
						Thread.sleep(sleepLimit1);
					} catch (InterruptedException e) {
						BTMLog.logger.warn("{}  Unable to do sleep {} " ,threadName, e) ;
					}

					this.isFirstTime = false ;
				}else if(! BTMOffLoadConfig.isValidComponentIDAssigned()){

					try {
						BTMLog.logger.info("{} Infinite Discovery check : Waiting for 1 minute and will retry  ", threadName);
						Thread.sleep(sleepLimit2);
					} catch (InterruptedException e) {
						BTMLog.logger.warn("{} Unable to do sleep {}",threadName, e) ;
					}

				}
			}
		}

	}
	
	/**
	 * Clears all collected data when the queue holds at least maxQSize entries, e.g. 50 entries
	 * against a threshold of 50; the logged cleared count is the size read before clearing.
	 */
	private void clearQueue(String threadName, int maxQSize, String reason){
	
		int currentQueueSize = ThreadPoolManager.getThreadPoolManager().getQueueSize();
        BTMLog.logger.debug("{} eG BTM Queue : Current size {} ",threadName,currentQueueSize);
		if(currentQueueSize >= maxQSize){
      	  BTMLog.logger.warn("{} eG BTM Queue size reached maximum threshold size of [{}] while {}. To avoid overhead, going to clear collected data.!!!", threadName, maxQSize, reason);
      	  ThreadPoolManager.getThreadPoolManager().clearData();
      	  BTMLog.logger.warn("{} eG Java BTM cleared collected data from the queue.!!! Cleared count is {}",threadName, currentQueueSize);
        }
	}

}
