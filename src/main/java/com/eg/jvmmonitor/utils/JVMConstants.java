package com.eg.jvmmonitor.utils;

/**
 * Fixed key and test names. A change here reaches other classes only after they are recompiled,
 * because javac copies static final String literals into the classes that use them.
 */
public class JVMConstants {

	/** Names of the tests run by JVM Monitor */ 
	public static final String[] JVM_TESTS = 
	{
		"JvmClassInfoTest", "JvmThreadTest", "JvmUptimeTest", "JvmMemPoolGCTest","JvmMemoryLeakTest",
		"JvmMemoryDetailsTest", "JvmGCDetailsTest", "JvmCpuTest", "JvmFileDescriptorTest",
		"JvmConfigInfo_cf","JvmMemoryPools_cf"
	};
	
	/** The classes loaded count */
	public static final String classesLoadedCount = "NumberOfClassesLoaded";
	
	/** The classes unloaded count */
	public static final String classesUnloadedCount  = "NumberOfClassesUnloaded";
	
	/** Total Number of Classes Loaded */
	public static final String TotalNumberOfClassesLoaded = "TotalNumberOfClassesLoaded";
	
	/** JVM */
	public static final String jvm = "jvm";
	
	/** Version */
	public static final String version = "version";
	
	/** Vendor */
	public static final String vendor = "vendor";
	
	/** JITCompiler */
	public static final String JITCompiler = "JITCompiler";
	
	/** VM Arguments */
	public static final String vmArguments  = "vmArguments";
	
	/** Class Path */
	public static final String classPath  = "classPath";
	
	/** Library Path */
	public static final String libraryPath  = "libraryPath";
	
	/** Boot Class Path */
	public static final String bootClassPath  = "bootClassPath";
	
	/** Max Heap Size */
	public static final String max_heap_size  = "max_heap_size";
	
	/** Java version */
	public static final String javaVersion = "javaVersion";
	
	/** Java Architecture */
	public static final String javaArch  = "javaArch";
	
	/** StartTime */
	public static final String startTime  = "startTime";
	
	/** collection Name */
	public static final String collectionName = "collectionName";
	
	/** Garbage Collection Count */
	public static final String gcCount = "gcCount";
	
	/**Garbage Collection Time  */
	public static final String collectionTime = "collectionTime";
	
	/**Memory Pool Names  */
	public static final String memoryPoolNames = "memoryPoolNames";
	
	/**Garbage Collection Uptime  */
	public static final String gcUptime = "gcUptime";
	
	/** Heap MemoryUsage */
	public static final String HeapMemoryUsage = "HeapMemoryUsage";
	
	/** Non Heap MemoryUsage */
	public static final String NonHeapMemoryUsage = "NonHeapMemoryUsage";
	
	/** Memory pid Name */
	public static final String memDetailspidName= "memDetailspidName";
	
	/** Total Thread count */
	public static final String totalThreadCount  = "totalThreadCount";
	
	/** Peak Thread count */
	public static final String peakThreadCount = "peakThreadCount";
	
	/** Daemon Thread count */
	public static final String daemonThreadCount  = "daemonThreadCount";
	
	/** Total Started Thread count */
	public static final String totalStartedThreadCount  = "totalStartedThreadCount";
	
	/**DeadLockThreadCount Count */
	public static final String DeadLockThreadCount ="DeadLockThreadCount";
	
/** Thread Values */
	public static final String ThreadValues  = "ThreadValues";
	
	/** IsCpuTimeEnabled  */
	public static final String isCpuTimeEnabled = "isCpuTimeEnabled";
	
	/** IsContentionEnabled */
	public static final String isContentionMonitoringEnabled = "isContentionMonitoringEnabled";
	
	/** Uptime */
	public static final String uptime4Thread = "uptime4Thread";
	
	/** Number of Available Processor */
	public static final String availableProcessor = "availableProcessor";
	
	/** Thread Ids */
	public static final String threadids = "threadids";
	
	/** DeadLockThread Ids */
	public static final String DeadLockThreadIds = "DeadLockThreadIds";
	
	public static final String threadprocessor = "threadprocessor";
	
	public static final String threadpidName = "threadpidName";
	
	/** Garbage CollectorNames */
	public static final String collectorNames = "collectorNames";

	public static final String processtime = "processtime";
 
	public static final String isIBMJvm = "isIBMJvm";
	
	public static final String cpuUptime = "cpuUptime";
	
	public static final String processors = "processors";
	
	public static final String pid = "pid";
	
	public static final String uptime = "uptime";
	
	public static final String HeapDumpSuccess = "HeapDumpSuccess";
	
	public static final String memoryPool_cf = "memoryPool_cf";
	
	public static final String JvmGUID= "JvmGUID";
	
	/**
	 * This differs from jvm only in letter case, so the two are distinct keys.
	 */
	public static final String JVM = "JVM";
	
	/** Max count */
	public static final int max_count = 12;
}
