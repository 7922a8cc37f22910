package com.eg.jtm;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
* This class is to get reference to the Platform ThreadMxBean.
*
*/
public class PlatformThreadMXBean {

	private static ThreadMXBean threadMxBean = null;
	

	/**
	 * Prevents instantiation.
	 */
	private PlatformThreadMXBean(){
		
	}

	/** get the singleton object of the PlatformThreadMXBean.
	 * @return
	 */
	public static ThreadMXBean getInstance(){

		if(threadMxBean == null){

			synchronized (PlatformThreadMXBean.class) {

				if(threadMxBean == null){
					try{
						threadMxBean = ManagementFactory.getThreadMXBean();
					}catch(Exception ex){
						BTMLog.logger.error("Exceprion while initializing the ThreadMx Bean ");
					}

				}

			}

		}

		return threadMxBean;

	}


}
