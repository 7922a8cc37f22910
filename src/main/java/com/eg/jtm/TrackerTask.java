/*
 * Runs on a timer to keep the agent's in-memory settings in step with its properties files, and to
 * send periodic status messages. The constructor finds and checks the files and loads the main
 * properties once. Each run() then compares each file's last-modified time with the time seen on
 * the previous run and reloads any file that changed. It also queues heartbeat and log-path
 * messages on the thread pool and starts JVM metric collection when it is not running. The static
 * timestamps and counters are shared by every instance, and they limit log maintenance to every
 * 60th run, with at least six hours between actions.
 */
package com.eg.jtm;

import com.eg.agent.Utilities;
import com.eg.agent.trace.utils.CustomConfigurationManager;
import com.eg.agent.trace.utils.StatusCodeUtils;
import com.eg.agent.ux.MeasureUtil;
import com.eg.jvmmonitor.JVMMetricsManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.TimerTask;

/**
 * This class will be invoked periodically by a Timer . It checks the control
 * files for changes.
 */
public class TrackerTask extends TimerTask {

	/**
	 * Each lastMod field holds the time seen at the previous check, and -1 means no check yet; the
	 * config, threshold, other and common trackers treat -1 as a difference, so their first check
	 * loads the file.
	 */
	private long lastModLogProps = -1; // file last modification time - log.props
	private long lastModOtherProps = -1; // file last modification time - btm.props
	private long lastModConfigProps = -1;  // file last modification time - config.props
	private long lastModThreshProps = -1; // file last modification time - threshold.props
	private long lastModCommonProps = -1; //file last modification time for pod env
	private String btmHome = null;
	/**
	 * True only when EG_BTM_HOME is non-empty; it gates the config, threshold and other-props
	 * tracking.
	 */
	private boolean isBtmHomeOk = false;

	/**
	 * These flags are set once in the constructor, so a file that becomes valid later is not
	 * tracked by this instance.
	 */
	private boolean logPropsFileValid = false;
	private boolean otherPropsFileValid = false;
	private boolean configPropsFileValid = false;
	private boolean thershPropsFileValid = false;
	
	/**
	 * The designated agent and port last applied by checkAndSetConnProps; null means nothing has
	 * been applied, so the next non-null value is always checked.
	 */
	private String currPortStr;
	private String currDesigAgt;

	/**
	 * These are static, so they are shared across instances; -1 means the action has not yet run
	 * in this JVM.
	 */
	private static long previousHeartBeatCheckTime = -1L;

	private static long previousLogFileAccessGrantedTime = -1L;
	private static long previousLogFileDeleteTime = -1L;

	private static long previousLogFileUpdatedTime = -1L;
	/**
	 * 1000 * 60 * 60 * 6 = 21,600,000 ms: the minimum gap between two log-path, log-deletion or
	 * access-grant actions.
	 */
	private static long waitTime = 1000L * 60 * 60 * 6; // 6 hrs
	/**
	 * Counts runs, and the constructor also adds one; maintenance runs when it is a multiple of
	 * 60, and common-props discovery runs when it is a multiple of 5.
	 */
	private static long sixtyMinCounter = 0;
	
	/**
	 * Forces the first heartbeat check to send both the config request and the heartbeat, whatever
	 * the interval.
	 */
	private static boolean isFirstTime = true;

	private static final String MODIFICATION_DETECTED = "Modification detected for file ";

	private long lastModifiedCPCProps = -1; // file last modification time - custom.props
	/**
	 * Default constructor.
	 */
	public TrackerTask() {
		// File names are resolved from the EG_BTM_HOME system property only when the other-props
		// or log-props File is still null.
		try {
			if (PropsManager.otherPropsFile == null
					|| PropsManager.logPropsFile == null) {
				PropsManager.EG_BTM_HOME = System.getProperty("EG_BTM_HOME");
				btmHome = PropsManager.EG_BTM_HOME;
				PropsManager.setPropFileNames();
			}

			logPropsFileValid = PropsManager.isPropsFileValid(
					PropsManager.logPropsFile);
			otherPropsFileValid = PropsManager.isPropsFileValid(
					PropsManager.otherPropsFile);
			configPropsFileValid = PropsManager.isPropsFileValid(
					PropsManager.configPropsFile);
			thershPropsFileValid = PropsManager.isPropsFileValid(
					PropsManager.thresholdPropsFile);

			// The exclude list is prepared only when one of its two lists is still empty.
			if (otherPropsFileValid) {
				PropsManager.initProps();
				PropsManager.loadPropsFromFile(true);
				if(Utilities.getExcludeClassSize() <=0 || Utilities.getExcludePojoSize() <= 0 )
				{
				    Utilities.prepareExcludeList();
				}
			}

			// The flag reflects PropsManager's value after loading, not just the system property.
			btmHome = PropsManager.EG_BTM_HOME;
			if (btmHome != null && btmHome.length() > 0) {
				isBtmHomeOk = true;
			} else {
				isBtmHomeOk = false;
			}

		} catch (Exception e) {
			System.out
					.println(" Exception Occured in  TrackerTask Contructor.....");
			e.printStackTrace();
			isBtmHomeOk = false;
		}
		sixtyMinCounter += 1;
	}

	public void run() {
		// Read once, so the heartbeat and maintenance steps compare against the same instant.
		long currentTimeMillis = System.currentTimeMillis();
		
		trackLogProps();
		trackOtherProps();
		trackJVMThread();
		// Update timezone details
		TimeZoneManager.updateTimeZoneDetails();
		StatusCodeUtils.send404MethodInfo();
		
		// Config tracking needs the new model; threshold tracking and the heartbeat also need data
		// collection mode.
		if (!PropsManager.isOldModel()) {
			trackConfigProps();
			if (BTMOffLoadConfig.isDataCollectionMode()) {
				trackThreshProps();
				doHeartBeatCheck(currentTimeMillis);
			}
		}
		//Reload the custom configured patterns when custom.props changes
		trackCPCProps();
		
		//Reload the exclude measures when the exclude file changes
		trackExcludeProps();
		
		//Reprocess the common props file when it changes
		trackCommonProps();
		
		// Example: after construction the counter is 1; runs 1 to 59 only increment it; run 60
		// sees 60, does maintenance and resets it to 0, and the increment makes it 1, so the next
		// maintenance is run 120.
		if (sixtyMinCounter % 60 == 0) {
			trackBtmLogFolderPermission(currentTimeMillis);
			trackBtmLogDeletion(currentTimeMillis);
			trackLogPaths(currentTimeMillis);
			sixtyMinCounter = 0;
		}
		sixtyMinCounter += 1;

	}
	
	/**
	 * Queues a message of four fields joined by "!;-;!": the word LogPath, the JVM GUID, the
	 * clean-up code and the absolute log file path.
	 */
	private void trackLogPaths(long currentTime) {
		
		try {
			if (!BTMOffLoadConfig.isDataCollectionMode()) {
				return;
			}
			boolean isTimeToProcess = false;
			// The first call always processes; after that, processing needs at least waitTime
			// since the last one. The timestamp moves only when processing, so skipped calls do
			// not delay the next one.
			if (previousLogFileUpdatedTime > -1) {
				if ((currentTime - previousLogFileUpdatedTime) >= waitTime ) {
					isTimeToProcess = true;
					previousLogFileUpdatedTime = currentTime;
				}
			}else {
				isTimeToProcess = true;
				previousLogFileUpdatedTime = currentTime;
			}

			BTMLog.logger
			.trace(
					"[eG BTM Log File Update] previousLogFileUpdatedTime: {} ms & Waittime: {} ms & Update modfied time : {} ",
					previousLogFileUpdatedTime, waitTime, isTimeToProcess);

			if (isTimeToProcess) {

				ThreadPoolManager tpImpl = ThreadPoolManager
						.getThreadPoolManager();
				StringBuilder logPathMesg = new StringBuilder();
				logPathMesg.append("LogPath")
				.append("!;-;!")
				.append(PropsManager.getJvmGUID())
				.append("!;-;!")
				.append(LogCleanUp.getCleanUpCode())
				.append("!;-;!")
				.append(BTMOffLoadConfig.getAbsoluteBTMLogFilePath());
				tpImpl.submitTask(logPathMesg.toString());
				BTMLog.logger
				.info("[LogPath] message [{}] added into the queue & current queue size {} ",
						logPathMesg, tpImpl.getQueueSize());
				
				LogCleanUp.setLastModifiedTimeToLogFile();
			}
		} catch (Exception e) {
			//Nothing to do... Log exception and return..
			BTMLog.logger.warn(" Unable to track BTM log file path and send status ", e);
		}
		
		
	}
	
	/**
	 * Uses the same six-hour gate as trackLogPaths, with its own timestamp, and runs only while
	 * log clean-up is enabled.
	 */
	private void trackBtmLogDeletion(long currentTime) {		
		try {
			if (!BTMOffLoadConfig.isLogFileCleanUpEnabled()) {
				return;
			}			
			boolean isTimeToProcess = false;
			if (previousLogFileDeleteTime > -1) {
				if ((currentTime - previousLogFileDeleteTime) >= waitTime ) {
					isTimeToProcess = true;
					previousLogFileDeleteTime = currentTime;
				}
			}else {
				isTimeToProcess = true;
				previousLogFileDeleteTime = currentTime;
			}
			BTMLog.logger
			.trace(
					"[eG BTM Log Folder Clean-up] previousLogFileDeleteTime: {} ms & fileFileDeleteWaitTime: {} ms & delete logs: {} ",
					previousLogFileDeleteTime, waitTime, isTimeToProcess);
			
			if (isTimeToProcess) {
				LogCleanUp.initLogDeletion();
			}
		} catch (Exception e) {
			//Nothing to do... Log exception and return..
			BTMLog.logger.warn(" Unable to track BTM log file deletion process ", e);
		}
	}
	
	private void trackBtmLogFolderPermission(long currentTime) {
	
		try {
			if (!BTMOffLoadConfig.isLogFileGrantAccessEnabled()) {
				return;
			}
			// These early returns come before the gate, so while disabled or off Linux the
			// timestamp stays -1 and the first enabled call processes at once.
			if (!ContainerDiscovery.isLinux) {
				return;
			}

			boolean isTimeToProcess = false;
			if (previousLogFileAccessGrantedTime > -1) {
				if ((currentTime - previousLogFileAccessGrantedTime) >= waitTime ) {
					isTimeToProcess = true;
					previousLogFileAccessGrantedTime = currentTime;
				}
			}else {
				isTimeToProcess = true;
				previousLogFileAccessGrantedTime = currentTime;
			}
			
			BTMLog.logger
			.trace(
					"[BTM Log File Access ] previousLogFileAccessGrantedTime: {} ms & fileAccessWaitTime: {} ms & grantAccess: {} ",
					previousLogFileAccessGrantedTime, waitTime, isTimeToProcess);

			if (isTimeToProcess) {
				ContainerDiscovery.discoverContainerInformation(
						ACTION.GRANT_BTM_LOGS_FILE_ACCESS, 5);
			}
		} catch (Exception e) {
			//Nothing to do... Log exception and return..
			BTMLog.logger.info(" Unable to track BTM log file permission granting process ", e);
		}

	}
	/**
	 * The first sighting only records the time; a later change rebuilds the custom pattern map
	 * from a fresh read of custom.props.
	 */
	private void trackCPCProps() {
		if(CustomConfigurationManager.isValid()) {
			long lastModified = CustomConfigurationManager.getLastModifiedTime();
			if (lastModifiedCPCProps == -1) {
				lastModifiedCPCProps = lastModified;
				return;
			} else if (lastModifiedCPCProps != lastModified) {
				BTMLog.logger.info(MODIFICATION_DETECTED +"custom.props");
				CustomConfigurationManager.getCustomConfiguredPatternMap(CustomConfigurationManager.readCPCProps());
				lastModifiedCPCProps = lastModified;
			}
		}
	}
	
	/**
	 * While the common file is available, any change in its time reprocesses the IC measures and
	 * the custom patterns. The time is stored only after both succeed, so a failure is retried on
	 * the next run.
	 */
	private void trackCommonProps() {
		
		if(PropsManager.isCommonGuidPropsFileAvailable()){
		
			try {
	
				long currentModifiedTime = PropsManager.getCommonLastModified();
				if (lastModCommonProps != currentModifiedTime) {
					BTMLog.logger.info(MODIFICATION_DETECTED + PropsManager.getCommonFileName());
					PropsManager.processIcMeasuresFromGuidPropsFile();
					CustomConfigurationManager.getCustomConfiguredPatternMap(CustomConfigurationManager.readCPCProps());
					lastModCommonProps = currentModifiedTime;
				}
	
			} catch (Exception e) {
				if (BTMLog.logger != null) {
					BTMLog.logger.warn("Exception occured while tracking CommonProps {}", e);
				}
			}
		
		} else if(sixtyMinCounter %  5  == 0) {
			//Call this function every fifth run to discover the common.props loaction
			PropsManager.discoverCommonPropsFileLocation();
		}
	
	}
	
	private void doHeartBeatCheck(long currentTime) {
		
		// On the first call previousHeartBeatCheckTime is -1, so this value is just currentTime +
		// 1; isFirstTime makes it irrelevant.
		long timeSinceRecentHandshake = currentTime - previousHeartBeatCheckTime;
		BTMLog.logger.trace("[HB-Check] Time since recent heartbeat {} ms & measurement period {} ms & Current HeartBeat Intervel Time {} ms, tracker counter : {} ",
					 timeSinceRecentHandshake, PropsManager.getEgMeasPeriod(), BTMOffLoadConfig.getHearBeatIntervalTime(), sixtyMinCounter);
		
		// Whether we need to ping agent or not
		// For first time don't check, just ping agent 
		if (!isFirstTime && timeSinceRecentHandshake < BTMOffLoadConfig.getHearBeatIntervalTime()) {
			// Only look for timezone and append it if required.
			if (timeSinceRecentHandshake >= PropsManager.getEgMeasPeriod()) {
				BTMDiscovery.setOKtoSendTimeZone();
			}
			return;
		}
		ThreadPoolManager tpImpl = ThreadPoolManager.getThreadPoolManager();
		
		// Request for configurations from agent
		if(isFirstTime || PropsManager.requestConfigFromAgent()) {
			StringBuilder heartBeatCheckMesg = new StringBuilder();
			heartBeatCheckMesg.append("HeartBeatCheck")
			.append("!;-;!")
			.append(PropsManager.getJvmGUID())
			.append("!;-;!")
			.append("eGTest_Config_Request");
			tpImpl.submitTask(heartBeatCheckMesg.toString());
			BTMLog.logger
			.info("[HB-Check&Config-Request] message [{}] added into the queue & current queue size {} ",
					heartBeatCheckMesg, tpImpl.getQueueSize());
		}
		
		StringBuilder heartBeatCheckMesg = new StringBuilder();
		heartBeatCheckMesg.append("HeartBeatCheck")
		.append("!;-;!")
		.append(PropsManager.getJvmGUID());
		tpImpl.submitTask(heartBeatCheckMesg.toString());
		BTMLog.logger
		.info("[HB-Check] message [{}] added into the queue & current queue size {} ",
				heartBeatCheckMesg, tpImpl.getQueueSize());
		
		// Updated only after sending, so the interval counts from the last heartbeat actually
		// queued.
		previousHeartBeatCheckTime = currentTime;
		isFirstTime = false;
		BTMDiscovery.setOKtoSendTimeZone();
		
		
	}
	
	private void trackConfigProps() {
		// Offload-agent port discovery runs on every call while these flags hold, whether or not
		// config.props changed.
		if (configPropsFileValid && isBtmHomeOk) {
			try {
				long lastModified = PropsManager.configPropsFile
						.lastModified();
				if (lastModConfigProps != lastModified) {
					BTMLog.logger.info(MODIFICATION_DETECTED + "config.props");
					PropsManager.getConfigFromPropsFile();
					lastModConfigProps = lastModified;
				}
			} catch (Exception e) {
				if (BTMLog.logger != null) {
					BTMLog.logger.warn("Exception occured while tracking configProps {}", e);
				}
			}
			
			trackOffloadAgentPortDiscovery();
		}
	}
	
	private void trackOffloadAgentPortDiscovery() {
		
		try {
		
			// Boolean.parseBoolean gives false for null or any text other than "true", ignoring
			// case.
			boolean isOffloadAgentPortDiscovey = Boolean.parseBoolean(PropsManager.getProperty("AGENT_PORT_DISCOVERY"));
			BTMLog.logger.debug(" Offload agent port discovery : {} & Is BTM worker able to send data to eG Agent : {} ", isOffloadAgentPortDiscovey,
					BTMOffLoadConfig.isOKToSendOffloadData());
			// The offload agent is reset and rechecked only when discovery is on and data cannot
			// currently be sent.
			if(isOffloadAgentPortDiscovey && !BTMOffLoadConfig.isOKToSendOffloadData()) {
				BTMOffLoadConfig.resetThisOffloadAgent();
				Worker.offLoadAgentCheck("TrackerTask");
			}
		} catch(Exception e) {
			BTMLog.logger.warn("Exception occured while tracking offload agent port {}", e);
		}
		
	}
	
	private void trackJVMThread() {
		// A collector is started only when none is running and the new model, send permission and
		// jar mode all hold; the instance is not kept here.
		if (!JVMConfig.isJvmCollectorThreadRunning()) {
			boolean jarmodepid = JVMConfig.isJarModeEnabled();
			if (PropsManager.isOldModel() || !BTMOffLoadConfig.isOKToSendOffloadData() || !jarmodepid ) {
				return;
			}
			new JVMMetricsManager(PropsManager.getJvmGUID());
		}
	}
	
	
	private void trackThreshProps() {
		if (thershPropsFileValid && isBtmHomeOk) {
			try {
				long lastModified = PropsManager.thresholdPropsFile
						.lastModified();
				if (lastModThreshProps != lastModified) {
					BTMLog.logger.info(MODIFICATION_DETECTED + "threshold.props");
					PropsManager.getThreshFromPropsFile();
					lastModThreshProps = lastModified;
				}
			} catch (Exception e) {
				if (BTMLog.logger != null) {
					BTMLog.logger.warn("Exception occured while tracking threshProps {}", e);
				}
			}
		}
	}

	private void trackOtherProps() {
		try {
			// lastModOtherProps is set after the reload and the connection update, so if either
			// throws, the next run tries again.
			if (otherPropsFileValid && isBtmHomeOk) {
				long lastModified = PropsManager.otherPropsFile
						.lastModified();
				if (lastModOtherProps != lastModified) {
					/*
					 * Modification detected . Update the properties in memory .
					 */
					PropsManager.loadPropsFromFile(false);
					PropsManager.updateOtherBTMProps();
					checkAndSetConnProps(PropsManager.getDesignatedAgentString(),
							PropsManager.getBTMPortString());
					
					
					lastModOtherProps = lastModified;
				}
			}
		} catch (Exception e) {
			System.out
					.println("Exception Occured in trackOtherProps ....");
			e.printStackTrace();
		}
	}
	private long lastModExcludeProps = -1;
	/**
	 * The first sighting only records the time. On a change the time is stored even when reading
	 * fails, so a bad file is not read again until it changes.
	 */
	private void trackExcludeProps() {
		long currentModifiedTime = PropsManager.getExcludeLastModified();
		if(lastModExcludeProps == -1) {
			lastModExcludeProps = currentModifiedTime;//First run : only record the modification time.
			return;
		}else 
		if (lastModExcludeProps != currentModifiedTime) {
			BTMLog.logger.info(MODIFICATION_DETECTED + PropsManager.getExcludeFileName());
			Properties excludeProps = new Properties();
			try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(PropsManager.getExcludeFileName()))) {
				excludeProps.load(in);
				MeasureUtil.addMeasures(excludeProps);
			} catch (Exception e) {
				// Nothing much to do . Log the exception and continue
				BTMLog.logger.warn("Exception during reading properties from {} {}", PropsManager.getExcludeFileName(), e);
			}
			lastModExcludeProps = currentModifiedTime; // To keep in sync with the recent changes
		}
	}
	private void trackLogProps() {
		// Log properties are not tracked when the file is invalid or BTMLog.isNone is set.
		if (!logPropsFileValid || BTMLog.isNone) {
			return;
		} else {
			long currentModifiedTime = PropsManager.logPropsFile
					.lastModified();
			if(lastModLogProps == -1) {
				lastModLogProps = currentModifiedTime; //First run : only record the modification time.
				return;
			} else if (lastModLogProps != currentModifiedTime) {
				BTMLog.logger.info(MODIFICATION_DETECTED +PropsManager.logPropsFileName);
				modifyLogProperties();
				lastModLogProps = currentModifiedTime; // To keep in sync with the recent changes
			}
		}

	}

	/**
	 * Only IOException is caught here; other exceptions pass to the caller.
	 */
	private void modifyLogProperties() {
		Properties logProps = new Properties();
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(PropsManager.logPropsFileName))) {
			logProps.load(in);
			LogbackManager.updateLogProps(logProps);
		} catch (IOException ioi) {
			ioi.printStackTrace();
		}
		logProps = null;
	}

	/**
	 * Acts only in the old model. An invalid new designated agent is logged and the previous one
	 * stays in use; an empty or null agent clears it. A port is applied only when it changed and
	 * checkPortAvailability returns null.
	 */
	private void checkAndSetConnProps(String currDesigAgt, String currPortStr) {

		if (!PropsManager.isOldModel()) {
			return;
		}
		
		String ret = null;
		if (currDesigAgt != null && currDesigAgt.length() > 0) {
			if ((this.currDesigAgt == null) || !this.currDesigAgt.equals(currDesigAgt)) {
					ret = chkDesigAgtValidity(currDesigAgt);
					if (ret == null) {
						UPDManager.setDesigAgtInetAddr( currDesigAgt);
						this.currDesigAgt = currDesigAgt;
					} else {
						BTMLog.logger.warn("New Designated Agent in btm connection properties file seems to be invalid : {}  . Please rectify. ",
							ret);
					}
			}
		} else {
			this.currDesigAgt = null;
			UPDManager.resetDesigAgtInetAddr();
		}

		if (currPortStr != null) {
			if ((this.currPortStr == null) || !this.currPortStr.equals(currPortStr)) {
				ret = BTMUtils.checkPortAvailability(currPortStr);
				if (ret != null) {
					BTMLog.logger
							.warn("New port in btm connection properties file is invalid/unavailable : {} . Please rectify.",
									ret);
				} else {
					UPDManager.setBTMPort(currPortStr);
					this.currPortStr = currPortStr;
				}
			}
		} else {
			BTMLog.logger.warn("Please provide the BTM Port value in the BTM connection properties file.");

		}
		return;
	}

	/**
	 * Returns null when the host name resolves; otherwise it returns a message explaining why it
	 * could not be checked.
	 */
	private String chkDesigAgtValidity(String DesigAgtToChk) {
		String ret = null;
		try {
			InetAddress fromDA = InetAddress.getByName(DesigAgtToChk);
		} catch (UnknownHostException uhe) {
			ret = "Designated Agent cannot be resolved.";
		} catch (Exception genEx) {
			BTMLog.logger.error( "[chkDesigAgtValidity] - DesigAgtToChk : {} {}", DesigAgtToChk, genEx);
			ret = "Cannot determine validity of designated agent." + genEx.toString();
		}
		
		return ret;
	}

}
