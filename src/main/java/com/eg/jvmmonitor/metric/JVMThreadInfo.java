/*
 * Gathers a snapshot of the JVM's threads and returns it as one Hashtable in a single-element
 * list. The snapshot holds thread counts, per-thread CompositeData, per-thread CPU times,
 * deadlocked thread ids and process CPU time. The constructor picks the collection strategy from
 * the detected Java version and VM vendor. pollMeasures then fetches thread details through the
 * monitoring MBean server, either with one dumpAllThreads call or with one getThreadInfo call per
 * thread. CPU times come from getAllThreadCpuTime, which tries the bulk com.sun.management call
 * and records in two fields whether this and later polls must fall back to
 * getAllThreadCpuTimeBelow6u25. When the configured dump limit is exceeded, only deadlocked
 * threads are detailed.
 */
package com.eg.jvmmonitor.metric;

import com.eg.agent.JavaVersion;
import com.eg.jtm.BTMLog;
import com.eg.jtm.JVMConfig;
import com.eg.jvmmonitor.JVMMetric;
import com.eg.jvmmonitor.utils.JVMUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.management.JMRuntimeException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

public class JVMThreadInfo extends JVMMetric {
	/**
	 * Together with the next field, holds the outcome of the bulk CPU-time call: the found flag
	 * records that a decision was reached, and this flag whether the bulk call works. Both start
	 * false, so the first poll tries the bulk call.
	 */
	private boolean isOracleHotSpotVersion6u25 = false;
	private boolean isOracleHotSpotVersion6u25found = false;
	private boolean isOracleHotSpotVersion9 = false;
	/**
	 * Set only for version 6 when the VM name contains jrockit or sap and the version check
	 * passes; it routes CPU times to the per-thread method.
	 */
	private boolean isSap6orJrockitVersionb37 = false;
	/**
	 * Written by isSaporJRockitVendor and read by isSap6orJRockitVersionBelow37, so the vendor
	 * check must run first.
	 */
	private boolean isSapResult = false;
	/**
	 * True for version 6 and every later case in the switch; it selects dumpAllThreads and
	 * findDeadlockedThreads over the per-thread and monitor-only calls.
	 */
	private boolean isJreAbove6 = false;

	/**
	 * Any version the switch does not name leaves every flag false, which selects the per-thread
	 * branch in pollMeasures.
	 */
	public JVMThreadInfo() {
		JavaVersion version = JavaVersion.getJavaVersion();
		switch(version){
			case JAVA_11:
			case JAVA_10:
			case JAVA_9:
			case ABOVE_11:
				isOracleHotSpotVersion9 = true;
				isJreAbove6 = true;
				break;
			case JAVA_6:
				isJreAbove6 = true;
				isOracleHotSpotVersion9 = false;
				// The vendor check must come before the version check, because it sets
				// isSapResult, which the version check reads.
				if (isSaporJRockitVendor()) // check for SAP or JRockit Vendor
					isSap6orJrockitVersionb37 = isSap6orJRockitVersionBelow37();
				break;
			case JAVA_5:
				isJreAbove6 = false;
				isOracleHotSpotVersion9 = false;
				break;
		}
		
	}

	/**
	 * Matches against the lowercased java.vm.name: jrockit gives true, sap gives true and also
	 * sets isSapResult, and a missing property gives false.
	 */
	private boolean isSaporJRockitVendor()
	{
		boolean isSaporJRockitVendor = false;
		isSapResult = false;
		String vmName = System.getProperty("java.vm.name");

		if (vmName != null) {
			vmName = vmName.toLowerCase();
			if (vmName.indexOf("jrockit") > -1)
				isSaporJRockitVendor = true;
			else if (vmName.indexOf("sap") > -1) {
				isSaporJRockitVendor = true;
				isSapResult = true;
			}
		}
		return isSaporJRockitVendor;
	}

	/**
	 * Reads the second dot-separated token of java.version as the major number. For 6 it returns
	 * true for any SAP VM; otherwise it returns true when the third token has no underscore or its
	 * digits after the underscore are below 37. Example: 1.6.0_30 splits into 1, 6 and 0_30,
	 * giving subVer 30 and true, while 1.6.0_45 gives false.
	 */
	private boolean isSap6orJRockitVersionBelow37() 
	{
		boolean isSap6orJRockitVersionBelow37 = false;
		String versionString = System.getProperty("java.version");
		if ((versionString != null)&& (versionString.length() > 0))
		{
			int majorVersionNumber;
			StringTokenizer st = new StringTokenizer(versionString, ".");
			int numTokens = st.countTokens();
			if (numTokens >=2)
			{
				st.nextToken();
				String next = st.nextToken();
				// A non-numeric token makes parseInt throw, and nothing in this class catches it,
				// so the exception escapes the constructor.
				majorVersionNumber = Integer.parseInt(next);

				if (majorVersionNumber == 6) 
				{
					if (isSapResult) 
						isSap6orJRockitVersionBelow37 = true;
					else if (numTokens >= 3)
					{
						String subMinorVersionNumber = st.nextToken();
						int indexpos = subMinorVersionNumber.indexOf("_");
						if (indexpos > 0)
						{
							String subVer =subMinorVersionNumber.substring(indexpos+1);
							if ((subVer!=null) && (subVer.length() > 0)&& (Integer.parseInt(subVer.trim()) < 37))
							{
								isSap6orJRockitVersionBelow37 = true;
							}
						}
						else
							isSap6orJRockitVersionBelow37 = true;
					}
				}
			}
		}
		return isSap6orJRockitVersionBelow37;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList pollMeasures() {

		Hashtable threadRootPoint = new Hashtable();
		ArrayList measurements = new ArrayList();
		boolean isCpuTimeEnabled = false;
		boolean isContentionMonitoringEnabled = false;
		boolean isSecurityException = false;
		MBeanServerConnection mbeanServer = JVMUtils
				.getMbeanServerConnection();
		if (mbeanServer == null) {
			return measurements;
		}

		ObjectName threadName = null;
		java.lang.management.ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
		java.lang.management.RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

		
		try{ 
			// CPU-time measurement is switched on in the local platform bean when supported; if it
			// is refused, for example with a security exception, the flag stays false and no CPU
			// times are collected.
			if(threadBean.isThreadCpuTimeSupported()){
				if(!threadBean.isThreadCpuTimeEnabled()){
					threadBean.setThreadCpuTimeEnabled(true);
				}
				isCpuTimeEnabled =true;
			} 
		}catch (Exception e) {
			isCpuTimeEnabled = false;
		}
		
		try{
			if(threadBean.isThreadContentionMonitoringSupported()){
				if(!threadBean.isThreadContentionMonitoringEnabled()){
					threadBean.setThreadContentionMonitoringEnabled(true);
				}
				isContentionMonitoringEnabled= true;
			}
		}catch (Exception e) {
			isContentionMonitoringEnabled = false;
		}
		
		int currentNumOfThreads = threadBean.getThreadCount();
		int threadDumpLimit =  JVMConfig.getThreadDumpLimit(); 

		boolean isDumpThreadLimitCrossed = false;
		// A limit of -1 means no limit. Otherwise the limit counts as crossed only when there are
		// more threads than it; within the limit it is reset to -1 so a full dump runs. Example: a
		// limit of 500 with 300 threads dumps every thread, while with 800 threads only deadlocked
		// threads are detailed later.
		if(threadDumpLimit==-1){ // No changes
		} else {
			isDumpThreadLimitCrossed = true; 
			if(currentNumOfThreads<=threadDumpLimit){
				threadDumpLimit=-1;
				isDumpThreadLimitCrossed = false;
			}		
		}
		
		try{ 
			threadName = new ObjectName("java.lang:type=Threading"); 
		} catch (MalformedObjectNameException tnException){
			BTMLog.logger.warn("Malformed ObjectName {} java.lang:type=Threading");
		}
				
		Hashtable ThreadValues = new Hashtable();
		CompositeData[] info = null;
		Hashtable allthreadCpuTime = null;
		Hashtable threadIdVsData = new Hashtable();
		if(threadDumpLimit == -1){	
			if(isJreAbove6){ // Java version is above 6  	 
				try{					
					// The two true arguments ask for locked monitors and locked ownable
					// synchronizers with each thread's info; the result is an array of
					// CompositeData, one per live thread.
					info = 	(CompositeData[]) mbeanServer.invoke(threadName, "dumpAllThreads", new Object[] {new Boolean(true), new Boolean(true)}, new String[] {"boolean", "boolean"});										
				}catch(SecurityException se){
					BTMLog.logger.error(" [JVMThreadInfo] :[dumpAllThreads] security manager exists and the caller does not have ManagementPermission(\"monitor\")");
					isSecurityException = true;
				}catch (JMRuntimeException jmException) {
					String message = jmException.getMessage();
					// The text is matched anywhere in the message, including at its start.
					if (message != null && message.indexOf("Unauthorized access")>=0){
						BTMLog.logger.error("[JVMThreadInfo] :[dumpAllThreads] Unauthorized access. User does not have required permission ");
						isSecurityException = true;
					}
					else
						BTMLog.logger.error("[JVMThreadInfo] Exception occured while invoking dump all threads ... {}",jmException.getMessage());
				}catch (Exception ex) {
					BTMLog.logger.error("[JVMThreadInfo] Exception occured while invoking dump all threads ... {}",ex.getMessage());
				}
			
				// Old SAP or JRockit 6 VMs go straight to the per-thread CPU-time method; every
				// other VM uses getAllThreadCpuTime, which applies the same enabled and security
				// checks itself.
				if (isSap6orJrockitVersionb37)
				{
					if(isCpuTimeEnabled&& !isSecurityException) 
						allthreadCpuTime = getAllThreadCpuTimeBelow6u25(mbeanServer);
				}
				else 
					allthreadCpuTime = getAllThreadCpuTime(isCpuTimeEnabled,isSecurityException,mbeanServer);
				
				
				if( info != null && info.length > 0){
					for(int i=0; i<info.length; i++){
						
						CompositeData threadInfo = info[i];
						if(threadInfo!=null){
							
							Object threadId = threadInfo.get("threadId");
							if(threadId!=null){
								// Entries are keyed by the thread id taken from the CompositeData,
								// a Long like the keys of the CPU-time tables.
								threadIdVsData.put(threadId, threadInfo);
							}
						}
					}
					ThreadValues.put("threadData", threadIdVsData);
				}
				
			}else{// Java version is below 6 
							
				// Thread ids come from the local platform bean, while each thread's info is
				// fetched through the server connection with Integer.MAX_VALUE as the stack depth,
				// so full stacks are included.
				long[] threadIds = threadBean.getAllThreadIds();
				for(int i=0; i<threadIds.length; i++){
					long longthreadId = threadIds[i];
					try{
						CompositeData threadInfo = null;						
																						
						try{
							threadInfo = (CompositeData) mbeanServer.invoke(threadName, "getThreadInfo", new Object[] {new Long(threadIds[i]), new Integer(Integer.MAX_VALUE)}, new String[] {"long", "int"});
						}catch(Exception e){ /* Can be ignored */ 
							BTMLog.logger.error("[JVMThreadTest]- Exception occured while fetching composite data  :"+e.getMessage());
						}	
						if(threadInfo!=null){
							Object threadId =  threadInfo.get("threadId");
							if(threadId!=null){
								threadIdVsData.put(threadId,threadInfo);
							}
										
						}
							
					}catch (SecurityException se) {
						BTMLog.logger.error("[JVMThreadTest]- Exception occured  :"+"[getThreadInfo]" + " security manager exists and the caller does not have ManagementPermission(\"monitor\") ");
						isSecurityException = true;
					}catch (Exception e) {
						BTMLog.logger.error("[JVMThreadInfo] Excetion occured for the ID :"+ longthreadId +" message : "+e.getMessage());
					}
				}
				/* Add all the Threads into the Table */
				ThreadValues.put("threadData", threadIdVsData);

				/* Need to get the cpuTimes for all threads */
				/* In the case of below java version 6 */ 
				/* the cputime are fetched from getThreadCpuTime */
				if(isCpuTimeEnabled){
					if(!isSecurityException){						
						allthreadCpuTime = getAllThreadCpuTimeBelow6u25(mbeanServer);
						
					}														
				}
				
			}
		}
			
		long[] arrdeadlockedThreadIds=null;
		try{
			int peakThreadCount = threadBean.getPeakThreadCount();
			long totalStratedThreadCount = threadBean.getTotalStartedThreadCount();
			 
			int daemonThreadCount = threadBean.getDaemonThreadCount(); 
										
			if(!isSecurityException){
				try{
					if(isJreAbove6){
						// findDeadlockedThreads also covers ownable synchronizers, while the
						// monitor-only variant is the one version 5 offers; both return null when
						// no thread is deadlocked.
						arrdeadlockedThreadIds = threadBean.findDeadlockedThreads(); /* for java 6 */
					}else{
						 arrdeadlockedThreadIds = threadBean.findMonitorDeadlockedThreads(); /* for java 5 */
					}

					
					// Ids are sorted ascending before being stored under DeadLockThreadIds.
					if(arrdeadlockedThreadIds!=null && arrdeadlockedThreadIds.length>0)					
						Arrays.sort(arrdeadlockedThreadIds);

				}catch(SecurityException se){
					BTMLog.logger.error(" [JVMThreadTest]- Exception occured :" + "[findDeadlockedThreads]"
									+ " security manager exists and the caller does not have ManagementPermission(\"monitor\") ");
					isSecurityException = true;
					
				}catch (Exception e) {
					BTMLog.logger.error(" [JVMThreadTest]- Exception occured :" + "[findDeadlockedThreads] {} ",e.getMessage());																				
				}
				
				/* When the dump limit is crossed, only the deadlocked threads are fetched in detail */
				if((threadDumpLimit != -1)  && (!isSecurityException) && ((arrdeadlockedThreadIds!=null)&& (arrdeadlockedThreadIds.length>0)) ){
																				
					// In this branch the full dump was skipped, so threadIdVsData is still empty
					// and both tables end up holding only the deadlocked threads.
					allthreadCpuTime = new Hashtable();
					for(int i =0 ; i < arrdeadlockedThreadIds.length;i++){							
						CompositeData deadlockthreadinfo=null;
						long threadId = arrdeadlockedThreadIds[i];
						try{											
							deadlockthreadinfo = (CompositeData)mbeanServer.invoke(threadName, "getThreadInfo", new Object[] {new Long(threadId), new Integer(Integer.MAX_VALUE)}, new String[] {"long", "int"});
						}catch (Exception e) {
							BTMLog.logger.error(" [JVMThreadTest]- Exception occured while fetching the composite data : "+e.getMessage());
						}
						
						if(deadlockthreadinfo!=null){
							Object tid = deadlockthreadinfo.get("threadId");
							if(tid!=null){
								threadIdVsData.put(tid, deadlockthreadinfo);
																
								/* Fetching the cpu time of each deadlocked thread */
								long threadCpuTime = threadBean.getThreadCpuTime(threadId);
								allthreadCpuTime.put(tid, new Long(threadCpuTime));
							}
						}
					}
					ThreadValues.put("threadData", threadIdVsData);						
				}
			}
		
		
			int noof_processor = JVMUtils.getAvilableProcessor();
			String threadpidName = runtimeBean.getName();
			
			// The CPU-time table is left out when none was built, for example when CPU timing is
			// disabled or a security exception occurred.
			if(allthreadCpuTime!=null)
				threadRootPoint.put("allCPUtimeTable", allthreadCpuTime);
			
			Long processCpuTime = JVMUtils.getProcessCpuTime();
			if(processCpuTime==null){
				processCpuTime = new Long(0);
			}
			threadRootPoint.put("processtime", processCpuTime);
			boolean isJvmInBluemix = JVMUtils.isIBMJVM();
			threadRootPoint.put("isIBMJvm", isJvmInBluemix);
			// The thread count is read again here and may differ from the count used for the
			// dump-limit check.
			int totalThreadCount = threadBean.getThreadCount();
			long uptime4Thread = runtimeBean.getUptime();
						
			threadRootPoint.put("ThreadValues", ThreadValues);		
			threadRootPoint.put("totalThreadCount", new Integer(totalThreadCount));
			threadRootPoint.put("peakThreadCount", new Integer(peakThreadCount));
			threadRootPoint.put("daemonThreadCount", new Integer(daemonThreadCount));
			threadRootPoint.put("totalStartedThreadCount",new Long(totalStratedThreadCount));
			
			threadRootPoint.put("isCpuTimeEnabled", new Boolean(isCpuTimeEnabled));
			threadRootPoint.put("isContentionMonitoringEnabled", new Boolean(isContentionMonitoringEnabled));
			threadRootPoint.put("uptime4Thread", new Long(uptime4Thread));
			threadRootPoint.put("availableProcessor", new Integer(noof_processor));
			threadRootPoint.put("threadpidName", new String(threadpidName));
			threadRootPoint.put("dumpLimitCrossed", new Boolean(isDumpThreadLimitCrossed));
			if(arrdeadlockedThreadIds!=null)
				threadRootPoint.put("DeadLockThreadIds", arrdeadlockedThreadIds);
			threadRootPoint.put("isOracleJavaAbove9",isOracleHotSpotVersion9);
			threadRootPoint.put("securityException", isSecurityException);
	
		}catch(Exception ex){
			// A failure part way through leaves threadRootPoint with only the keys put so far; it
			// is still returned as the single element.
			BTMLog.logger.error("[JVMThreadInfo] - Exception occured. "+ex.getMessage());
		}

		measurements.add(threadRootPoint);
		BTMLog.logger.trace("[JVMThreadInfo] - result. "+measurements.size());
		return measurements;
	}

	/**
	 * Builds a table from thread id to CPU time in nanoseconds, one thread at a time. Each id from
	 * the local bean is first looked up through the server with stack depth 0, only to confirm the
	 * thread still exists and to obtain its id object. Threads for which that lookup returns null
	 * or fails are skipped, and CPU time is then read from the local bean.
	 */
	@SuppressWarnings("rawtypes")
	private Hashtable getAllThreadCpuTimeBelow6u25(MBeanServerConnection mbeanServer) {		
		Hashtable allCpuTimes = new Hashtable();
		
		try { 

			ThreadMXBean threadClassBean = ManagementFactory.getThreadMXBean();			
			ObjectName onThreadBean =  new ObjectName("java.lang:type=Threading");							
				
			long[] arrthreadIds = threadClassBean.getAllThreadIds();														
			for(int i=0; i<arrthreadIds.length;i++ ){
				long longthreadId = arrthreadIds[i];
				CompositeData compInfo = null;
				try{		
					try{
							compInfo = (CompositeData) mbeanServer.invoke(onThreadBean, "getThreadInfo", new Object[] {new Long(arrthreadIds[i]), new Integer(0)}, new String[] {"long", "int"});        															
					}catch(Exception e){/* can be ignored */}
						
					if(compInfo!=null){
						Object threadId = compInfo.get("threadId");
						if(threadId!=null){								
							try{								
								long cpuTime = threadClassBean.getThreadCpuTime(longthreadId);								
								allCpuTimes.put(threadId, new Long(cpuTime));
							}catch(Exception exception){
								BTMLog.logger.error("[JVMThreadTest]- Exception occured while fetching the cpu time for each thread : "+exception.getMessage());
							}							
						}							 
					}
					
				}catch(SecurityException se){
					BTMLog.logger.error("[JVMThreadTest]- Exception occured  :"+"[getThreadInfo]" + " security manager exists and the caller does not have ManagementPermission(\"monitor\") ");
					return allCpuTimes;
				}catch(	Exception theException){
					BTMLog.logger.error("[JVMThreadInfo] Exception occured for the ID :"+ longthreadId +" message : "+theException.getMessage());
				}
			}
		} catch (Exception e) {
			BTMLog.logger.error("[JVMThreadTest]- Exception occured in the method getAllThreadCpuTime4Below6"+e.getMessage());			
		}
		return allCpuTimes;
	}

	/**
	 * Returns null unless CPU timing is enabled and no security exception was seen. Otherwise it
	 * chooses from the cached flags: both false means the bulk call is untried, found with the
	 * supported flag true means it worked, and found with it false means falling back. Trace: on
	 * the first poll the bulk call succeeds, both flags become true, and later polls repeat it.
	 * Had getThreadCpuTime(long[]) thrown, found would become true and supported false, so this
	 * poll falls back at the end and later polls go there directly.
	 */
	@SuppressWarnings("rawtypes")
	private Hashtable getAllThreadCpuTime(boolean isCpuTimeEnabled2,boolean isSecurityException,
			MBeanServerConnection mbeanServer) {

		if (isCpuTimeEnabled2 && !isSecurityException) {
			com.sun.management.ThreadMXBean comThreadMxBeanProxy = null;
			long[] arrthreadIds = null;
			long[] arrcpuTimes = null;
			if (isOracleHotSpotVersion6u25found && !isOracleHotSpotVersion6u25) {
				BTMLog.logger
						.debug(" JRE version is above 6 , but below 6u25 "
								+ isOracleHotSpotVersion6u25found + "  "
								+ isOracleHotSpotVersion6u25);
				return getAllThreadCpuTimeBelow6u25(mbeanServer);
			} else {
				Hashtable allCpuTimes = new Hashtable();
				try {

					comThreadMxBeanProxy = (com.sun.management.ThreadMXBean) ManagementFactory
							.newPlatformMXBeanProxy(mbeanServer,
									"java.lang:type=Threading",
									com.sun.management.ThreadMXBean.class);
					try {

						arrthreadIds = comThreadMxBeanProxy.getAllThreadIds();
						arrcpuTimes = comThreadMxBeanProxy.getThreadCpuTime(arrthreadIds);
					} catch (Exception e) {
						BTMLog.logger.error(" [JVMThreadTest]- Exception occured : in the method getAllThreadCpuTime");
						isOracleHotSpotVersion6u25found = true;
						isOracleHotSpotVersion6u25 = false;
					}

					// If the bulk call threw, the flags send this and later polls to the
					// per-thread path.
					if (arrthreadIds != null && arrcpuTimes != null) {

						// The bulk call returns one time per id in the same order, so index i
						// pairs the two arrays; a value of -1 marks a thread that has ended or has
						// no measurement.
						for (int i = 0; i < arrthreadIds.length; i++) {
							Long cpuTime = new Long(arrcpuTimes[i]);

							allCpuTimes
									.put(new Long(arrthreadIds[i]), cpuTime);
						}
						isOracleHotSpotVersion6u25found = true;
						isOracleHotSpotVersion6u25 = true;
					}
				}catch (IllegalArgumentException e) {
					BTMLog.logger
							.error("Inside [getAllThreadCpuTime] - IllegalArgumentException "
									+ e.getMessage());
					isOracleHotSpotVersion6u25found = true;
					isOracleHotSpotVersion6u25 = false;
				} catch (Throwable t) {
					// Any other failure resets both flags, so this poll returns without falling
					// back and the next poll tries the bulk call again.
					BTMLog.logger.error("Inside [getAllThreadCpuTime] - Exception " + t.getMessage());
					isOracleHotSpotVersion6u25found = false;
					isOracleHotSpotVersion6u25 = false;
				} 

				if (isOracleHotSpotVersion6u25found && !isOracleHotSpotVersion6u25) {
					allCpuTimes = getAllThreadCpuTimeBelow6u25(mbeanServer);
				}

				return allCpuTimes;
			}
		}
		return null;
	}
}
