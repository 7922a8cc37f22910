/*
 * Gathers memory metrics for the running JVM through the MBean server connection from JVMUtils. It
 * has two output layouts. When isZingJVM and isZingMXBeanExists both hold, it queries those vendor
 * MBeans through queryZingMxBean and returns two [table, flag-string] lists. Otherwise it reads
 * heap and non-heap totals and each memory pool as "#"-joined strings. When heap analysis is on
 * and the JVM is not IBM, it adds a jmap class histogram from toGetJmap. It also adds a flag
 * telling whether the vendor path was wanted but unavailable. toGetJmap needs jmappath to be set,
 * so the one-argument constructor is the one that supports it.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jtm.BTMLog;
import com.eg.jtm.JVMConfig;
import com.eg.jvmmonitor.JVMMetric;
import com.eg.jvmmonitor.utils.JVMUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class JVMMemoryInfo extends JVMMetric {

	/**
	 * Holds the JDK home that contains bin/jmap, or the literal "none" to run plain "jmap" from
	 * the system PATH.
	 */
	String jmappath=null;

	String useSudo = null;
	
	String targetProcessUserName = null;
	
	String numOutputFields= null;
	
	/**
	 * Separates the fields of every usage string, laid out as name#init#used#committed#max.
	 */
	String HASH="#";
	String MINUS_FIVE="-5.0";
	
	// constructor
	public JVMMemoryInfo(String jmappath){ 
		this.jmappath=jmappath;
	} 

	public JVMMemoryInfo() { }

	@Override
	public ArrayList pollMeasures( ) {
		MBeanServerConnection mbeanServer = JVMUtils.getMbeanServerConnection();
		ArrayList result = new ArrayList();
		
		// With no server connection, nothing else is attempted and the caller gets an empty list,
		// not the four-element layout.
		if(mbeanServer==null){
			return result;
		}
		
		MemoryMXBean memoryMX = ManagementFactory.getMemoryMXBean();
		StringBuffer sb = new StringBuffer();
		String title = null;
		long init = 0L;
		long max = 0L;
		long total = 0L;
		long used = 0L;

		Hashtable poolList = new Hashtable();
		Hashtable poolUsageList = new Hashtable();
		Hashtable memoryPoolCf = new Hashtable();
		ArrayList poolHeap = new ArrayList();
		ArrayList jmapUsageList=new ArrayList();

		Hashtable memoryUsage = new Hashtable();
		// Set only when isZingJVM is true but its MXBean is absent. It is returned as the fourth
		// element so the consumer knows the standard beans were used in its place.
		boolean zingFallbackRequired=false;

		if(JVMUtils.isZingJVM()){
			if(JVMUtils.isZingMXBeanExists()){
				MemoryUsage usage = null;
				StringBuffer usageName = null;
				
				ArrayList zingJVMMemUsageList=new ArrayList();
				ArrayList zingPoolList=new ArrayList();
				
				ObjectName memTypeObjectName=null;
				ObjectName poolTypeObjectName=null;
				
				// A malformed ObjectName is only logged. The query below then runs with the name
				// left null.
				try{
					memTypeObjectName=new ObjectName("com.azul.zing:type=Memory");
					poolTypeObjectName=new ObjectName("com.azul.zing:type=MemoryPool,*");
				}catch(Exception e){
					BTMLog.logger.error("[JVMMemoryInfo] - Exception occured while Fetching the ObjectName. " + e.getMessage());
				}
				
				// The second argument chooses the layout. true gives a flat attribute-to-value
				// table, and false gives per-pool lists.
				Hashtable memTable=queryZingMxBean(memTypeObjectName,true,mbeanServer);//MBean memType
				Hashtable poolTable=queryZingMxBean(poolTypeObjectName,false,mbeanServer);//MBean memoryPool
				
				zingJVMMemUsageList.add(memTable);
				// The string flag travels with each table so the consumer can tell the memory-type
				// table ("true") from the pool table ("false").
				zingJVMMemUsageList.add("true");//isZingJVM
				
				zingPoolList.add(poolTable);
				zingPoolList.add("false");
				
				result.add(zingJVMMemUsageList);
				result.add(zingPoolList);
				
				// The vendor path ends here with exactly two elements, unlike the four-element
				// standard layout.
				return result;
			}
			else
				zingFallbackRequired=true;
		}
		try {
			MemoryUsage heapMemoryUsage = memoryMX.getHeapMemoryUsage();
			
			title = "Heap Memory:Total";
			sb = new StringBuffer();
			init = heapMemoryUsage.getInit();
			used = heapMemoryUsage.getUsed();
			total = heapMemoryUsage.getCommitted();
			max = heapMemoryUsage.getMax();

			// Produces a string such as "Heap
			// Memory:Total#268435456#52428800#134217728#4294967296". The numbers are init, used,
			// committed (stored as total) and max, in bytes.
			sb.append(title).append(HASH);
			sb.append(init).append(HASH);
			sb.append(used).append(HASH);
			sb.append(total).append(HASH);
			sb.append(max);
			memoryUsage.put("HeapMemoryUsage", sb.toString());

			MemoryUsage non_heapMemoryUsage = memoryMX.getNonHeapMemoryUsage();
			
			title = "Non-Heap Memory:Total";
			sb = new StringBuffer();
			init = non_heapMemoryUsage.getInit();
			used = non_heapMemoryUsage.getUsed();
			total = non_heapMemoryUsage.getCommitted();
			max = non_heapMemoryUsage.getMax();

			sb.append(title).append(HASH);
			sb.append(init).append(HASH);
			sb.append(used).append(HASH);
			sb.append(total).append(HASH);
			sb.append(max);
			memoryUsage.put("NonHeapMemoryUsage", sb.toString());

			// Pools are found by querying names on the connection and then proxied with
			// newPlatformMXBeanProxy, so the values come through that connection rather than
			// straight from the local ManagementFactory list.
			Set<ObjectName> mbeanSet = mbeanServer.queryNames(new ObjectName(
					"java.lang:type=MemoryPool,*"), null);

			MemoryPoolMXBean memoryPool = null;
			for (ObjectName objectName : mbeanSet) {

				memoryPool = (MemoryPoolMXBean) ManagementFactory
						.newPlatformMXBeanProxy(mbeanServer, objectName
								.toString(), MemoryPoolMXBean.class);

				String poolName = null;
				String poolType = null;

				if (memoryPool != null) {
					poolName = memoryPool.getName();
					poolType = memoryPool.getType().toString();
					String[] managers = memoryPool.getMemoryManagerNames();

					String youngGenGarbageCollector = null;

					// to get the handler for the pool name
					StringBuffer manStrBuf = new StringBuffer();
					// Manager names are joined with commas and the trailing comma is cut off, e.g.
					// {"Copy","MarkSweepCompact"} becomes "Copy,MarkSweepCompact". A pool with no
					// managers gives "".
					for (int i = 0; i < managers.length; i++) {
						manStrBuf.append(managers[i] + ",");
					}

					youngGenGarbageCollector = manStrBuf.toString();
					if(youngGenGarbageCollector.endsWith(",")){
						youngGenGarbageCollector = youngGenGarbageCollector.substring(0,youngGenGarbageCollector.length() - 1);
					}
					
					// MemoryType.toString() gives "Heap memory" or "Non-heap memory", so an entry
					// looks like "Heap memory#Copy,MarkSweepCompact".
					poolList.put(poolName, poolType + HASH + youngGenGarbageCollector);
					MemoryUsage usage = memoryPool.getUsage();
					// getUsage() can return null for a pool. Such a pool then appears in poolList
					// but has no entry in poolUsageList.
					if (usage != null) {
						StringBuffer usageName = new StringBuffer();
						// Lowercasing lets "Heap memory" match while "Non-heap memory" does not,
						// because the latter starts with "non".
						if (poolType.toLowerCase().startsWith("heap")) {
							usageName.append("Heap Memory:Memory Pool " + poolName);
						} else {
							usageName.append("Non-Heap Memory:Memory Pool " + poolName);
						}
						sb = new StringBuffer();
						init = usage.getInit();
						used = usage.getUsed();
						total = usage.getCommitted();
						max = usage.getMax();

						sb.append(usageName.toString()).append(HASH);
						sb.append(init).append(HASH);
						sb.append(used).append(HASH);
						sb.append(total).append(HASH);
						sb.append(max);
						poolUsageList.put(usageName.toString(), sb.toString());
					}

				}
			}
			
			// The consumer reads memoryPool_cf by position: index 0 holds pool type and managers,
			// index 1 holds the usage strings.
			poolHeap.add(poolList);
			poolHeap.add(poolUsageList);		
			
			memoryPoolCf.put("memoryPool_cf",poolHeap);
			
			//Checking if the JVM is IBM or not and retrieving the Jmap only if
			//heap analysis is turned on for other vendors
			if (this.isIBMJVM() || !JVMConfig.isIsheapOnOrOff()) {
				jmapUsageList = new ArrayList();
			} else {
				jmapUsageList = toGetJmap();
			}
			
		} catch (Exception e) {
			BTMLog.logger.error("[JVMMemoryInfo] - Exception occured. " + e.getMessage());
		}
		
		// The result order is fixed: usage totals, pool data, jmap output, fallback flag.
		result.add(memoryUsage);
		result.add(memoryPoolCf);
		//To get jmap details
		result.add(jmapUsageList);
		
		result.add(zingFallbackRequired);
		
		return result;
	}

	/**
	 * Runs "jmap -histo" on this process and returns [stdoutLines, stderrLines]. It returns an
	 * empty list on IBM JVMs or when running or reading the process throws.
	 */
	public ArrayList toGetJmap() {

		ArrayList divide = new ArrayList();

		ArrayList jmapOut=new ArrayList();
		ArrayList jmapErr=new ArrayList();

		
		InputStream errbuffer = null;
		BufferedReader errms = null;
		BufferedReader ms = null;
		
		boolean toRunJmap=false;
		
		Process p=null;
		String osName = JVMUtils.getOSName();
		String line ="";
		String command="";
		// Jmap is not run for IBM JVM
		if (JVMUtils.isIBMJVM()) {
			return jmapOut;
		}
		String PID = JVMUtils.getCurrentPID();
		// Retrieves PID without the hostName
		String processId = PID.substring(0, (PID.indexOf("@")));
		// With "none", both OS branches build the same PATH-based command, because jmapOut is
		// still empty at this point.
		if(jmappath.equalsIgnoreCase("none"))
		{

			if (!osName.startsWith("win")) {
				if (jmapOut == null || jmapOut.size() <= 0) {
					// Relies on jmap being available in the system PATH
					command = "jmap -histo " + processId;
					toRunJmap=true;
					

				} 
			} else {
				if (jmapOut == null || jmapOut.size() <= 0) {
					command = "jmap -histo " + processId;
					toRunJmap=true;
				}
			}

		}
		else	
		{
			// With a configured JDK home, the tool is at <jmappath>/bin/jmap. On Windows the path
			// is quoted, e.g. "C:\Program Files\Java\jdk" gives "\"C:\Program
			// Files\Java\jdk/bin/jmap\" -histo 1234".
			if (!osName.startsWith("win")) {
				command = jmappath + "/bin/jmap -histo " + processId;
				toRunJmap=true;
			} else {
				command = "\"" + jmappath + "/bin/jmap\" -histo " + processId;
				toRunJmap=true;
			}
		}
		
		try {

			if(toRunJmap)
			{		
				p = Runtime.getRuntime().exec(command);
				errbuffer = p.getErrorStream();
				errms = new BufferedReader(new InputStreamReader(errbuffer));
				ms = new BufferedReader(new InputStreamReader(p.getInputStream()));

				line = null;
				// Standard output is read to the end first and only then the error stream, so
				// stderr lines are collected after the histogram.
				while ((line = ms.readLine()) != null) {
					jmapOut.add(line);

				}

				while ((line = errms.readLine()) != null) {
					jmapErr.add(line);
				}
				
				divide.add(jmapOut);
				divide.add(jmapErr);
				return divide;
			}
			else
				return new ArrayList();
			
		} catch (Exception e) {
			BTMLog.logger.error("[JVMMemoryInfo] - Exception occured while fetching the data for Jmap. " + e.getMessage());
		} finally {
			try {
				if (ms != null) ms.close();
			} catch (Exception e) { }
			try {
				if (errms != null) errms.close();
			} catch (Exception e) { }
			if (p != null) {
				p.destroy();
			}
		}
		return new ArrayList();
	}

	/**
	 * Reads vendor memory MBeans that match name. With isZing true, it copies seven attributes
	 * from each matching bean into one table, so later beans overwrite earlier keys. With isZing
	 * false, it maps each non-SYSTEM pool to a four-item list. Any exception ends the scan, and
	 * the partly filled table is returned.
	 */
	private Hashtable queryZingMxBean(ObjectName name, boolean isZing, MBeanServerConnection mbeanServer) {
				
		String[] attributes=new String[]{"JavaHeapMemoryUsage","NonJavaHeapMemoryUsage","JavaHeapUsingMoreMemoryThanInitiallyReserved","PercentJavaHeapOccupiedAfterCollection","ApplicationObjectHeapUse","ApplicationObjectHeapUsableMemory","ApplicationObjectHeapMemoryPercentInUse"};
		String[] memoryPool=new String[]{"Type","Name","MemoryPoolSizeType","InitialReserved","CurrentSize","CurrentUse"};

		Hashtable zingJVMMemUsageTable=new Hashtable();
		ArrayList list =null;
		
		try {

			Set<ObjectName> MBeanSet_MemUsage = mbeanServer.queryNames(name, null);
			if(MBeanSet_MemUsage !=null && MBeanSet_MemUsage.size()>0)
			{
				Iterator zingCollectorIterMT=MBeanSet_MemUsage.iterator();
				
				if(isZing)
				{
					while (zingCollectorIterMT.hasNext()) {
						ObjectName zoname_MT = (ObjectName) zingCollectorIterMT.next();
						for (int i = 0; i < attributes.length; i++) {
							String attr = attributes[i];
							Object result = mbeanServer.getAttribute(zoname_MT,attr);
							zingJVMMemUsageTable.put(attr, result);
						}
					}
				}
				else
				{
					String name_poolOut="";
					while (zingCollectorIterMT.hasNext()) {
						ObjectName zoname_MT = (ObjectName) zingCollectorIterMT.next();
						
						String typePool = (String) mbeanServer.getAttribute(zoname_MT, memoryPool[0]);
						// Pools whose Type is "SYSTEM" are left out of the result.
						if(typePool!=null && typePool.equalsIgnoreCase("SYSTEM"))
							continue;
						
						String namePool = (String) mbeanServer.getAttribute(zoname_MT, memoryPool[1]);
						String poolSizeType = (String) mbeanServer.getAttribute(zoname_MT, memoryPool[2]);
						Object initialReserved = (Object) mbeanServer.getAttribute(zoname_MT, memoryPool[3]);
						Object currentSize = (Object) mbeanServer.getAttribute(zoname_MT, memoryPool[4]);
						Object currentUse = (Object) mbeanServer.getAttribute(zoname_MT, memoryPool[5]);
						
						name_poolOut = "Memory Pool_" + namePool
								+ " (" + typePool + ")";
						
						// These keys use the same "Heap Memory:Memory Pool <name>" form as the
						// standard pool usage keys, so both layouts name pools alike.
						if (typePool.toLowerCase().startsWith("heap")) {
							name_poolOut = "Heap Memory:Memory Pool " + namePool;
						} else {
							name_poolOut = "Non-Heap Memory:Memory Pool " + namePool;
						}
						
						// The list order is fixed: initial reserved, size type, current size,
						// current use.
						list = new ArrayList();
						list.add(initialReserved);
						list.add(poolSizeType);
						list.add(currentSize);
						list.add(currentUse);
				
						zingJVMMemUsageTable.put(name_poolOut, list);
					}
				}
			}
			
		} catch (Exception e) {
			BTMLog.logger.error("[JVMMemoryInfo] - Exception occured while querying MBeans on the method \"queryZingMxBean\"" + e.getMessage());
		}
		
		return zingJVMMemUsageTable;

	}

}
