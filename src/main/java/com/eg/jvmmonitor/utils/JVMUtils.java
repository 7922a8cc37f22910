/*
 * Lazily obtains the platform MBean server and caches facts about the running JVM in static
 * fields: the IBM, Sun and Zing flags, processor count, runtime name and the operating-system
 * MXBean's ObjectName. The getters only return these cached values, which keep their defaults
 * until initialization succeeds. getProcessCpuTime reads through the cached connection and
 * ObjectName, so it returns a value only after getMbeanServerConnection or
 * isPlatFormMbeanInitialized has initialized them.
 */
package com.eg.jvmmonitor.utils;

import com.eg.jtm.BTMLog;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class JVMUtils {
	private static MBeanServerConnection beanServerConn = null;
	private static boolean isSunJVM = false;
	private static boolean isIBMJVM = false;
	private static boolean isZingJVM = false;
	private static boolean zingMXBeanExists = false;
	
	private static final String JAVAX_MANAGEMENT_BUILDER_INITIAL = "javax.management.builder.initial";
	private static OperatingSystemMXBean operatingSystemMXBean = null;
	/**
	 * Stays 1 until initialization reads the real processor count.
	 */
	private static int availableProcessor = 1;
	/**
	 * Read once at class load and lowercased, so getProcessCpuTime's "aix" check matches
	 * regardless of the property's case.
	 */
	private static final String osName = System.getProperty("os.name").toLowerCase();
	private static String pid = null;
	private static ObjectName oname = null;
	
	public boolean isNull(Object obj) {
		if (obj == null) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isIBMJVM() {
		return isIBMJVM;
	}
	
	public static boolean isSunJVM() {
		return isSunJVM;
	}
	
	/**
	* It will returns true if target JVM is running in the Azul Zing JVM
	*/
	public static boolean isZingJVM()
	{
		return isZingJVM;
	}
	
	
	/**
	* Initializes and returns the platform MBeanServerConnection instance
	*/
	private static MBeanServerConnection initalizeMbeanServerConnection()
	{
		// Initializes only when the builder property is set or the JVM has run more than 20000 ms.
		// For example, at 15000 ms with no property, nothing is fetched and the current field is
		// returned, which is null on a first call.
		if((System.getProperty(JAVAX_MANAGEMENT_BUILDER_INITIAL)!=null || ManagementFactory.getRuntimeMXBean().getUptime() > 20000) )
		{			
			beanServerConn = ManagementFactory.getPlatformMBeanServer();						
			try
			{
				if(beanServerConn != null)
				{
					operatingSystemMXBean=ManagementFactory.getOperatingSystemMXBean();
					oname=new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME);
					// Both vendor checks can be false; getProcessCpuTime then never reads CPU
					// time.
					isIBMJVM=beanServerConn.isInstanceOf(oname,"com.ibm.lang.management.OperatingSystemMXBean");
					isSunJVM=beanServerConn.isInstanceOf(oname,"com.sun.management.OperatingSystemMXBean");
					
					availableProcessor=operatingSystemMXBean.getAvailableProcessors();
					RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
					// Stores the whole runtime name without parsing it.
					pid = rt.getName();
					
					String jvm = rt.getVmName();
					String jvmVersion = rt.getVmVersion();

					// Find whether JVM[pre detected JVM] is Zing JVM by assessing VM Name
					if(jvm != null && jvm.toLowerCase().indexOf("zing") > -1)
					{
						isZingJVM = true;
					}
					
					// Find whether JVM[pre detected JVM] is Zing JVM by assessing VM version
					if(jvmVersion != null && jvmVersion.toLowerCase().indexOf("azul") > -1)
					{
						isZingJVM = true;
					}
					
					
					try
					{
					// A failure here is logged by the inner catch, and the flags and values
					// already set are kept.
					String[] domains = beanServerConn.getDomains();
					
					//Find whether JVM[pre detected JVM] is Zing JVM by assessing domain name
					if (domains != null && domains.length > 0)
					{
						for (int i = 0; i < domains.length; i++)
						{
							String s = domains[i];
							// zingMXBeanExists is set only by this domain match, never by the name
							// or version checks.
							if (s != null && s.equals("com.azul.zing"))
							{
								isZingJVM = true;
								zingMXBeanExists = true;
							}
						}
					}
					BTMLog.logger.trace("[JVMUtils] - Operating System of target JVM : " + osName);
					BTMLog.logger.trace("[JVMUtils] - PID of the target JVM : " + pid);
					BTMLog.logger.trace("[JVMUtils] - Is target JVM is IBM JVM : " + isIBMJVM);
					BTMLog.logger.trace("[JVMUtils] - Is target JVM is sun JVM : " + isSunJVM);
					BTMLog.logger.trace("[JVMUtils] - Is target JVM is Zing JVM : " + isZingJVM);
					BTMLog.logger.trace("[JVMUtils] - Target JVM is Zing JVM and Domain com.azul.zing exits : " + zingMXBeanExists);
					BTMLog.logger.trace("[JVMUtils] - Number of processor available in the target JVM : " + availableProcessor);
					
					}catch (Exception e)
					{
					BTMLog.logger.error("[JVMUtils] - Exception while finding isZingJVM() :"+e.getMessage());
					}
				}
			}catch (Exception exp) {
		    	BTMLog.logger.error("[JVMUtils] - initalizeMbeanServerConnection Exception occured "+exp.getMessage());
			}
		}
		return beanServerConn;
	}
	
	/**
	* Returns MBeanServerConnection instance, initializing it on first use
	*/
	public static MBeanServerConnection getMbeanServerConnection()
	{
		// A null result leaves the field null, so a later call tries initialization again, for
		// example once uptime passes 20000 ms.
		if(beanServerConn == null)
		{
			beanServerConn = initalizeMbeanServerConnection();
		}
		return beanServerConn;
	}
	
	/*check if platform Mbean is initialized */
	public static boolean isPlatFormMbeanInitialized(){
		// Runs initialization on every call instead of checking the cached field, so the flags and
		// values are recomputed each time.
		if(initalizeMbeanServerConnection()!=null)
			return true;
		
		else
			return false;
	}
	
	/**
	 * Returns the ObjectName of the OperatingSystem MXBean<br>
	 */
	public static ObjectName getOperatingSystemMXBeanObjectName()
	{
		return oname;
	}

	public static int getAvilableProcessor() {
		return availableProcessor;
	}
	
	public static String getOSName()
	{
		return osName;
	}
	
	/**
	* It will returns true if Domain com.azul.zing exists in mbeanserver
	*/
	public static boolean isZingMXBeanExists()
	{
		return zingMXBeanExists;
	}
	
	/**
	* PID of the target JVM
	*/
	public static String getCurrentPID()
	{
		return pid;
	}
	
	public static final Long getProcessCpuTime() {
		Long processCpuTime = null;	
		try
		{
		  	ObjectName Operating_System_Bean= getOperatingSystemMXBeanObjectName();
	          
		  	/* The "ProcessCpuTime" attribute is not read on AIX */
			if (!getOSName().equalsIgnoreCase("aix") && (isSunJVM() || isIBMJVM())) {
				// Reads the attribute only on a non-AIX host whose OS MXBean is the Sun or IBM
				// type. Otherwise, or if the read throws and is logged, the method returns null.
				processCpuTime = ((Long) beanServerConn.getAttribute(Operating_System_Bean, "ProcessCpuTime"));
			}
	    }
		catch (Exception exp) {
		    	BTMLog.logger.error("[JVMUtils] - Exception occured while getting ProcessCpuTime "+exp.getMessage());
		}
		return processCpuTime;
	}

	
	
}
