/*
 * Reports the JVM's uptime in milliseconds from the local RuntimeMXBean, stored under the key
 * uptime in one table.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jtm.BTMLog;
import com.eg.jvmmonitor.JVMMetric;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * @Criteria : UpTime Info
 * 
 */
public class JVMUptimeInfo extends JVMMetric{

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList pollMeasures() {
		Hashtable uptimeRootPoint = new Hashtable();
		ArrayList measures = new ArrayList();
		try{
			RuntimeMXBean runtimeMXBean =  ManagementFactory.getRuntimeMXBean();
			if(!isNull(runtimeMXBean)){	
				long uptime =  runtimeMXBean.getUptime();
				uptimeRootPoint.put("uptime", new Long(uptime));
				// The table is added only on success, so a null bean or an exception gives an
				// empty list.
				measures.add(uptimeRootPoint);
			}else{
				BTMLog.logger.debug("[JVMUptimeInfo] RuntimeMXBean object is null.");
			}
		}catch(Exception e){
			BTMLog.logger.error("[JVMUptimeInfo] - Exception occured. "+e.getMessage());
		}
		return measures;	
	}
}
