/*
 * Serializable holder for the property map that JVMMetricsManager fills and submits to
 * ThreadPoolManager.
 */
package com.eg.jvmmonitor;

import java.io.Serializable;
import java.util.Map;

public class JVMMetricData implements Serializable {
	private static final long serialVersionUID = 0x01L;
	private Map properties = null;
	public void setProperties(Map properties) {
		this.properties = properties;
	}
	public Map getProperties() {
		return this.properties;
	}
}
