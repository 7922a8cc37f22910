/*
 * Collects per-collector GC statistics and the JVM uptime. It always returns two Hashtables in a
 * fixed order. Index 0 maps each GarbageCollectorMXBean name to a Hashtable of name, count and
 * accumulated time. Index 1 holds "gcUptime".
 */
package com.eg.jvmmonitor.metric;

import com.eg.jtm.BTMLog;
import com.eg.jvmmonitor.JVMMetric;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class JVMGarbageCollectionInfo extends JVMMetric {

	@Override
	public ArrayList pollMeasures() {

		List gc = null;
		String gcname = null;
		Hashtable gcMetricsInfo = new Hashtable();
		Hashtable gcUptimeInfo = new Hashtable();

		ArrayList metrics = new ArrayList();

		Hashtable gcInfo = null;
		RuntimeMXBean rm = null;
		try {
			gc = ManagementFactory.getGarbageCollectorMXBeans();
			if (isNull(gc)) {
				BTMLog.logger.debug("[JVMGarbageCollectionInfo]-GarbageCollectorMXBean Object is null!!");
			}
			else
			{
				// Collectors are keyed by name, so two beans with the same name would leave only
				// the last one's entry.
				for (Object obj : gc) {
					GarbageCollectorMXBean geMx = (GarbageCollectorMXBean) obj;
					gcname = geMx.getName();

					gcInfo = new Hashtable();

					gcInfo.put("collectionName", new String(geMx.getName()));
					gcInfo.put("gcCount",
							new Long(geMx.getCollectionCount()));
					gcInfo.put("collectionTime", new Long(geMx
							.getCollectionTime()));
					gcMetricsInfo.put(gcname, gcInfo);
				}

			}

		} catch (Exception e) {
			BTMLog.logger.error(
					"[JVMGarbageCollectionInfo] - Exception occured. "
							+ e.getMessage());
		}

		// Uptime is read outside the try, so index 1 is filled even when the collector loop
		// failed. An exception thrown here, though, is not caught by this method.
		rm = ManagementFactory.getRuntimeMXBean();

		if (rm != null)
			gcUptimeInfo.put("gcUptime", new Long(rm.getUptime()));

		metrics.add(gcMetricsInfo);
		metrics.add(gcUptimeInfo);

		return metrics;
	}
}
