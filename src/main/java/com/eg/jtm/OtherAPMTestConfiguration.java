package com.eg.jtm;

/** This class is responsible for maintaining the state of the tests running for other APMs ( Status Code, Web 
 * Packet Details etc )
 *
 */
public final class OtherAPMTestConfiguration {
	
	
	/**
	 * Holds static state only; the private constructor prevents instances.
	 */
	private OtherAPMTestConfiguration(){
			
	}
	
	
	/**
	 * Both flags stay false until their setter is called.
	 */
	private static boolean isFlowTestRunning = false;
	
	private static boolean isStatusCodeTestRunning = false;


	/** Method to get the value whether the flow test is running
	 * @return
	 */
	public static boolean isFlowTestRunning() {
		return isFlowTestRunning;
	}


	/**
	 * @param isFlowTestRunning set whether the flow test is running
	 */
	public static void setFlowTestRunning(boolean isFlowTestRunning) {
		OtherAPMTestConfiguration.isFlowTestRunning = isFlowTestRunning;
	}


	/** 
	 * Method to get the value whether the statuscode test is running
	 * @return
	 */
	public static boolean isStatusCodeTestRunning() {
		return isStatusCodeTestRunning;
	}


	/**
	 * method to set the value whether status code test is running 
	 * @param isStatusCodeTestRunning
	 */
	public static void setStatusCodeTestRunning(boolean isStatusCodeTestRunning) {
		OtherAPMTestConfiguration.isStatusCodeTestRunning = isStatusCodeTestRunning;
	}

}
