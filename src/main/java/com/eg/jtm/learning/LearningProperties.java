/*
 * Loads learning-mode and thread-pool settings once from btmOther.props under the BTM home into
 * static fields. The constructor runs only through the holder-class singleton, so the static
 * getters return built-in defaults until getInstance has been called. Missing or unparseable
 * values fall back to those defaults, as do negative pool values. A missing file keeps every
 * default and leaves learning mode off.
 */
package com.eg.jtm.learning;

import com.eg.jtm.PropsManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/*
 * 
 * LearningProperties reads values from property file and set properties.  
 * 
 */

public class LearningProperties {
	/**
	 * Used only while the constructor parses the file.
	 */
	private final Properties learningProps = new Properties();

	private static boolean learningMode = false;
	private static int slowMethodLimit = 100;
	private static int fastMethodLimit = 100;
	private static int slowMethodExecutionCount = 25;

	private static int corePoolSize = 2;
	private static int maxPoolSize = 3;
	private static long keepAliveTime = 5000;
	private static int queueCapacity = 50;

	private LearningProperties() {
		InputStream input = null;

		try {
			input = new BufferedInputStream(new FileInputStream(PropsManager.EG_BTM_HOME + "/" + "btmOther.props"));

			// load a properties file
			learningProps.load(input);
			learningProps.keySet();

			learningMode = checkLearningMode();

			// Parsing a missing key throws NumberFormatException, so an absent setting takes its
			// default through the catch.
			try {
				corePoolSize = Integer.parseInt(learningProps.getProperty("Core_Pool_Size"));
				corePoolSize = corePoolSize < 0 ? 2 : corePoolSize;
			} catch (Exception e) {
				corePoolSize = 2;
			}

			try {
				maxPoolSize = Integer.parseInt(learningProps.getProperty("Max_Pool_Size"));
				maxPoolSize = maxPoolSize < 0 ? 3 : maxPoolSize;
			} catch (Exception e) {
				maxPoolSize = 3;
			}

			// setting value greater than corePool otherwise it throws exception
			maxPoolSize = maxPoolSize <= corePoolSize ? (corePoolSize + 1) : maxPoolSize;

			try {
				keepAliveTime = Long.parseLong(learningProps.getProperty("Keep_Alive_Time"));
				keepAliveTime = keepAliveTime < 0 ? 5000 : keepAliveTime;
			} catch (Exception e) {
				keepAliveTime = 5000;
			}

			try {
				queueCapacity = Integer.parseInt(learningProps.getProperty("Queue_Capacity"));
				queueCapacity = queueCapacity < 0 ? 50 : queueCapacity;
			} catch (Exception e) {
				queueCapacity = 50;
			}

			// These three limits are not range-checked, so zero or negative values are kept as
			// read.
			try {
				fastMethodLimit = Integer.parseInt(learningProps.getProperty("Fast_Methods_Per_Request"));
			} catch (Exception e) {
				fastMethodLimit = 100;
			}

			try {
				slowMethodLimit = Integer.parseInt(learningProps.getProperty("Slow_Methods_Per_Request"));
			} catch (Exception e) {
				slowMethodLimit = 100;
			}

			try {
				slowMethodExecutionCount = Integer.parseInt(learningProps.getProperty("Slow_Method_Invocation_Limit"));
			} catch (Exception e) {
				slowMethodExecutionCount = 25;
			}

		} catch (IOException ex) {
		} finally {
			try {
				// input is null if opening the file failed; the resulting exception is swallowed
				// here.
				input.close();
			} catch (Exception fall) {
			}
		}
	}

	/**
	 * The holder class is initialised on the first getInstance call, which makes creation lazy and
	 * thread-safe under the JVM's class-initialisation rules.
	 */
	private static class LazyHolder {
		private static final LearningProperties INSTANCE = new LearningProperties();

	}

	public static LearningProperties getInstance() {
		return LazyHolder.INSTANCE;
	}

	private String getProperty(String key) {
		return learningProps.getProperty(key);
	}

	private boolean containsKey(String key) {
		return learningProps.containsKey(key);
	}

	private boolean checkLearningMode() {
		String allowTransfomerMode = learningProps.getProperty("Learning_Mode");
		// ON, TRUE or YES in any case enables learning mode; any other value, or none, leaves it
		// off.
		if (allowTransfomerMode != null && (allowTransfomerMode.equalsIgnoreCase("ON")
				|| allowTransfomerMode.equalsIgnoreCase("TRUE") || allowTransfomerMode.equalsIgnoreCase("YES"))) {
			return true;
		} else
			return false;
	}

	public static int getSlowMethodLimit() {
		return slowMethodLimit;
	}

	public static int getFastMethodLimit() {
		return fastMethodLimit;
	}

	public static int getCorePoolSize() {
		return corePoolSize;
	}

	public static int getMaxPoolSize() {
		return maxPoolSize;
	}

	public static long getKeepAliveTime() {
		return keepAliveTime;
	}

	public static int getQueueCapacity() {
		return queueCapacity;
	}

	public static boolean isLearningMode() {
		return learningMode;
	}

	public static int getSlowMethodExecutionCount() {
		return slowMethodExecutionCount;
	}
}
