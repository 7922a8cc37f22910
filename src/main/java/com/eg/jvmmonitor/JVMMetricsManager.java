/*
 * Runs a daemon thread that polls the configured JVM tests on their own schedules and queues the
 * results. The profile-name constructor reads a comma-separated test list from JVMConfig, marks
 * every test as due now and starts the thread; the no-argument constructor does none of this. run
 * waits for the platform MBean server, then every 10 s checks the config gates. While they hold,
 * it runs each enabled test that is due through JVMMetricPoller and submits the result, wrapped in
 * JVMMetricData, to ThreadPoolManager. While they fail, suspendThread waits, and after an hour the
 * thread ends.
 */
package com.eg.jvmmonitor;

import com.eg.jtm.BTMLog;
import com.eg.jtm.BTMOffLoadConfig;
import com.eg.jtm.JVMConfig;
import com.eg.jtm.PropsManager;
import com.eg.jtm.ThreadPoolManager;
import com.eg.jvmmonitor.utils.JVMConstants;
import com.eg.jvmmonitor.utils.JVMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

public class JVMMetricsManager implements Runnable{
	
	/**
	 * Keeps the configured order; a duplicated name is listed twice but shares one due time, so
	 * the second copy is normally found not due in the same pass.
	 */
	final ArrayList<String> jvmTestList = new ArrayList<String>();
	/**
	 * Maps each test name to the Long time in ms when it is next due.
	 */
	final Hashtable testTimeMappingTable = new Hashtable();
	/**
	 * Static, so once one collector thread sees the MBean server ready, threads started later skip
	 * the wait.
	 */
	private static boolean isPlatFormMbeanInitialized = false;
	 
	public JVMMetricsManager() {
		super();
	}
	
	public JVMMetricsManager(final String profileName) {
		super();
		String jvmTests = JVMConfig.getJvm_Tests();
		if (jvmTests != null && ! jvmTests.equalsIgnoreCase("none") && jvmTests.length()>0) {			
			final StringTokenizer tokenizer = new StringTokenizer(jvmTests,",");
			// One timestamp is shared by all tests, so each of them is due on the first pass.
			long startTime = System.currentTimeMillis();
			while (tokenizer.hasMoreTokens()) {
				String jvmTest = tokenizer.nextToken();
				jvmTestList.add(jvmTest);
				testTimeMappingTable.put(jvmTest, startTime);
			}
		}else {
			// Returns without starting the thread or setting the running flag when the list is
			// missing, empty or "none".
			jvmTestList.clear();
			testTimeMappingTable.clear();
			return;
		}
		// Set before the thread starts; suspendThread clears it when the thread gives up.
		JVMConfig.setJvmCollectorThreadRunning(true);
		startThread();
	}
	
	private void startThread() {
		Thread jvmCollectorThread = new Thread(this);
		jvmCollectorThread.setName("eGJvmMetricCollectorThread");
		// A daemon thread does not keep the JVM alive at shutdown.
		jvmCollectorThread.setDaemon(true);
		jvmCollectorThread.start();
		BTMLog.logger.debug("[eGJvmMetricCollectorThread] started successfully !!!");
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {		
		
		// Rechecks every 5 s with no limit; an exception counts as not ready yet.
		while (!isPlatFormMbeanInitialized) {
			try {
				isPlatFormMbeanInitialized=JVMUtils.isPlatFormMbeanInitialized();
				Thread.sleep(5000L);
			}catch (Exception e) {
				isPlatFormMbeanInitialized=false;				
			}
		}

		BTMLog.logger.debug("[eGJvmMetricCollectorThread] can access Platform MBean Server and Platform MXBeans with out any issues !!!");
		
		// Until it is old or OffLoadConfig is not retrieved from server and null then wait.
		while (true) {
			try {
				boolean zingPlatform = JVMConfig.isJarModeEnabled();
				boolean dataCollectionMode = BTMOffLoadConfig.isDataCollectionMode();
				// All four gates must hold. suspendThread rechecks only three of them, so when
				// only dataCollectionMode is false the thread comes back after one 5-minute sleep
				// and retries here rather than exiting.
				if (!PropsManager.isOldModel() && 
						BTMOffLoadConfig.isOKToSendOffloadData() &&
						zingPlatform &&						
						dataCollectionMode) {
					pullJVMMeticData();
				}else {
					boolean exitThread = suspendThread();
					if(exitThread) {
						return;
					}
				}
			} catch (final Throwable throwable) {
				// Any Throwable is logged and the loop goes on, so one failed pass does not end
				// collection.
				BTMLog.logger.warn("[eGJvmMetricCollectorThread] Exception occured while runnning the thread {}",throwable);
			}
			sleep(10000L);
		}		
	}
	
	/**
	 * Sleeps up to 12 times 5 minutes, which is one hour, and returns early once the gates
	 * recover. It returns true, after clearing the running flag, only when they never recovered.
	 */
	private boolean suspendThread() {
		boolean exitThread = false;
		int itr=0;
		int max_retries = 12;
		long sleep_five_minutes = 300000L; // five minutes
		for (;itr < max_retries; itr++ ){
			sleep(sleep_five_minutes);
			if (!PropsManager.isOldModel() && 
					BTMOffLoadConfig.isOKToSendOffloadData() &&
					JVMConfig.isJarModeEnabled()) {
				
				break;
			}
		}
		//iterated for one hour, stop the thread
		if (itr == max_retries) {
			JVMConfig.setJvmCollectorThreadRunning(false);
			exitThread = true;
		}
		return exitThread;
	}
	
	private void sleep(long sleepTime) {
		try {
			// An interrupt ends the sleep early and is otherwise ignored.
			Thread.sleep(sleepTime);
		} catch (InterruptedException interruptedException) {			
		}		
	}

	private void pullJVMMeticData() {
		
		// Maps each test name to a Boolean enabled flag; a test that is absent or false is
		// skipped, and its due time is not advanced.
		Hashtable testMappingTable = JVMConfig.getTestMappingTable();
        
		for (int itr=0; itr < jvmTestList.size();itr++)
		{
			String entity=jvmTestList.get(itr);
			if (testMappingTable.containsKey(entity)) 
			{
				if ((boolean)testMappingTable.get(entity)==true)
				{
					// This check also sets the next due time, so a test whose collection fails
					// still waits a full period.
					if (scheduleNextTestPeriod(entity)) {
						collectMetrics(entity);
					}
				}
			}
		}		
	}
	
	private void collectMetrics(String entity) {
		ArrayList metricList;
		JVMMetricPoller jvmMetricPoller;
		Hashtable jvmMetricTable = new Hashtable();
		
		if (entity.equalsIgnoreCase(JVMConstants.JVM_TESTS[4])) {
			// The memory leak test writes a heap dump, each into a new file, in EG_BTM_HOME.
			jvmMetricPoller = new JVMMetricPoller(entity, "heapdump_" + System.currentTimeMillis() + ".hprof", PropsManager.EG_BTM_HOME, null);
		} else {
			jvmMetricPoller = new JVMMetricPoller(entity);
		}
		metricList = jvmMetricPoller.getMetrics();
		// null means an unknown test or a failed poll, and nothing is queued.
		if (metricList != null) {
			BTMLog.logger.trace("[eGJvmMetricCollectorThread] Metrics collected  for the entity : {}  Results : {}", entity, metricList.size());
			jvmMetricTable.put(entity, metricList);
			BTMLog.logger.debug("[eGJvmMetricCollectorThread] Collected metrics are going to put in the queue for the entity : {}", entity);
			sendDataToQueue(jvmMetricTable);
		}
		// The pause follows every test, even when nothing was collected, so a pass with three due
		// tests takes at least 7.5 s.
		sleep(2500L);			
	}

	/**
	 * Each submission carries one test, as {"JvmGUID": guid, "JVM": {test: metric list}}; if the
	 * submit fails, the data is logged and dropped.
	 */
	private void sendDataToQueue(Hashtable m) {
		Map objectToSend = new HashMap();
		objectToSend.put("JvmGUID", PropsManager.getJvmGUID());
		objectToSend.put("JVM", m);
		final JVMMetricData jvmMetricData = new JVMMetricData();
		jvmMetricData.setProperties(objectToSend);
		try {
			ThreadPoolManager tpm = ThreadPoolManager.getThreadPoolManager();					
			tpm.submitTask(jvmMetricData);
			BTMLog.logger.debug("[eGJvmMetricCollectorThread] JVMMetricData object added into the queue & current queue size is {}",tpm.getQueueSize());
		} catch (Exception e) {
			BTMLog.logger.error("[eGJvmMetricCollectorThread] JVMMetricData object not added into the queue due to {}",e);
		}		
	}

	/**
	 * Based on the JVM test frequency run the test 
	 * @param entity
	 */
	private boolean scheduleNextTestPeriod(String entity) {
		boolean runTest = false;
		long currentTime = 0;
		Hashtable testFrequencyTable = JVMConfig.getTestTimeMappingTable();
		// Every name in jvmTestList was seeded by the constructor, so this lookup finds a Long.
		long startTime = (Long)testTimeMappingTable.get(entity);
		if (startTime > 0) {
			currentTime = System.currentTimeMillis();
			if (currentTime >= startTime) {
				runTest = true;
				long frequencyTime = ((Long)testFrequencyTable.get(entity)).longValue();
				BTMLog.logger.trace("[eGJvmMetricCollectorThread] Scheduling the next test run period for entity : {} testFrequency : {} ",entity,frequencyTime);
				// The next due time counts from the actual run time, not the previous due time.
				// With due 1000, frequency 60000 and now 1500, the next due time is 61500, so the
				// 10 s loop delay makes later runs drift.
				testTimeMappingTable.put(entity, currentTime + frequencyTime);
			}
		} 
		return runTest;
	}	

}
