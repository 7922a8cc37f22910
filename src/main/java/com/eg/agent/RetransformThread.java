/*
 * Runs a daemon thread, started by its own constructor, that asks the Java agent to retransform a
 * list of class names.
 */
package com.eg.agent;

import com.eg.jtm.BTMLog;

import java.util.ArrayList;

public class RetransformThread extends Thread{
	private ArrayList<String> classList = null;
	
	public RetransformThread(final ArrayList<String> classList)
	{
		this.classList = classList;
		this.setName("eG Retransform Thread");
		this.setDaemon(true);
		// Because the thread starts here, a caller that calls start() again gets
		// IllegalThreadStateException.
		this.start();
	}
	
	@Override
	public void run() {
		BTMLog.logger.info("eG Retransform Thread started !!!");
		BTMLog.logger.info("eG Retransform Thread - classList :" + classList);
		JavaAgent javaAgent = Agent.getJavaAgentObject();
		if (javaAgent == null)
		{
			try
			{
				// This is the only retry; an interrupt cuts the wait short and the second lookup
				// happens early.
				Thread.sleep(45 * 1000L);
			}
			catch (Exception e)
			{
				// Do Nothing
			}

			javaAgent = Agent.getJavaAgentObject();
			if (javaAgent == null)
			{
				BTMLog.logger.warn("Object egJavaAgent is either null or invalid, Retransform not possible.");
				return;
			}
		}
		//check classList list size if it became zero
		if ( javaAgent.isRetransFormSupported() && classList != null && classList.size() > 0 )
		{ 
			javaAgent.doRetransformClasses(classList);
		}
		else
		{
			BTMLog.logger.warn("This JVM doesn't support Retransform of classes !!!");
		}
		BTMLog.logger.info("eG Retransform Thread finished !!!");
	}
}
