/*
 * Reads class-loading counters from the platform ClassLoadingMXBean and returns them as one
 * Hashtable in a list. The Hashtable holds the currently loaded, unloaded and total-loaded counts,
 * each as a Double. If the bean is null or a read fails, the list comes back empty.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jtm.BTMLog;
import com.eg.jvmmonitor.JVMMetric;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Hashtable;

public class JVMClassInfo extends JVMMetric {

	private long measurePeriod;

	@Override
	public ArrayList pollMeasures() {		
		Double loadedClasses = null;
		Hashtable gathering = new Hashtable();
		ArrayList metrics = new ArrayList();

		try {
			ClassLoadingMXBean cl = ManagementFactory.getClassLoadingMXBean();

			if (isNull(cl)) {
				BTMLog.logger.debug("[JVMClassInfo] ClassLoadingMXBean is Null!!!");
			}
			else
			{
				// All three counters are wrapped as Double, not Long, so consumers of this table
				// read every value as Double.
				loadedClasses = new Double(cl.getLoadedClassCount());
				gathering.put("NumberOfClassesLoaded", loadedClasses);
				gathering.put("NumberOfClassesUnloaded",
						new Double(cl.getUnloadedClassCount()));
				gathering.put("TotalNumberOfClassesLoaded", new Double(cl.getTotalLoadedClassCount()));
				metrics.add(gathering);
			}

		} catch (Exception ex) {
			BTMLog.logger.error(
					"[JVMClassInfo.pollMeasures()] /t Error while polling measures. {} ",
					ex.getMessage());
		}
		return metrics;
	}
}
