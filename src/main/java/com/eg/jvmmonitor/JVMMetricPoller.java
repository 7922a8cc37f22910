/*
 * Chooses the JVMMetric for one named JVM test and runs its pollMeasures. ENTITY_MAPPING holds one
 * instance per JVMConstants.JVM_TESTS entry from index 0 to 10, built once when the class loads.
 * getMetrics uses those shared instances for most tests. For index 5 it builds a fresh
 * JVMMemoryInfo from JVMConfig's Java home, and for index 4 a fresh JVMMemoryLeakInfo from the
 * path, file name and host/port given to the constructor. A failure while polling returns null.
 */
package com.eg.jvmmonitor;

import com.eg.jtm.BTMLog;
import com.eg.jtm.JVMConfig;
import com.eg.jvmmonitor.metric.JVMCPUInfo;
import com.eg.jvmmonitor.metric.JVMClassInfo;
import com.eg.jvmmonitor.metric.JVMConfigInfo;
import com.eg.jvmmonitor.metric.JVMFileDescriptorInfo;
import com.eg.jvmmonitor.metric.JVMGarbageCollectionInfo;
import com.eg.jvmmonitor.metric.JVMMemoryInfo;
import com.eg.jvmmonitor.metric.JVMMemoryLeakInfo;
import com.eg.jvmmonitor.metric.JVMMemoryPoolGCInfo;
import com.eg.jvmmonitor.metric.JVMMemoryPoolInfo;
import com.eg.jvmmonitor.metric.JVMThreadInfo;
import com.eg.jvmmonitor.metric.JVMUptimeInfo;
import com.eg.jvmmonitor.utils.JVMConstants;
import com.eg.jvmmonitor.utils.JVMUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class JVMMetricPoller extends JVMUtils {
	private String entity = null;
	private String fileName = null;
	private String path = null;
	private String targetHost_port = null;
	
	/**
	 * Lookups return the same instance every time, so fields a metric sets, such as the public
	 * flags on JVMMetric, carry over from one poll to the next.
	 */
	public static final Hashtable<String, JVMMetric> ENTITY_MAPPING;
	
	static {
		ENTITY_MAPPING = new Hashtable<String, JVMMetric>();
		ENTITY_MAPPING.put(JVMConstants.JVM_TESTS[0], new JVMClassInfo());
		ENTITY_MAPPING.put(JVMConstants.JVM_TESTS[1], new JVMThreadInfo());
		ENTITY_MAPPING.put(JVMConstants.JVM_TESTS[2], new JVMUptimeInfo());
		ENTITY_MAPPING.put(JVMConstants.JVM_TESTS[3], new JVMMemoryPoolGCInfo());
		ENTITY_MAPPING.put(JVMConstants.JVM_TESTS[4], new JVMMemoryLeakInfo());
		ENTITY_MAPPING.put(JVMConstants.JVM_TESTS[5], new JVMMemoryInfo());
		ENTITY_MAPPING.put(JVMConstants.JVM_TESTS[6], new JVMGarbageCollectionInfo());
		ENTITY_MAPPING.put(JVMConstants.JVM_TESTS[7], new JVMCPUInfo());
		ENTITY_MAPPING.put(JVMConstants.JVM_TESTS[8], new JVMFileDescriptorInfo());
		ENTITY_MAPPING.put(JVMConstants.JVM_TESTS[9], new JVMConfigInfo());
		ENTITY_MAPPING.put(JVMConstants.JVM_TESTS[10], new JVMMemoryPoolInfo());
	}
	
	
	public JVMMetricPoller(String entity) {
		this.entity=entity;
	}

	/**
	 * Stores only entity; fileName, path and targetHost_port stay null.
	 */
	public JVMMetricPoller(String entity, String fileName, String path, String targetHost_port,String params_zing,String java_Home)
	{
		this.entity = entity;

		return;
	}
	
	/**
	 * The memory-leak test needs this form, because getMetrics passes path, fileName and
	 * targetHost_port to JVMMemoryLeakInfo.
	 */
	public JVMMetricPoller(String entity, String fileName, String path, String targetHost_port) {
		this.entity = entity;
		this.fileName = fileName;
		this.path = path;
		this.targetHost_port = targetHost_port;
	}
	

	public ArrayList getMetrics() {
		JVMMetric zingMetric;
		ArrayList results = null;
		
		try {
			// These two comparisons ignore case, while the ENTITY_MAPPING lookup below matches the
			// name exactly.
			if (entity.equalsIgnoreCase(JVMConstants.JVM_TESTS[5])) {
				zingMetric= new JVMMemoryInfo(JVMConfig.getJava_Home());
			}else if (entity.equalsIgnoreCase(JVMConstants.JVM_TESTS[4])) {
				zingMetric=new JVMMemoryLeakInfo(path,fileName,targetHost_port);
			}else {				
				// A name with no mapping gives null here, and results then stays null.
				zingMetric = ENTITY_MAPPING.get(entity);
			}
			if (!isNull(zingMetric)) {
				results=zingMetric.pollMeasures();
			}

		} catch (Exception e) {
			// Any exception also yields null, the same result as an unknown test, so callers test
			// for null only.
			BTMLog.logger.warn("Exception while getting JVM metrics via JVMMetricPoller ",e);
			return null;
		}
		return results;
	}

}
