/*
 * Builds a map from each memory pool's name to a string of the form type#manager1,manager2, read
 * through the monitoring MBean server connection. Pools are found by querying
 * java.lang:type=MemoryPool names and wrapping each in a MemoryPoolMXBean proxy, so every getter
 * call is a remote attribute read. The returned list is empty when there is no connection or when
 * an exception interrupts the loop, because the table is added only after the loop finishes;
 * otherwise it holds that one table.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jtm.BTMLog;
import com.eg.jvmmonitor.JVMMetric;
import com.eg.jvmmonitor.utils.JVMUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * @Criteria               Memory Pool Info
 * 
 */
public class JVMMemoryPoolInfo extends JVMMetric{
	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;
	
	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList pollMeasures() {
		
		MBeanServerConnection mbeanServer = JVMUtils.getMbeanServerConnection();
		ArrayList measures =  new ArrayList();
		if(mbeanServer==null){
			return measures;
		}
		
		Hashtable memoryPoolTable = new Hashtable();
		try{
			String onPropery =  "java.lang:type=MemoryPool,*";
			Set mPoolSet = mbeanServer.queryNames(new ObjectName(onPropery), null);
			Iterator mPoolIter = mPoolSet.iterator();
			while(mPoolIter.hasNext()){
				ObjectName mbName = (ObjectName)mPoolIter.next();
				MemoryPoolMXBean memorypoolMXBean =  ManagementFactory.newPlatformMXBeanProxy(mbeanServer, mbName.toString(), MemoryPoolMXBean.class);
				if(memorypoolMXBean!=null){
					String poohName =  memorypoolMXBean.getName();
					String type = (memorypoolMXBean.getType()).toString();
					String[] memoryMangernames = memorypoolMXBean.getMemoryManagerNames();
					StringBuffer managerNameBuffer = new StringBuffer();
					for(int i =0 ; i<memoryMangernames.length; i++){
						managerNameBuffer.append(memoryMangernames[i]+",");
						
					}
					String managerName = managerNameBuffer.toString();
					// The loop leaves a trailing comma, trimmed here: for managers A and B the
					// buffer holds "A,B," and becomes "A,B", while a pool with no managers gives
					// an empty string and a value ending in #.
					if(managerName.endsWith(",")){
						managerName = managerName.substring(0,managerName.length()-1);
					}
					String memoryManagers =  type+"#"+managerName;
					memoryPoolTable.put(poohName, memoryManagers);
				}
			}
			measures.add(memoryPoolTable);
		}catch(Exception e){
			BTMLog.logger.error("[JVMMemoryPoolInfo] - Exception occured. "+e.getMessage());
		}
		return measures;	
	}
}
