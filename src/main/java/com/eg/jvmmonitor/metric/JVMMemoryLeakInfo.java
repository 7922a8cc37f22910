/*
 * Writes a heap dump of this JVM to path plus fileName by calling HotSpotDiagnosticMXBean.dumpHeap
 * through reflection. It returns one Hashtable in a list whose "HeapDumpSuccess" says whether the
 * call returned normally. Errors go to System.err rather than the logger.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jvmmonitor.JVMMetric;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;

public class JVMMemoryLeakInfo extends JVMMetric{

	private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
	/**
	 * Uses the platform MBean server of this process, so the dump is always of the local JVM,
	 * whatever targetHost_port holds.
	 */
	private MBeanServerConnection beanServerConn = ManagementFactory.getPlatformMBeanServer();
	
	String path = null;
	String fileName = null;
	String targetHost_port = null;
	
	public JVMMemoryLeakInfo()
	{
		
	}
	public JVMMemoryLeakInfo(String path,String fileName,String targetHost_port)
	{
		this.path = path;
		this.fileName = fileName;
		this.targetHost_port = targetHost_port;
	}
	
	@Override
	public ArrayList pollMeasures(){
		
		ArrayList list = new ArrayList(); 
		
		Hashtable metricHashtable = new Hashtable();
		int index = 0;
		String osName = System.getProperty("os.name");
		
		// The separator follows os.name, e.g. path "/tmp" and fileName "heap.hprof" give
		// "/tmp/heap.hprof".
		String separator = "/";
		osName = osName.toLowerCase();
		if(osName.startsWith("win"))
			separator = "\\";
		
		String fullPath = path + separator + fileName;
		// Passing true for live makes dumpHeap write only objects that are still reachable.
		boolean live = true;
	
		Object heapDiagMB = null;
		Class heapDiagCls = null;
		Method dumpHeapMethod = null;
		
		try
		{
			boolean dumpSucceded = false;
		
		try
		{
			// The class is loaded by name, so a JVM without it throws here. That exception is
			// caught below and leaves HeapDumpSuccess false.
			heapDiagCls = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
			heapDiagMB = ManagementFactory.newPlatformMXBeanProxy(this.beanServerConn, HOTSPOT_BEAN_NAME, heapDiagCls);
		
			dumpHeapMethod = heapDiagCls.getMethod("dumpHeap", new Class[] { String.class, boolean.class });
			dumpHeapMethod.setAccessible(true);
			dumpHeapMethod.invoke(heapDiagMB, new Object[] { fullPath,new Boolean(live) });
			dumpSucceded = true;
		} catch (Exception e) {
			
			System.err.println("[JVMMemoryLeakInfo] - Exception occured while invoking heap dump " + e.getMessage());
		} finally {
			heapDiagCls = null;
			heapDiagMB = null;
		}
		
		// The flag is set to true only after invoke returns, so any failure in loading, proxying
		// or dumping reports false.
		metricHashtable.put("HeapDumpSuccess", dumpSucceded);
		
		}
		catch (Exception exc) {
			System.err.println("[JVMMemoryLeakInfo] - Exception occured " + exc.getMessage());
			
	    }
		list.add(metricHashtable);
		
		return list;
		
	}
	
	
}
