/*
 * Gathers two running totals, a 404 request count and a context leak size, from many threads under
 * one shared lock. send404MethodInfo reads and zeroes them together, and sends a MethodInfo only
 * if either total is above zero. It adds the JVM and node ids and passes the object to the thread
 * pool manager.
 */
package com.eg.agent.trace.utils;

import com.eg.jtm.BTMLog;
import com.eg.jtm.BTMOffLoadConfig;
import com.eg.jtm.MethodInfo;
import com.eg.jtm.PropsManager;
import com.eg.jtm.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;

public class StatusCodeUtils {

	private StatusCodeUtils() {}
	
	private static double[] request404Counter = {0,0};	//Category: 404 Requests
	/**
	 * new String makes a distinct object, so no other code that locks on the same literal text
	 * shares this lock.
	 */
	private static final String statusCode404String = new String("status");

	public static  void update404Counter(final double numberOf404Req, final double contextLeakSize) {
		synchronized (statusCode404String) {
			request404Counter[0] += numberOf404Req;
			request404Counter[1] += contextLeakSize;
		}		
	}

	/**
	 * Copying and resetting under the one lock means an update can't land between the read and the
	 * reset and be lost.
	 */
	private static double[] getStatusCodeDetails() {

		double[] c = {0,0};

		synchronized (statusCode404String) {			
			c[0] = request404Counter[0];
			c[1] = request404Counter[1];

			reset404Counter();
		}
		return c;
	}

	private static void reset404Counter() {
		request404Counter[0] = 0;
		request404Counter[1] = 0;
	}

	public static void send404MethodInfo() {

		double[] statusCodeDetails = getStatusCodeDetails();

		// When both totals are zero, nothing is sent.
		if (statusCodeDetails[0] > 0 || statusCodeDetails[1] > 0) {
			MethodInfo m = new MethodInfo("statusCode");

			Map<String, Object> rootProps = new HashMap<String, Object>();
			rootProps.put("JvmGUID", PropsManager.getJvmGUID());
			rootProps.put("NodeID", BTMOffLoadConfig.getNodeID());
			// The snapshot array holds the 404 count at index 0 and the context leak size at index
			// 1.
			rootProps.put("404RequestDetails", statusCodeDetails);
			rootProps.put("is404Request", true);
			m.setProperties(rootProps);
			BTMLog.logger.debug("sending 404 requests details to agent with rootProps as : {} ",rootProps);
			//queue the 404 request details for the agent
			ThreadPoolManager.getThreadPoolManager().submitTask(m);
		} 
	}
}
