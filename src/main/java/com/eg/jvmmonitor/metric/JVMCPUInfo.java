/*
 * Takes a single CPU snapshot of the running JVM. It gathers the process CPU time from JVMUtils
 * and the uptime and runtime name from the RuntimeMXBean, puts them in one Hashtable, and returns
 * that table as the only element of a list.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jtm.BTMLog;
import com.eg.jvmmonitor.JVMMetric;
import com.eg.jvmmonitor.utils.JVMUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Hashtable;

public class JVMCPUInfo extends JVMMetric {

	@Override
	public ArrayList pollMeasures() {

		Hashtable cpuinfo = new Hashtable();
		ArrayList metrics = new ArrayList();

		Long cputime = null;
		RuntimeMXBean runtimemx = null;

		try {

			cputime = JVMUtils.getProcessCpuTime();

			// A null CPU time is stored as 0, so "processtime" always holds a Long when the table
			// is added.
			if (cputime == null)
				cputime = new Long(0);

			runtimemx = (RuntimeMXBean) ManagementFactory.getRuntimeMXBean();

			// The RuntimeMXBean name is stored as-is under "pid", host part included, e.g.
			// "1234@host".
			String pid = new String(runtimemx.getName());

			cpuinfo.put("processtime", cputime);
			cpuinfo.put("isIBMJvm", JVMUtils.isIBMJVM());
			cpuinfo.put("cpuUptime", new Long(runtimemx.getUptime()));
			cpuinfo.put("processors", new Integer(JVMUtils
					.getAvilableProcessor()));
			cpuinfo.put("pid", pid);

			metrics.add(cpuinfo);

		} catch (Exception e) {
			BTMLog.logger
					.error("[JVMCPUInfo] - Exception occured." + e.getMessage());
		}
		return metrics;
	}
}
