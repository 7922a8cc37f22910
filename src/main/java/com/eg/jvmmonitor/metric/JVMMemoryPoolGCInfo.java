/*
 * Collects garbage-collector details from the monitoring MBean server and returns them as one
 * nested table in a one-element list. For each entry of the local memory pool list it queries
 * every GarbageCollector MBean and reads its Name, CollectionCount and LastGcInfo attributes.
 * LastGcInfo is turned into a table through the inherited getObject helper. Results go into
 * gcDetailTable under "collectorNames", a table keyed by collector name whose values hold the
 * count, a copy of the last-GC table and the name. With no server connection the list is empty;
 * otherwise it holds gcDetailTable, even after a logged exception.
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
import java.util.List;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class JVMMemoryPoolGCInfo extends JVMMetric{

	@Override
	@SuppressWarnings("rawtypes")
	public ArrayList pollMeasures() {
		
		ArrayList measures = new ArrayList();
		Hashtable collectorNameTable = new Hashtable();
		MBeanServerConnection mbeanServer = JVMUtils.getMbeanServerConnection();
		if(mbeanServer==null){
			return measures;
		}
		
		@SuppressWarnings("unchecked")
		Hashtable gcDetailTable = new Hashtable();
		try {
			List memoryPoolList = ManagementFactory.getMemoryPoolMXBeans();
			if(isNull(memoryPoolList)){
				measures.add(gcDetailTable);
				return measures;
			}
			
			mbeanServer.queryNames(null, null);
			Iterator iter = memoryPoolList.iterator();
			while(iter.hasNext()){
				MemoryPoolMXBean poolMxBean = (MemoryPoolMXBean)iter.next();
				String onPropery = "java.lang:type=GarbageCollector,*";
				// The GarbageCollector query is rerun for each pool, and results are keyed by
				// collector name, so a later pass replaces an earlier entry instead of adding a
				// duplicate.
				Set gcBeanSet = mbeanServer.queryNames(new ObjectName(onPropery), null);
				Iterator gcBeanIter = gcBeanSet.iterator();
				while(gcBeanIter.hasNext()){
					ObjectName gcBeanObj = (ObjectName)gcBeanIter.next();
					MBeanInfo gcBeanInfo = mbeanServer.getMBeanInfo(gcBeanObj);
					MBeanAttributeInfo[] gcBeanInfoAttrArray = gcBeanInfo.getAttributes();
					Hashtable fullGcTable = new Hashtable();
					Hashtable collectorNames = new Hashtable();
					String collectorName = "";
					long collectionCount = 0;
					
					// Attribute names are matched without regard to case, and a collector lacking
					// Name or CollectionCount keeps the defaults set above.
					for(int i =0 ; i<gcBeanInfoAttrArray.length;i++){
						String attributeName = gcBeanInfoAttrArray[i].getName();
						if(attributeName.equalsIgnoreCase("LastGcInfo")){
							Object theObject = null;
							try{
								theObject = mbeanServer.getAttribute(gcBeanObj, attributeName);
								fullGcTable =(Hashtable) getObject(new Hashtable(), attributeName, theObject);
							}catch(Exception e){
								/* LastGcInfo may be unavailable, fall back to an empty table */
								fullGcTable = new Hashtable();
							}	
						}else if(attributeName.equalsIgnoreCase("Name")){
							collectorName = (String)mbeanServer.getAttribute(gcBeanObj, attributeName);	
						}else if(attributeName.equalsIgnoreCase("CollectionCount")){
							// The value is unboxed from Long, so a null attribute throws; the
							// outer catch logs it and the remaining collectors are not read.
							collectionCount = (Long)mbeanServer.getAttribute(gcBeanObj, attributeName);
						}
						
					}
					collectorNames.put("CollectionCount", new Long(collectionCount));
					// The last-GC table is copied shallowly, so the stored entry holds its own
					// Hashtable instance rather than the working variable.
					collectorNames.put("fullGcTable", new Hashtable(fullGcTable));
					collectorNames.put("collectorName", new String(collectorName));
		
					collectorNameTable.put(collectorName, collectorNames);
					// The same collectorNameTable instance is stored again on each pass, so
					// gcDetailTable sees every collector added so far.
					gcDetailTable.put("collectorNames", collectorNameTable);
				}
			}
		}catch(Exception e){
			BTMLog.logger.error("[JVMMemoryPoolGCInfo]- Exception occured "+e.getMessage());
		}
		measures.add(gcDetailTable);
		return measures;
	}
}
