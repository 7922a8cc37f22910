/*
 * Reports the open and maximum file-descriptor counts of the JVM process. It reads them as
 * attributes of the operating-system MXBean through the MBean server connection from JVMUtils. The
 * values go into a one-element list holding a Hashtable keyed by attribute name.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jtm.BTMLog;
import com.eg.jvmmonitor.JVMMetric;
import com.eg.jvmmonitor.utils.JVMUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;

/**
 * The <code>JVMFileDescriptorInfo</code> class is a metric to get file descriptor information(Open and Max File Descriptor Count)
 *
 */
public class JVMFileDescriptorInfo extends  JVMMetric {

	private static final long serialVersionUID = 1L;

	@Override
	public ArrayList<Hashtable<String, Object>> pollMeasures() {
		ArrayList<Hashtable<String, Object>> metrics = new ArrayList<Hashtable<String, Object>>();
		MBeanServerConnection mconn=JVMUtils.getMbeanServerConnection();
		// Without a server connection no table is built, and the caller gets an empty list.
		if(mconn==null){
			return metrics;
		}
		try{
			
			Hashtable<String,Object> fdInfo = new Hashtable<String,Object>();
			
			// getAttributes returns only the attributes it could read. So on platforms that lack
			// these two, the table may hold one key or none, yet it is still added.
			AttributeList openAndMaxFileDescriptorCount = mconn.getAttributes(JVMUtils.getOperatingSystemMXBeanObjectName(), new String[]{"OpenFileDescriptorCount","MaxFileDescriptorCount"});
			
			/* Adding Open and Max File Descriptor Count to the result*/
			for(int i=0;i<openAndMaxFileDescriptorCount.size();i++){
				Attribute attr=(Attribute)openAndMaxFileDescriptorCount.get(i);
				fdInfo.put(attr.getName(), attr.getValue());
			}
			metrics.add(fdInfo);
		
		}catch (Exception e) {
			BTMLog.logger.error("[JVMFileDescriptorInfo] - Exception occured. " + e.getMessage());
		} 
	
		return metrics;
	}
}
