/*
 * Holds two public static flags and an empty pollMeasures method.
 */
package com.eg.jvmmonitor.metric;

public class JVMGcTest {
	
	public static boolean isListenerAttached=false;
	
	public static boolean istestEnabled=true;

	public  void pollMeasures() {
	}
}
