/*
 * Turns recorded fast and slow method keys into flags on a pool thread, then writes the learned
 * methods to the learning file.
 */
package com.eg.jtm.learning;

import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

/*
 * This class is user thread to prepare list of fast-methods and slow-methods asynchronously.
 * 
 */

public class EgWorkerThread implements Runnable {
	private HashMap slowMethod = null;
	private HashMap fastMethod = null;

	public EgWorkerThread(HashMap slowMethod, HashMap fastMethod) {
		this.slowMethod = slowMethod;
		this.fastMethod = fastMethod;
	}

	public void run() {
		if (fastMethod != null) {
			Set<String> keys = fastMethod.keySet();
			for (String key : keys) {
				try {
					StringTokenizer st = new StringTokenizer(key, "#");

					// Keys must read class#method#descriptor; a key with any other number of
					// '#'-separated parts is skipped.
					if (st.countTokens() == 3) {
						EgReflectionUtils.setBoolean(st.nextToken(), st.nextToken(), st.nextToken());
					}
				} catch (Exception e) {
					// ignore and continue with next
				}
			}
			// The map is the caller's, so clearing it empties it for the caller too.
			fastMethod.clear();
			fastMethod = null;
		}
		if (slowMethod != null) {
			int count = 0;
			Set<String> keys = slowMethod.keySet();
			for (String key : keys) {
				try {
					// Values must be Integer counts; only keys at or above the configured limit
					// are flagged, which is 25 or more with the default.
					count = ((Integer) slowMethod.get(key)).intValue();
					if (count >= LearningProperties.getSlowMethodExecutionCount()) {
						StringTokenizer st = new StringTokenizer(key, "#");
						if (st.countTokens() == 3) {
							EgReflectionUtils.setBoolean(st.nextToken(), st.nextToken(), st.nextToken());
						}
					}
				} catch (Exception e) {
					// ignore and continue with next
				}
			}
			slowMethod.clear();
			slowMethod = null;
		}
		EgJAXBContext.saveLearnedMethods();
	}
}
