package com.eg.jtm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.TransformSupport;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Properties;

/**
 * Live logging: a LOG_LEVEL changed in btmLogging.props is applied to the running loggers, and
 * log folders left idle for 12 hours are cleaned up while recent ones stay.
 */
class LiveLoggingTest {

	@Test
	void changedLogLevelIsApplied() throws Exception {
		Path home = TransformSupport.copyConf();
		System.setProperty("EG_LOG_HOME", Files.createTempDirectory("btm-logs").toString());
		LogbackManager.initLogProperties(home.toString());
		assertTrue(BTMLog.logger.isInfoEnabled());
		assertFalse(BTMLog.logger.isDebugEnabled());

		Properties changed = new Properties();
		changed.load(Files.newInputStream(home.resolve("btmLogging.props")));
		changed.setProperty("LOG_LEVEL", "DEBUG");
		LogbackManager.updateLogProps(changed);
		assertTrue(BTMLog.logger.isDebugEnabled());
	}

	@Test
	void idleLogFoldersAreCleanedUp() throws Exception {
		Path logHome = Files.createTempDirectory("btm-logs");
		System.setProperty("EG_LOG_HOME", logHome.toString());
		Path idle = Files.createDirectories(logHome.resolve("eGBTM_1_1797400000000_UTC"));
		Path recent = Files.createDirectories(logHome.resolve("eGBTM_2_1797500000000_UTC"));
		Files.write(idle.resolve("BTMLog.log"), "old".getBytes());
		Files.write(recent.resolve("BTMLog.log"), "new".getBytes());
		Files.setLastModifiedTime(idle.resolve("BTMLog.log"), FileTime.fromMillis(System.currentTimeMillis() - 13 * 3600 * 1000L));

		LogCleanUp.doLogDeletionProcess();
		assertFalse(Files.exists(idle));
		assertTrue(Files.exists(recent.resolve("BTMLog.log")));
	}
}
