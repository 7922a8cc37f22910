/*
 * Measures how much CPU, blocked and waited time a single thread spends between two points, using
 * the platform ThreadMXBean. An instance is bound to the thread that constructs it.
 * recordTimings(true) takes the starting sample and recordTimings(false) the ending one, after
 * which the getters return the differences. Static flags set from property strings turn each kind
 * of tracking on for all instances, and class loading records in the discovery table any
 * measurement the JVM cannot supply.
 */
package com.eg.jtm;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * class to find and fetch the following 
 * information for a given thread.
 * 
 * CPU Time
 * Blocked Time &
 * Waited Time
 * 
 * using the ThreadMXBean API.
 *  
 */

public class ThreadDiagnosis {
	
	private static boolean trackThreadCpuTime=false;
	
	private static boolean trackThreadBlockedWaitedTime=false;
	
	/**
	 * -5 marks a sample not yet taken; a getter computes a difference only when both begin and end
	 * are above -1.
	 */
	private long blocked_time_begin=-5;
	
	private long blocked_time_end=-5;
	
	private long waited_time_begin=-5;
	
	private long waited_time_end=-5;
	
	private long cpu_time_begin=-5;
	
	private long cpu_time_end=-5;
	
	private long cpu_time=-5;
	
	private long blocked_time=-5;
	
	private long waited_time=-5;
	
	private long currentThreadId = -1;
	
	
	/**
	 * Set once at class load; when true, sampling is skipped and the result is pinned at -100.
	 */
	private static boolean cpuTimeNotSupported = false;
	private static boolean blockedWaitedTimeNotSupported = false;

	static{		
			ThreadMXBean threadMXBean = PlatformThreadMXBean.getInstance();
			if(!threadMXBean.isThreadCpuTimeSupported()){
				cpuTimeNotSupported=true;
				BTMDiscovery.getDataBaseHT().put("cpuTimeNotSupported","true");	
			}
			if(!threadMXBean.isThreadContentionMonitoringSupported()){
				blockedWaitedTimeNotSupported=true;
				BTMDiscovery.getDataBaseHT().put("blockedWaitedTimeNotSupported","true");	
			}
	}
	
	/**
	 * Captures the constructing thread's id, so later samples describe that thread even if
	 * recordTimings is called from another one.
	 */
	public ThreadDiagnosis() {
		try {
			currentThreadId = Thread.currentThread().getId();
		} catch(Exception e) {}
	}

	
	public static boolean isThreadContentionEnabled()
	{
		return trackThreadBlockedWaitedTime;
	}
	
	/**
	 * A null or empty value leaves the flag unchanged; any text other than "true" (ignoring case)
	 * turns tracking off.
	 */
	public static void setTrackThreadBlockedWaitedTime(String value)
	{
		
		if(value!=null && value.length()>0)
		{
			if(value.equalsIgnoreCase("true"))
				ThreadDiagnosis.trackThreadBlockedWaitedTime=true;
			else
				ThreadDiagnosis.trackThreadBlockedWaitedTime=false;
				
		}
			
	}


	public static boolean isTrackThreadCpuTime() {
		return trackThreadCpuTime;
	}


	public static void setTrackThreadCpuTime(String value) {
		if(value!=null && value.length()>0)
		{
			if(value.equalsIgnoreCase("true"))
				ThreadDiagnosis.trackThreadCpuTime=true;
			else
				ThreadDiagnosis.trackThreadCpuTime=false;

		}
		
	}
	

	public long getCPUTime() {		
		// ThreadMXBean reports nanoseconds, and integer division turns them into milliseconds, so
		// a begin of 2,000,000 and an end of 7,500,000 gives 5.
		if(cpu_time_end>-1 && cpu_time_begin>-1)
			cpu_time=(cpu_time_end-cpu_time_begin)/1000000;
		return cpu_time;
	}

	
	public long getBlockedTime() {		
		// Blocked and waited times from ThreadInfo are already in milliseconds, so no scaling is
		// applied here.
		if(blocked_time_end>-1 && blocked_time_begin>-1)
			blocked_time=blocked_time_end-blocked_time_begin;
		return blocked_time;
	}

		
	public long getWaitedTime() {
		if(waited_time_end>-1 && waited_time_begin>-1)
			waited_time=waited_time_end-waited_time_begin;
		return waited_time;
	}
	
	
	public void recordTimings(boolean initial) {
		ThreadMXBean threadMXBean = PlatformThreadMXBean.getInstance();
		recordCPUTime(initial, threadMXBean);
		recordContentionMonitoringTimings(initial, threadMXBean);
		
	}
	
	
	private void recordCPUTime(boolean initial, ThreadMXBean threadMXBean) {
		if(cpuTimeNotSupported){
			cpu_time = -100;
			return;
		}

		if(trackThreadCpuTime) {
			try {
				// Turns CPU time measurement on for the whole JVM if tracking is requested while
				// it is off.
				if(!threadMXBean.isThreadCpuTimeEnabled())
					threadMXBean.setThreadCpuTimeEnabled(true);
				if(initial)
					cpu_time_begin=threadMXBean.getThreadCpuTime(currentThreadId); 
				else
					cpu_time_end=threadMXBean.getThreadCpuTime(currentThreadId);
			} catch(Exception e) {
				BTMLog.logger.warn("Exception occured while tracking Thread CPU Time {} ",e);
			}
		}
	}
	
	
	private void recordContentionMonitoringTimings(boolean initial, ThreadMXBean threadMXBean) {
		if(blockedWaitedTimeNotSupported){
			blocked_time = -100;
			waited_time = -100;
			return;
		}

		if(trackThreadBlockedWaitedTime) {
			try	{
				// Contention monitoring must be on JVM-wide, otherwise ThreadInfo reports -1 for
				// blocked and waited time, which the getters treat as unset.
				if(!threadMXBean.isThreadContentionMonitoringEnabled())
					threadMXBean.setThreadContentionMonitoringEnabled(true);
				ThreadInfo threadInfo=threadMXBean.getThreadInfo(currentThreadId);
				// getThreadInfo returns null once the thread has ended, and then no sample is
				// stored.
				if(threadInfo!=null){
					if(initial){
						blocked_time_begin=threadInfo.getBlockedTime();
						waited_time_begin=threadInfo.getWaitedTime();
					}
					else{
						blocked_time_end=threadInfo.getBlockedTime();
						waited_time_end=threadInfo.getWaitedTime();
					}
				}		
			}catch(Exception e)	{
				BTMLog.logger.warn("Exception occured while tracking ThreadContentionMonitoring {}",e);
			}
			
		}
	}

}
