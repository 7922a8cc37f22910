package com.eg.agent.attach;

import com.eg.jtm.BTMLog;

/**
 * A Spring Boot application with an embedded server, found by its server factory class being
 * loaded.
 */
public class SpringBootApp implements Attacher {

	private final String serverName;
	private Class<?> clazz;

	public SpringBootApp(final String serverName) {
		this.serverName = serverName;
	}

	public boolean execute() {
		if (clazz != null) {
			BTMLog.logger.info("Found Spring Boot application with embedded {} !!!", serverName);
			return true;
		}
		return false;
	}

	@Override
	public void setClazz(final Class<?> clazz) {
		this.clazz = clazz;
	}
}
