/*
 * Holds JVM-monitoring settings as static state shared by the whole process: an enabled flag and a
 * run interval in milliseconds per test name from JVMConstants.JVM_TESTS, plus heap analysis, Java
 * home, jar mode, thread dump limit and the collector-running flag. The static block fills in
 * defaults. updateJVMTestConfigs then overwrites most of them from PropsManager, but only when the
 * JVM_TESTS property is non-empty. The conversion helpers fall back to fixed defaults when a
 * property cannot be parsed, so a bad value never aborts the update.
 */
package com.eg.jtm;

import com.eg.jvmmonitor.utils.JVMConstants;

import java.util.Hashtable;

/**
 * JVM Config class has all the JVM Config information for every BTM test run.
 *
 */
public class JVMConfig {

	/**
	 * Stays "None" until updateJVMTestConfigs copies the Java_Home property over it.
	 */
	private static String java_Home="None";
	private static boolean isheapOnOrOff =false;
	private static boolean isJarModeEnabled =false;
	/**
	 * Is 0 until updateJVMTestConfigs runs; after that an unparsable Thread_Dump_Limit gives -1.
	 */
	private static int threadDumpLimit;
	/**
	 * Keyed by test name; the static block adds one true entry per test name.
	 */
	private static Hashtable<String,Boolean> testMappingTable = new Hashtable<String,Boolean>();
	/**
	 * Values are in milliseconds, for example 300 s is stored as 300000.
	 */
	private static Hashtable<String,Long> testTimeMappingTable = new Hashtable<String,Long>();
	/**
	 * Starts true and only changes through its setter.
	 */
	private static boolean isJvmCollectorThreadRunning = true;
	public static String Jvm_Tests;
	
	// All JVM tests start enabled; the test at index 4 defaults to 3600 s, the others to 300 s, kept
	// in milliseconds like the configured frequencies
	static {
		int length = JVMConstants.JVM_TESTS.length;
		for (int i = 0; i < length; i++) {
			testMappingTable.put(JVMConstants.JVM_TESTS[i], true);
			long frequency = 300L;
			if (i == 4) {
				frequency = 3600L;
			}
			testTimeMappingTable.put(JVMConstants.JVM_TESTS[i], frequency*1000);
		}
	}

	public static String getJvm_Tests() {
		return Jvm_Tests;
	}

	public static void setJvm_Tests(String jvmTests) {
		JVMConfig.Jvm_Tests = jvmTests;
	}
	
	public static boolean isJarModeEnabled() { 
		return isJarModeEnabled;
	}

	private static void setJarModeEnabled(boolean isJarModeEnabled) {
		JVMConfig.isJarModeEnabled = isJarModeEnabled;
	}

	/**
	 * Returns the live table, so changes made by callers are seen by every later reader.
	 */
	public static Hashtable<String, Boolean> getTestMappingTable() {
		return testMappingTable;
	}

	/**
	 * Replaces the whole table; test names missing from the new table lose the defaults the static
	 * block gave them.
	 */
	public static void setTestMappingTable(
			Hashtable<String, Boolean> testMappingTable) {
		JVMConfig.testMappingTable = testMappingTable;
	}

	public static Hashtable<String, Long> getTestTimeMappingTable() {
		return testTimeMappingTable;
	}

	public static void setTestTimeMappingTable(
			Hashtable<String, Long> testTimeMappingTable) {
		JVMConfig.testTimeMappingTable = testTimeMappingTable;
	}

	public static String getJava_Home() {
		return java_Home;
	}

	public static void setJava_Home(String javaHome) {
		java_Home = javaHome;
	}


	public static boolean isIsheapOnOrOff() {
		return isheapOnOrOff;
	}

	private static void setIsheapOnOrOff(boolean isheapOnOrOff) {
		JVMConfig.isheapOnOrOff = isheapOnOrOff;
	}
	
	public static int getThreadDumpLimit() {
		return threadDumpLimit;
	}

	public static void setThreadDumpLimit(int threadDumpLimit) {
		JVMConfig.threadDumpLimit = threadDumpLimit;
	}

	public static boolean isJvmCollectorThreadRunning() {
		return isJvmCollectorThreadRunning;
	}
	public static void setJvmCollectorThreadRunning(boolean isJvmCollectorThreadRunning) {
		JVMConfig.isJvmCollectorThreadRunning = isJvmCollectorThreadRunning;
	}
	
	/**
	 * Writes the same index-5 key as setJvmMemoryDetailsTestEnabled.
	 */
	private static void setJvmMemoryTestEnabled(boolean value) {
		testMappingTable.put(JVMConstants.JVM_TESTS[5], value);
	}
	/**
	 * Unlike the other frequency setters, this stores the value exactly as given, with no
	 * multiplication by 1000.
	 */
	private static void setJvmMemoryTestFrequency(long frequency) {
		testTimeMappingTable.put(JVMConstants.JVM_TESTS[5], frequency);
	}

	
	private static void setJvmClassInfoTestEnabled(boolean value) {
		testMappingTable.put(JVMConstants.JVM_TESTS[0], value);
	}

	private static void setJvmThreadTestEnabled(boolean value) {
		testMappingTable.put(JVMConstants.JVM_TESTS[1], value);
	}
	private static void setJvmUptimeTestEnabled(boolean value) {
		testMappingTable.put(JVMConstants.JVM_TESTS[2], value);
	}
	private static void setJvmMemPoolGCTestEnabled(boolean value) {
		testMappingTable.put(JVMConstants.JVM_TESTS[3], value);
	}

	private static void setJvmGCDetailsTestEnabled(boolean value) {
		testMappingTable.put(JVMConstants.JVM_TESTS[6], value);
	}

	private static void setJvmCpuTestEnabled(boolean value) {
		testMappingTable.put(JVMConstants.JVM_TESTS[7], value);
	}
	private static void setJvmMemoryDetailsTestEnabled(boolean value) {
		testMappingTable.put(JVMConstants.JVM_TESTS[5], value);
	}

	private static void setJvmFileDescriptorTestEnabled(boolean value) {
		testMappingTable.put(JVMConstants.JVM_TESTS[8], value);
	}

	private static void setJvmMemoryPools_cfEnabled(boolean value) {
		testMappingTable.put(JVMConstants.JVM_TESTS[10], value);
	}

	private static void setJvmConfigInfo_cfEnabled(boolean value) {
		testMappingTable.put(JVMConstants.JVM_TESTS[9], value);
	}

	/**
	 * Each frequency setter takes seconds and stores milliseconds: 60 is stored as 60000.
	 */
	private static void setJvmClassInfoTestFrequency(long frequency) {
		testTimeMappingTable.put(JVMConstants.JVM_TESTS[0], frequency*1000);
	}

	private static void setJvmMemoryDetailsTestFrequency(long frequency) {
		testTimeMappingTable.put(JVMConstants.JVM_TESTS[5], frequency*1000);
	}
	private static void setJvmThreadTestFrequency(long frequency) {
		testTimeMappingTable.put(JVMConstants.JVM_TESTS[1], frequency*1000);
	}

	private static void setJvmUptimeTestFrequency(long frequency) {
		testTimeMappingTable.put(JVMConstants.JVM_TESTS[2], frequency*1000);
	}

	private static void setJvmMemPoolGCTestFrequency(long frequency) {
		testTimeMappingTable.put(JVMConstants.JVM_TESTS[3], frequency*1000);
	}

	private static void setJvmGCDetailsTestFrequency(long frequency) {
		testTimeMappingTable.put(JVMConstants.JVM_TESTS[6], frequency*1000);
	}

	private static void setJvmCpuTestFrequency(long frequency) {
		testTimeMappingTable.put(JVMConstants.JVM_TESTS[7], frequency*1000);
	}

	private static void setJvmFileDescriptorTestFrequency(long frequency) {
		testTimeMappingTable.put(JVMConstants.JVM_TESTS[8], frequency*1000);
	}

	private static void setJvmMemoryPools_cfFrequency(long frequency) {
		testTimeMappingTable.put(JVMConstants.JVM_TESTS[10], frequency*1000);
	}

	/**
	 * Reloads the settings from PropsManager. The enabled flag for the index-4 test is never read
	 * here, and neither are the frequencies of indexes 4 and 5, so those keep their static
	 * defaults of true, 3600 s and 300 s.
	 */
	public static void updateJVMTestConfigs() {	
		String jvmTests=PropsManager.getProperty("JVM_TESTS");
		// When JVM_TESTS is absent or empty, every setting keeps its current value.
		if (jvmTests!=null&& jvmTests.length()>0) {
				JVMConfig.setJvm_Tests(jvmTests);
				
				// The property key for each enabled flag is the test name itself. A missing
				// property gives false, which disables that test.
				JVMConfig.setJvmClassInfoTestEnabled(convertStringToBoolean(PropsManager.getProperty(JVMConstants.JVM_TESTS[0])));
								
				JVMConfig.setJvmThreadTestEnabled(convertStringToBoolean(PropsManager.getProperty(JVMConstants.JVM_TESTS[1])));
				
				JVMConfig.setJvmUptimeTestEnabled(convertStringToBoolean(PropsManager.getProperty(JVMConstants.JVM_TESTS[2])));

				JVMConfig.setJvmMemPoolGCTestEnabled(convertStringToBoolean(PropsManager.getProperty(JVMConstants.JVM_TESTS[3])));
				
				JVMConfig.setJvmMemoryDetailsTestEnabled(convertStringToBoolean(PropsManager.getProperty(JVMConstants.JVM_TESTS[5])));
				
				JVMConfig.setJvmGCDetailsTestEnabled(convertStringToBoolean(PropsManager.getProperty(JVMConstants.JVM_TESTS[6])));
				
				JVMConfig.setJvmCpuTestEnabled(convertStringToBoolean(PropsManager.getProperty(JVMConstants.JVM_TESTS[7])));
				
				JVMConfig.setJvmFileDescriptorTestEnabled(convertStringToBoolean(PropsManager.getProperty(JVMConstants.JVM_TESTS[8])));
				
				JVMConfig.setJvmConfigInfo_cfEnabled(convertStringToBoolean(PropsManager.getProperty(JVMConstants.JVM_TESTS[9])));
				
				JVMConfig.setJvmMemoryPools_cfEnabled(convertStringToBoolean(PropsManager.getProperty(JVMConstants.JVM_TESTS[10])));
				
							
				// Frequency properties use fixed key names rather than the test names. A missing
				// or non-numeric value becomes 300 s, so it is stored as 300000 ms.
				JVMConfig.setJvmClassInfoTestFrequency(convertStringToLong(PropsManager.getProperty(
						"JvmClassInfoTestFrequency")));
				
				JVMConfig.setJvmUptimeTestFrequency(convertStringToLong(PropsManager.getProperty(
						"JvmUptimeTestFrequency")));

				JVMConfig.setJvmMemPoolGCTestFrequency(convertStringToLong(PropsManager.getProperty(
						"JvmMemPoolGCTestFrequency")));

				JVMConfig.setJvmGCDetailsTestFrequency(convertStringToLong(PropsManager.getProperty(
						"JvmGCDetailsTestFrequency")));

				JVMConfig.setJvmCpuTestFrequency(convertStringToLong(PropsManager.getProperty(
						"JvmCpuTestFrequency")));

				JVMConfig.setJvmFileDescriptorTestFrequency(convertStringToLong(PropsManager.getProperty(
						"JvmFileDescriptorTestFrequency")));

				JVMConfig.setJvmMemoryPools_cfFrequency(convertStringToLong(PropsManager.getProperty(
						"JvmMemoryPools_cfFrequency")));
				
				JVMConfig.setJvmThreadTestFrequency(convertStringToLong(PropsManager.getProperty(
						"JvmThreadTestFrequency")));
				
				
				// These settings change only inside the same JVM_TESTS guard as the test settings.
				JVMConfig.setIsheapOnOrOff(convertStringToBoolean(PropsManager.getProperty("Heap_Analysis")));
				JVMConfig.setJava_Home(PropsManager.getProperty("Java_Home"));
				JVMConfig.setJarModeEnabled(convertStringToBoolean(PropsManager.getProperty("JVM_METRIC_COLLECTION")));
				// For example, "25" gives 25, while a missing or non-numeric value gives -1.
				JVMConfig.setThreadDumpLimit(convertStringToInt(PropsManager.getProperty("Thread_Dump_Limit")));
	    	
		}
			
	}

	
	/**
	 * Boolean.parseBoolean returns true only for "true" ignoring case, and false for null or any
	 * other text.
	 */
	private static boolean convertStringToBoolean (String value) {
		boolean retVal = false;
		try{
			retVal = Boolean.parseBoolean(value);
		} catch (Exception e) {
			//Default value has been initialized
			BTMLog.logger.warn("Error while converting the value {} , Assigining default value ",value);
		}
		return retVal;
	}
	
	/**
	 * A null or non-numeric value makes Long.parseLong throw, so the 300 default is returned. The
	 * callers multiply it into 300000 ms.
	 */
	private static long convertStringToLong (String value) {
		long retVal = 300L;
		try{
			retVal = Long.parseLong(value);
		} catch (Exception e) {
			BTMLog.logger.warn("Error while converting the value {} , Assigining default value ",value);
		}
		return retVal;
	}
	
	/**
	 * Same parsing as the one-argument form, but with a fallback of 3600; the second argument is
	 * not read.
	 */
	private static long convertStringToLong (String value, boolean check) {
		long retVal = 3600L;
		try{
			retVal = Long.parseLong(value);
		} catch (Exception e) {
			// Default value has assigned
			BTMLog.logger.warn("Error while converting the value {} , Assigining default value ",value);
		}
		return retVal;
	}

	/**
	 * Returns -1 when the value is null or not a valid int.
	 */
	private static int convertStringToInt (String value) {
		int retVal = -1 ;
		
		try{
			retVal = Integer.parseInt(value);
		} catch( Exception e ) {
			BTMLog.logger.warn("Error while converting the value {} , Assigining default value ",value);
		}
		return retVal;
	}
		

}
