/*
 * Reads the static setup of the running JVM and returns it as a one-element list holding a
 * Hashtable. It takes the VM name, version and vendor, the JIT compiler, the input arguments, the
 * class, library and boot paths, the maximum heap size, the Java version, the data model and the
 * start time. It gets these from the Runtime, Compilation and Memory MXBeans. Unlike the sibling
 * metrics, it returns null rather than an empty list when the RuntimeMXBean is null or any read
 * throws.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jtm.BTMLog;
import com.eg.jvmmonitor.JVMMetric;

import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Hashtable;

public class JVMConfigInfo extends JVMMetric {

	@Override
	public ArrayList pollMeasures() {

		String jmxName = null;
		CompilationMXBean compilemx = null;

		try {

			RuntimeMXBean rm = ManagementFactory.getRuntimeMXBean();
			compilemx = ManagementFactory.getCompilationMXBean();

			if (isNull(rm)) {
				BTMLog.logger.debug("[JVMConfigInfo] - RuntimeMXBean object is null!!!");
			}
			else
			{
				Hashtable jvmConfigInfoTable = null;
				ArrayList listValues = null;

				jvmConfigInfoTable = new Hashtable();
				listValues = new ArrayList();
				MemoryMXBean memory;

				jvmConfigInfoTable.put("jvm", new String(rm.getVmName()));
				jvmConfigInfoTable
						.put("version", new String(rm.getVmVersion()));
				jvmConfigInfoTable.put("vendor", new String(rm.getVmVendor()));

				// The CompilationMXBean is null when the JVM has no compilation system, so "-"
				// stands in for the JIT name.
				if (compilemx != null)
					jvmConfigInfoTable.put("JITCompiler", new String(compilemx
							.getName()));
				else
					jvmConfigInfoTable.put("JITCompiler", new String("-"));

				// The input arguments are copied into a new ArrayList, so the table holds its own
				// list, not the bean's.
				jvmConfigInfoTable.put("vmArguments", new ArrayList(rm
						.getInputArguments()));
				jvmConfigInfoTable
						.put("classPath", new String(rm.getClassPath()));
				jvmConfigInfoTable.put("libraryPath", new String(rm
						.getLibraryPath()));

				String bootClassPath;

				// Report the bootclasspath
				if (rm.isBootClassPathSupported()) {
					try {
						bootClassPath = rm.getBootClassPath();
					} catch (SecurityException e) {
						BTMLog.logger
								.error(
										"[JVMConfigInfo] :[RuntimeMXBean.getBootClassPath] security manager exists and the caller does not have ManagementPermission(\"monitor\") ",
										e.getMessage());
						bootClassPath = "Unavailable";
					}
				} else {
					bootClassPath = "Unavailable";
				}

				jvmConfigInfoTable.put("bootClassPath", new String(
						bootClassPath));

				/**
				 * places maximum memory size of the heap to jvmConfigInfoTable
				 */
				memory = ManagementFactory.getMemoryMXBean();

				// The stored value is the heap's max from MemoryUsage.getMax(), which can be -1
				// when no maximum is defined. A null bean gives 0.
				if (memory != null) {
					jvmConfigInfoTable
							.put(
									"max_heap_size",
									new Long(memory.getHeapMemoryUsage()
											.getMax()));
				} else {
					jvmConfigInfoTable.put("max_heap_size", new Long(0));
				}

				jvmConfigInfoTable.put("javaVersion", new String((String) rm
						.getSystemProperties().get("java.version")));

				// sun.arch.data.model is not set on every JVM, so a missing value is stored as
				// "-".
				String dataModel = (String) rm.getSystemProperties().get(
						"sun.arch.data.model");
				jvmConfigInfoTable
						.put(
								"javaArch",
								new String(dataModel != null ? dataModel : "-"));

				jvmConfigInfoTable.put("startTime", new Long(rm
						.getStartTime()));

				listValues.add(jvmConfigInfoTable);

				// This is the only successful exit. Every other path falls through to return null.
				return listValues;
			}
		} catch (Exception e) {
			BTMLog.logger.error("[JVMConfigInfo] - Exception occured. {}",
					e.getMessage());

		}

		return null;
	}

}
