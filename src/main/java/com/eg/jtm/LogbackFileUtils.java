/*
 * Builds and rebuilds two logback loggers, BTMLog and BTMDebug, each writing through an
 * AsyncAppender into a size-triggered, fixed-window RollingFileAppender. File name, sizes, counts,
 * levels and queue settings live in static fields filled by the setters and read only when a
 * logger is built. They must therefore be set before start or startDebug, and changes take effect
 * at the next rebuild. Levels are the exception, because the setBTM*LogbackLevel methods also
 * apply them to the live logger. Initialized flags stop a logger from being built twice, and
 * start, startDebug and the reInitialize methods stop the current async appender, clear the flag
 * and build again.
 */
package com.eg.jtm;

import com.eg.ch.qos.logback.classic.AsyncAppender;
import com.eg.ch.qos.logback.classic.Level;
import com.eg.ch.qos.logback.classic.Logger;
import com.eg.ch.qos.logback.classic.LoggerContext;
import com.eg.ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import com.eg.ch.qos.logback.classic.spi.ILoggingEvent;
import com.eg.ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import com.eg.ch.qos.logback.core.rolling.RollingFileAppender;
import com.eg.ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import com.eg.ch.qos.logback.core.util.FileSize;
import com.eg.org.slf4j.LoggerFactory;

public class LogbackFileUtils {
	public static final String BTMLogger = "BTMLog";
	public static final String BTMDebugLogger = "BTMDebug";
	/**
	 * Guards initBTMLogger; start and reInitializeBTMLogger clear it just before a rebuild.
	 */
	private static boolean BTMLoggerInitialized = false;
	private static boolean BTMDebugLoggerInitialized = false;
	private static AsyncAppender btmAsyncAppender;
	private static AsyncAppender btmDebugAsyncAppender;
	
	private static String btmLogFileName;
	/**
	 * Starts from the constant and is replaced on every initBTMLogger call. The debug logger reads
	 * it too, so its folder is whatever the last BTMLog build chose.
	 */
	private static String btmLogFolderName = BTMConstants.btmLogFolderName;
	private static Level btmLogLevel;
	private static int btmLogFileMaxCount;
	private static int btmLogFileLimit;
	/**
	 * Kept so the reInitialize methods can rebuild without the caller passing the folder again; it
	 * is null until a first build.
	 */
	private static String btmLogHomeFolder;
	private static int asyncQueueSize;
	private static int discardThresholdLimit;
	
	private static Level btmDebugLogLevel;
	private static int btmDebugLogFileMaxCount;
	private static int btmDebugLogFileLimit;
	private final static String btmDebugLogFileName = "BTMDebug.log";
	

	private static void initBTMLogger(String btmLogHomeFolder) {
		// Refreshed before the flag check, so even a call that builds nothing updates the folder a
		// later debug-logger build will use.
		btmLogFolderName = BTMOffLoadConfig.getBtmLogFolderName(true);
		if (!BTMLoggerInitialized) {
			LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
			RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
			rollingFileAppender.setContext(lc);
			// Paths are plain concatenation, so the home and folder values are expected to end
			// with a separator.
			rollingFileAppender.setFile(btmLogHomeFolder + btmLogFolderName + btmLogFileName);
			FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
			rollingPolicy.setContext(lc);
			// Rolled files take their name from the BTMLogger constant, not from btmLogFileName.
			// With a max count of 5 the archives are BTMLog-1.log to BTMLog-5.log, and the oldest
			// is dropped at the next roll.
			rollingPolicy.setFileNamePattern(btmLogHomeFolder + btmLogFolderName + BTMLogger + "-%i.log");
			rollingPolicy.setMinIndex(1);
			rollingPolicy.setMaxIndex(btmLogFileMaxCount);
			// The policy needs its parent appender to know which active file to rename on a roll.
			rollingPolicy.setParent(rollingFileAppender);
			rollingPolicy.start();
			SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
			// The limit is in megabytes: 10 becomes "10MB", and the active file rolls once it
			// grows past that size.
			triggeringPolicy.setMaxFileSize(FileSize.valueOf(btmLogFileLimit + "MB"));
			triggeringPolicy.start();

			PatternLayoutEncoder encoder = new PatternLayoutEncoder();
			encoder.setContext(lc);
			encoder.setPattern("%date %-5level - %msg%n");
			encoder.start();

			rollingFileAppender.setEncoder(encoder);
			rollingFileAppender.setRollingPolicy(rollingPolicy);
			rollingFileAppender.setTriggeringPolicy(triggeringPolicy);
			rollingFileAppender.start();
			 
	        btmAsyncAppender = new AsyncAppender();
	        btmAsyncAppender.setContext(lc);
	        btmAsyncAppender.setName("BTMAsync");
	        btmAsyncAppender.addAppender(rollingFileAppender);
	        // Once remaining queue capacity falls below this threshold, logback's async appender
	        // drops TRACE, DEBUG and INFO events while still queuing WARN and ERROR; a threshold
	        // of 0 turns discarding off.
	        btmAsyncAppender.setDiscardingThreshold(discardThresholdLimit);
	        // The queue is created when the appender starts, so its size has to be set before
	        // start.
	        btmAsyncAppender.setQueueSize(asyncQueueSize);
	        btmAsyncAppender.start();
	        
			Logger logbackLogger = lc.getLogger(BTMLogger);
			logbackLogger.addAppender(btmAsyncAppender);
			
			logbackLogger.setLevel(btmLogLevel);
			// Additive, so events also reach the appenders of ancestor loggers such as root.
			logbackLogger.setAdditive(true);
			BTMLoggerInitialized = true;
			// Stored here, and by initBTMDebugLogger while still null. Both reInitialize methods
			// reuse it.
			LogbackFileUtils.btmLogHomeFolder = btmLogHomeFolder;
		}
	}
	
	/**
	 * Does nothing until a first build has happened, and it reuses the stored home folder, so
	 * unlike start it cannot change the folder.
	 */
	public static void reInitializeBTMLogger() {
		if (BTMLoggerInitialized) {
			BTMLoggerInitialized = false;
			stop();
			initBTMLogger(btmLogHomeFolder);
		}
	}
	
	public static void reInitializeBTMDebugLogger() {
		if (BTMDebugLoggerInitialized) {
			BTMDebugLoggerInitialized = false;
			stopDebug();
			initBTMDebugLogger(btmLogHomeFolder);
		}
	}
	
	/**
	 * Changes the level of BTMDebug logger to the level specified 
	 * @param level
	 */
	public static void setBTMDebugLogbackLevel(Level level){
		// Stores the level as well as applying it, so a later rebuild of the debug logger, which
		// reads btmDebugLogLevel, keeps the same level.
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		Logger logbackLogger = lc.getLogger(BTMDebugLogger);
		setBtmDebugLogLevel(level);
		logbackLogger.setLevel(level);
		BTMLog.logger.debug("BTMDebugLogger Log Level is  : {} ", level.toString());
	}
	
	/**
	 * Changes the level of BTMLogger to the level specified 
	 * @param level
	 */
	public static void setBTMLogbackLevel(Level level){
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		Logger logbackLogger = lc.getLogger(BTMLogger);
		setBtmLogLevel(level);
		logbackLogger.setLevel(level);
		BTMLog.logger.debug("BTMLogger Log Level is  : {} ", level.toString());
	}

	/**
	 * Builds the same chain as initBTMLogger, but with BTMDebug names and the debug count and size
	 * limit; it shares the queue and discard settings and does not refresh btmLogFolderName.
	 */
	private static void initBTMDebugLogger(String btmLogHomeFolder) {
		if (!BTMDebugLoggerInitialized) {
			LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
			
			RollingFileAppender<ILoggingEvent> debugRollingFileAppender = new RollingFileAppender<ILoggingEvent>();
			debugRollingFileAppender.setContext(lc);
			debugRollingFileAppender.setFile(btmLogHomeFolder + btmLogFolderName + btmDebugLogFileName);
			
			FixedWindowRollingPolicy debugRollingPolicy = new FixedWindowRollingPolicy();
			debugRollingPolicy.setContext(lc);
			debugRollingPolicy.setFileNamePattern(btmLogHomeFolder + btmLogFolderName + BTMDebugLogger + "-%i.log");
			debugRollingPolicy.setMinIndex(1);
			debugRollingPolicy.setMaxIndex(btmDebugLogFileMaxCount);
			debugRollingPolicy.setParent(debugRollingFileAppender);
			debugRollingPolicy.start();
			
			SizeBasedTriggeringPolicy<ILoggingEvent> debugTriggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
			debugTriggeringPolicy.setMaxFileSize(FileSize.valueOf(btmDebugLogFileLimit + "MB"));
			debugTriggeringPolicy.start();

			PatternLayoutEncoder debugEncoder = new PatternLayoutEncoder();
			debugEncoder.setContext(lc);
			debugEncoder.setPattern("%date %-5level - %msg%n");
			debugEncoder.start();
			
			debugRollingFileAppender.setEncoder(debugEncoder);
			debugRollingFileAppender.setRollingPolicy(debugRollingPolicy);
			debugRollingFileAppender.setTriggeringPolicy(debugTriggeringPolicy);
			debugRollingFileAppender.start();

			btmDebugAsyncAppender = new AsyncAppender();
			btmDebugAsyncAppender.setContext(lc);
	        btmDebugAsyncAppender.setName("BTMDebugAsync");
	        btmDebugAsyncAppender.addAppender(debugRollingFileAppender);
	        btmDebugAsyncAppender.setDiscardingThreshold(discardThresholdLimit);
	        btmDebugAsyncAppender.setQueueSize(asyncQueueSize);
	        btmDebugAsyncAppender.start();
	        
			Logger debuglogbackLogger = lc.getLogger(BTMDebugLogger);
			debuglogbackLogger.addAppender(btmDebugAsyncAppender);
			debuglogbackLogger.setLevel(btmDebugLogLevel);
			debuglogbackLogger.setAdditive(true);
			BTMDebugLoggerInitialized = true;
			// Filled only when BTMLog has not stored a folder yet, so BTMLog's folder takes
			// precedence for the reInitialize methods.
			if (LogbackFileUtils.btmLogHomeFolder == null) {
				LogbackFileUtils.btmLogHomeFolder = btmLogHomeFolder;
			}
		}
	}
	
	/**
	 * Resets the whole shared logger context, which affects every logger in it and not only these
	 * two; the initialized flags keep their values.
	 */
	public static void reset() {
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		lc.reset();
	}
	
	/**
	 * If the logger is already initialized, the flag is cleared so that a rebuild happens after
	 * the stop, as in reInitializeBTMLogger.
	 */
	public static void start(String btmLogHomeFolder) {
		stop();
		BTMLoggerInitialized = false;
		initBTMLogger(btmLogHomeFolder);
	}
	
	public static void startDebug(String btmLogHomeFolder) {
		stopDebug();
		BTMDebugLoggerInitialized = false;
		initBTMDebugLogger(btmLogHomeFolder);
	}

	/**
	 * The null check covers calls made before any build, as when start runs for the first time;
	 * only the async appender is stopped here.
	 */
	private static void stop() {
		if (btmAsyncAppender != null) {
			if (btmAsyncAppender.isStarted()) {
				btmAsyncAppender.stop();
			}
		}
	}
	
	private static void stopDebug() {
		if (btmDebugAsyncAppender != null) {
			if (btmDebugAsyncAppender.isStarted()) {
				btmDebugAsyncAppender.stop();
			}
		}
	}

	public static String getBtmLogFileName() {
		return btmLogFileName;
	}

	public static void setBtmLogFileName(String btmLogFileName) {
		LogbackFileUtils.btmLogFileName = btmLogFileName;
	}

	public static Level getBtmLogLevel() {
		return btmLogLevel;
	}

	public static void setBtmLogLevel(Level btmLogLevel) {
		LogbackFileUtils.btmLogLevel = btmLogLevel;
	}

	public static int getBtmLogFileMaxCount() {
		return btmLogFileMaxCount;
	}

	public static void setBtmLogFileMaxCount(int btmLogFileMaxCount) {
		LogbackFileUtils.btmLogFileMaxCount = btmLogFileMaxCount;
	}

	public static int getBtmLogFileLimit() {
		return btmLogFileLimit;
	}

	public static void setBtmLogFileLimit(int btmLogFileLimit) {
		LogbackFileUtils.btmLogFileLimit = btmLogFileLimit;
	}
	
	public static Level getBtmDebugLogLevel() {
		return btmDebugLogLevel;
	}

	public static void setBtmDebugLogLevel(Level btmDebugLogLevel) {
		LogbackFileUtils.btmDebugLogLevel = btmDebugLogLevel;
	}

	public static int getBtmDebugLogFileMaxCount() {
		return btmDebugLogFileMaxCount;
	}

	public static void setBtmDebugLogFileMaxCount(int btmDebugLogFileMaxCount) {
		LogbackFileUtils.btmDebugLogFileMaxCount = btmDebugLogFileMaxCount;
	}

	public static int getBtmDebugLogFileLimit() {
		return btmDebugLogFileLimit;
	}

	public static void setBtmDebugLogFileLimit(int btmDebugLogFileLimit) {
		LogbackFileUtils.btmDebugLogFileLimit = btmDebugLogFileLimit;
	}

	static void setAsyncQueueSize(int btmAsyncQueueLimit) {		
		LogbackFileUtils.asyncQueueSize = btmAsyncQueueLimit;
	}
	
	static void setDiscardThreshold(int btmDiscardThresholdLimit) {		
		LogbackFileUtils.discardThresholdLimit = btmDiscardThresholdLimit;
	}
	
	static int getQsize() {
		return asyncQueueSize;
	}
	
	static int getThreshold() {
		return discardThresholdLimit;
	}
	
	/**
	 * For the BTMLog appender and then the debug appender, prints queue size, queued event count
	 * and remaining capacity, in that order, to standard output under the same label.
	 */
	public static void printDetails() {
		if(btmAsyncAppender != null) {
			int n = btmAsyncAppender.getNumberOfElementsInQueue();
			int r = btmAsyncAppender.getRemainingCapacity();
			int qs = btmAsyncAppender.getQueueSize();
			System.out.println(" asyncAppender Details :" +qs+ " " + n + "  " + r);
		}else {
			System.out.println(" asyncAppender is NULL ");
		}		
		if(btmDebugAsyncAppender != null) {
			int n = btmDebugAsyncAppender.getNumberOfElementsInQueue();
			int r = btmDebugAsyncAppender.getRemainingCapacity();
			int qs = btmDebugAsyncAppender.getQueueSize();
			System.out.println(" asyncAppender Details :" +qs+ " " + n + "  " + r);
		}else {
			System.out.println(" asyncAppender is NULL ");
		}
	}
}
