/*
 * Runs the common detection steps on its own thread. The subclass first confirms the server type
 * from system properties. The thread then waits for the platform MBean server and repeatedly calls
 * the subclass to read details until the version and IP are known or time runs out.
 */
package com.eg.jtm.discovery;

import com.eg.jtm.BTMLog;
import com.eg.jtm.BTMOffLoadConfig;

public abstract class DiscoveryBase extends Thread{

	protected boolean isPlatFormMbeanInitialized = false;

	@Override
	public void run(){

		// For example, a discovery max wait of 180000 ms gives a limit of 120000, allowing 12
		// sleeps of 10 s; a max wait of 60000 ms or less allows none.
		long getAllClassNameThreadWaitTimer = BTMOffLoadConfig.getDiscoveryMaxWaitTime() - (long)(60*1000);
		long tomcatThreadWaitTimer = 0l;

		if(validateUsingSystemProperty()){

			while(!isPlatFormMbeanInitialized) {  	
				try{
					isPlatFormMbeanInitialized = AutoDiscovery.isPlatFormMbeanInitilized();

					// The sleep also runs on the pass that succeeded, adding 10 s before the loop
					// exits.
					if(tomcatThreadWaitTimer<getAllClassNameThreadWaitTimer) {
						tomcatThreadWaitTimer = tomcatThreadWaitTimer + (long)(10*1000);
						BTMLog.logger.info("connection to Platform MBean Server and Platform MXBeans is not initialized waiting, wait time : {}",tomcatThreadWaitTimer);
						AutoDiscovery.waitTime(10*1000);
					} else {
						BTMLog.logger.info("time out for Platform MBean Server and Platform MXBeans connection...");
						break;
					}
				} catch (Exception e){
					isPlatFormMbeanInitialized = false;
				}

			}

			if(AutoDiscovery.getmServerConnection()!=null){
				tomcatThreadWaitTimer = 0l;
				BTMLog.logger.warn("INFO:- connection to Platform MBean Server and Platform MXBeans is initialized = ["+isPlatFormMbeanInitialized+"] collecting details...");

				//Execute this as long as we couldn't obtain server name with version and IP details
				while(AutoDiscovery.getServerNameWithVersion() == null || AutoDiscovery.getServerIP()==null){
					getOtherDetailsUsingMBeanServer();
					if(tomcatThreadWaitTimer>=BTMOffLoadConfig.getMbeanMaxWaitTime()){
						BTMLog.logger.warn("INFO:- connection to Platform MBean Server available but MBean object not initialized waited for = ["+BTMOffLoadConfig.getMbeanMaxWaitTime()+"] ms.");
						break;
					}
					tomcatThreadWaitTimer = tomcatThreadWaitTimer + (long)(10*1000);
					AutoDiscovery.waitTime(10*1000);
				}
				// Reached only when a connection exists, whether or not both values were found.
				AutoDiscovery.setStausOfClassNameDiscovery(true);
			}
		} 
	}
	protected abstract void getOtherDetailsUsingMBeanServer();
	protected abstract boolean validateUsingSystemProperty(); 
}
