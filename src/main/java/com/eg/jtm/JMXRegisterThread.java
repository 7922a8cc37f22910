/*
 * Registers a logback JMX configurator with the platform MBean server a minute after the thread
 * starts, so BTM logging levels can be changed over JMX. If the sleep is interrupted, nothing is
 * registered. If the name is already registered, registration is skipped. Any failure is only
 * logged as a warning.
 */
package com.eg.jtm;

import com.eg.ch.qos.logback.classic.LoggerContext;
import com.eg.ch.qos.logback.classic.jmx.JMXConfigurator;
import com.eg.ch.qos.logback.classic.jmx.MBeanUtil;
import com.eg.org.slf4j.LoggerFactory;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class JMXRegisterThread extends Thread{

	public JMXRegisterThread () {
		// As a daemon thread it never keeps the JVM alive while it waits out its delay.
		setDaemon(true);
	}
	
	@Override
	public void run() {
		boolean success = false;
		try {
			Thread.sleep(60000);
			// Set only when the full 60000 ms sleep completes; an interruption leaves it false and
			// skips registration.
			success = true;
		}catch (Exception e) {
		}
		
		if (success == true) {
			try {
				MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			    ObjectName objectName = null;
			    objectName = new ObjectName("com.eg.ch.qos.logback.classic.jmx:type=BTMLogging");
			    // The check stops a second start of this thread from failing with a duplicate-name
			    // error.
			    if (!MBeanUtil.isRegistered(server, objectName)) {
			      // The cast assumes the SLF4J binding in use is logback's LoggerContext; any
			      // other binding throws and is logged by the outer catch.
			      LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
			      JMXConfigurator configurator = new JMXConfigurator(loggerContext, server, objectName);
			      try {
			        server.registerMBean(configurator, objectName);
			        BTMLog.logger.info("Loggers related to BTM are registered in MBeanServer successfully!!!");
			      }catch (Exception e) {
			    	  BTMLog.logger.warn("*********** Failure in Logger Registration ************ {} ", e);	        
			      }
			    }
			}catch (MalformedObjectNameException e) {
				BTMLog.logger.warn("*********** Failure in Logger Registration ************ {}", e);
			} catch (NullPointerException e) {
				BTMLog.logger.warn("*********** Failure in Logger Registration ************ {} ", e);
			} catch (Exception e) {
				BTMLog.logger.warn("*********** Failure in Logger Registration ************ {}", e);
			}
		}
	}
}
