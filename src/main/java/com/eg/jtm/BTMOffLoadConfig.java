package com.eg.jtm;

import com.eg.agent.trace.utils.CustomConfigurationManager;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Timer;

/**
 * All offload settings and agent-connection state are process-wide statics with no instances. They
 * start at the defaults below and are overwritten by updateOffLoadConfiguration and by replies
 * from the agent.
 */
public final class BTMOffLoadConfig {

	private static final String OFFLOAD_WORKERS = "TRANSMIT_WORKERS";
	private static final String OFFLOAD_QUEUE_CAPACITY = "EVENT_QUEUE_CAPACITY";
	
	private static final String PONG_MESSAGE = "OFFLOAD - PONG";
	private static final String ACK_MESSAGE = "OK";
	private static final String UNMONITORED_HOST_MESSAGE = "UNMONITORED HOST";
	private static final String DISCOVERY_DETAILS_RECEIVED = "DISCOVERY_DETAILS_RECEIVED";
	private static final String DISCOVERY_DETAILS_FINALIZED = "DISCOVERY_DETAILS_FINALIZED";
	private static final String HEARTBEATCHECK_OK = "HeartBeatCheck_OK";
	private static final String LOGPATH_OK = "LogPath_OK";
	private static final String NEW_JVMGUID_OK = "New_JvmGuid_OK";
	
	static final String APP_RENAME_OK = "APP_RENAME_OK";
	static final String TIER_RENAME_OK = "TIER_RENAME_OK";
	
	private static final String COMPONENT_DISCOVERD = "COMPONENT_DISCOVERD_";
	private static final String LOG_FILE_CLEAN_UP = "LOG_FILE_CLEAN_UP";
	private static final String GRANT_LOG_HOME_FILE_ACCESS = "GRANT_LOG_HOME_FILE_ACCESS_FOR_AGENT";
	
	
	private static final int DEFAULT_OFFLOAD_WORKER = 5;
	private static final int DEFAULT_OFFLOAD_QUEUE_CAPACITY = 100000;
	
	private static int offLoadWorker = DEFAULT_OFFLOAD_WORKER;
	private static int offLoadQueueCapacity = DEFAULT_OFFLOAD_QUEUE_CAPACITY;
	
	private static String collectorAgentIP = "127.0.0.1";
	private static boolean logFileCleanUp = true;
	private static boolean grantLogFileAccess = true;
	private static String applicationName = "MyApp";
	private static String tierName = "MyTier";
	
	private static boolean isAutoNameEnabled = true;
	private static boolean isAgentIpDiscoveryEnabled = true;
	private static boolean isContainerDiscoveryEnabled = false;
	private static long discoveryMaxWaitTime = 15*60*1000l;  // 15 mins
	private static long mbeansMaxWaitTime = 3*60*1000l;      // 3 mins
	
	private static int collectorAgentPortNo = 13700;
	
	private static int socketConnectionTimeOut = 1000;
	/**
	 * This stays false until an assignment runs setCollectorDetailsFound, even though the initial
	 * IP and port would qualify.
	 */
	private static boolean collectorDetailsFound = false; 
	private static boolean oKToSendOffloadData = true;
	
	private static boolean isNodeIDValidatedWithAgent = false;
	private static boolean isThisOffloadAgent = false;
	private static boolean isThisComponentManaged = false;
	private static boolean isValidComponentIDAssigned = false;
	
	private static boolean isSystemPropsIpUsed = false;
	private static boolean isAckReceivedForDiscovery = false;
	private static boolean isDiscoveryDetailsFinalized = false;
	private static boolean btmlogFolderFound = false;
	private static String btmLogFolderFoundedAs = "";
	
	private static long maxWaitTime = 300000; // 5 mins (its 2 times of test Frequency)
	private static long heartBeatIntervalTime = 3*60*1000L; // 3 mins
	private static long lastActiveConnectionTime = -1l;
	private static boolean print = false;

	/**
	 * This is the fallback for getOffloadPortOrder when AGENT_PORT_ORDER is empty or cannot be
	 * read.
	 */
	private static final String[] DEFAULT_AGENT_SERVER_SOCKET_PORT_ORDER = { "11700", "12700","13700", "14700","15700","16700","17700","18700","19700","20700"};

	private static String btmNodeID = "NONE";
	/**
	 * This lock is shared by both property-writing methods; it guards only those writes, not the
	 * static flags.
	 */
	private static final Object configObject = new Object();
	
	/**
	 * When set, property writes change only in-memory copies; WRITE_CONFIG_IN_DISK=no or false
	 * sets it.
	 */
	private static boolean memoryCopyOnly = false;
	
	/**
	 * Startup is in data-collection mode, and a discovered component GUID switches the mode back
	 * to it.
	 */
	private static Mode currentMode = Mode.OFFLOAD_DATA_COLLECTION;
	
	private BTMOffLoadConfig(){
		// To prevent instance creation
	}
	
	/**
	 * check whether a jvm is running in offload discovery mode or not.
	 * @return true - run in offload discovery mode, otherwise false - run in non-offload discovery mode
	 */
	public static boolean isDiscoveryMode(){
		return currentMode == Mode.OFFLOAD_DISCOVERY;
	}
	
	/**
	 * check whether a jvm is running in offload data collection mode or not.
	 * @return true - run in offload data collection mode,  otherwise false - run in non-offload mode 
	 */
	public static boolean isDataCollectionMode(){
		return currentMode == Mode.OFFLOAD_DATA_COLLECTION;
	}
	
	/**
	 * assigning Mode for a jvm.
	 * @param currentMode - assigning value (offload discovery/offload data collection)
	 */
	public static void setCurrentMode(Mode currentMode) {
		BTMOffLoadConfig.currentMode = currentMode;
	}

	/**
	 * @return the total number of offLoad Worker Threads
	 */
	static int getOffLoadWorker() {
		return offLoadWorker;
	}

	/**
	 * @param offLoadWorker the total number of offLoad Worker Threads
	 */
	private static void setOffLoadWorker(int offLoadWorker) {
		BTMOffLoadConfig.offLoadWorker = offLoadWorker;
		BTMLog.logger.info("Assigning {} worker threads for sending data to eG Agent",offLoadWorker);
	}

	/**
	 * @return the capacity of each offLoadWorker Thread
	 */
	static int getOffLoadQueueCapacity() {
		return offLoadQueueCapacity;
	}

	/**
	 * @param offLoadQueueCapacity the capacity of each offLoadWorker Thread
	 */
	private static void setOffLoadQueueCapacity(int offLoadQueueCapacity) {
		BTMOffLoadConfig.offLoadQueueCapacity = offLoadQueueCapacity;
		BTMLog.logger.info("Assigning offLoad worker threads queue capacity as  : {}",offLoadQueueCapacity);
	}

	/**
	 * Updates the max wait time for agent connectivity based on the test frequency.
	 * @param measurePeriod - test frequency
	 */
	static void updateMeasurePeriod(long measurePeriod){
		assignMaxWaitTime(measurePeriod);
	}
	
	/**
	 * This method will give the default or given Port order
	 * @return  - default or given portOrder of Collector Agent, If the default one is modified.
	 * @see BTMOffLoadConfig#DEFAULT_AGENT_SERVER_SOCKET_PORT_ORDER
	 */
	static List getOffloadPortOrder(){
		// The default order is used unless AGENT_PORT_ORDER is non-empty. The value is split on
		// commas without trimming, so "12700,13700" gives ["12700","13700"]. Entries stay strings.
		String []portOrder = DEFAULT_AGENT_SERVER_SOCKET_PORT_ORDER;
		// Building the list before the try lets the catch path return the defaults.
		List list = Arrays.asList(portOrder);
		String portOrderText = "";
		try{
			
			portOrderText = PropsManager.getProperty("AGENT_PORT_ORDER");
			if( portOrderText != null && portOrderText.length() > 0){
				portOrder = portOrderText.split(",");
				
			}else{
				 BTMLog.logger.warn(" AGENT_PORT_ORDER empty , so using default port order :{} ",portOrder);
			}
			list = Arrays.asList(portOrder);
			BTMLog.logger.info(" Given AGENT_PORT_ORDER : {}",list);
		}catch(Exception e){
			BTMLog.logger.debug(" Given AGENT_PORT_ORDER : {}",portOrderText);
			BTMLog.logger.warn(" Unable to parse AGENT_PORT_ORDER , so using default port order :{} ",portOrder,e);
		}
		return list; 
	}
	
	/**
	 * Two measure periods without contact are allowed, e.g. 150000 ms gives maxWaitTime 300000 ms,
	 * the initial value.
	 */
	private static void assignMaxWaitTime(long measurePeriod){
		maxWaitTime = measurePeriod * 2;
		BTMLog.logger.debug(" Assigned maxWaitTime is  : {} for the test frequency of {} ",maxWaitTime,measurePeriod);
	}

	private static void setLastActiveConnectionTime(long lastActiveConnectionTime) {
		BTMOffLoadConfig.lastActiveConnectionTime = lastActiveConnectionTime;
		BTMLog.logger.trace(" Last Agent active connection Time : {} ",BTMOffLoadConfig.lastActiveConnectionTime);
	}

	/**
	 * The first call only records a start time and returns, so the wait window runs from the first
	 * check rather than from process start. A success resets the window and the "print" latch. A
	 * failure counts only once maxWaitTime has passed since the last success or heartbeat reply.
	 */
	static void checkStatus(boolean connected) {
		if(lastActiveConnectionTime <= 0){
			lastActiveConnectionTime = BTMUtils.getTimeStamp();
			print = false;
			return;
		}
		if(connected){
			lastActiveConnectionTime = BTMUtils.getTimeStamp();
			PropsManager.setTalkingToAgent(true);
			print = false;
			BTMLog.logger.info("eG Java BTM is able to talk with eG Agent & lastActiveConnectionTime is {} ",new Date(lastActiveConnectionTime));
		}else{
			// For example, with maxWaitTime 300000 and the last success at time T, failures
			// reported before T+300000 change nothing.
			if((BTMUtils.getTimeStamp() - lastActiveConnectionTime) >= maxWaitTime){
				PropsManager.setTalkingToAgent(false);
				// "print" limits the warning and the logged queue purge to once per outage; the
				// next successful check re-arms it.
				if(!print){
					BTMLog.logger.warn("eG Agent is not reachable from {} ",new Date(lastActiveConnectionTime));
					
					  if(ThreadPoolManager.getThreadPoolManager().getQueueSize() > 0){
						  ThreadPoolManager.getThreadPoolManager().clearData();
						  int queueSize = ThreadPoolManager.getThreadPoolManager().getQueueSize();
						  BTMLog.logger.warn(" Clearing collected information to avoid performance overhead. Current Queue size is : {} ",queueSize);
					  }
				}
				print = true;
				// Clearing the data always while the agent is not reachable
				ThreadPoolManager.getThreadPoolManager().clearData();
			}
		}
	}

	/**
	 * A null or empty value keeps the current count. A non-numeric value, zero or a negative
	 * number resets it to 5.
	 */
	private static void assignOffLoadWorker(String value){
		if(null != value && value.length() > 0){
			try{
				int offLoadWorker = Integer.parseInt(value);
				if(offLoadWorker > 0){
					setOffLoadWorker(offLoadWorker);
				}else{
					BTMLog.logger.info("Given value for {} is not valid, so considering default value",OFFLOAD_WORKERS);
					setOffLoadWorker(DEFAULT_OFFLOAD_WORKER);
				}
			}catch(Exception e){
				setOffLoadWorker(DEFAULT_OFFLOAD_WORKER);
			}
		}
	}
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" turns clean-up
	 * off. A null or empty value keeps the current setting.
	 */
	private static void assignLogFileCleanUpStatus(String value){
		if(null != value && value.length() > 0){
			try{
				setLogFileCleanUpStatus(Boolean.parseBoolean(value));
			}catch(Exception e){
				setLogFileCleanUpStatus(true);
			}
		}
	}
	
	private static void setLogFileCleanUpStatus(boolean logFileCleanUp) {
		BTMOffLoadConfig.logFileCleanUp = logFileCleanUp;
		BTMLog.logger.info("Assigning status {} for log file clean-up on eG BTM",BTMOffLoadConfig.logFileCleanUp);
	}
	
	public static boolean isLogFileCleanUpEnabled() {
		return logFileCleanUp;
	}

	/**
	 * The same parsing applies: any value other than "true", in any case, turns the permission
	 * change off.
	 */
	private static void assignGrantFileAccessStatus(String value){
		if(null != value && value.length() > 0){
			try{
				setGrantFileAccessStatus(Boolean.parseBoolean(value));
			}catch(Exception e){
				setGrantFileAccessStatus(true);
			}
		}
	}
	private static void setGrantFileAccessStatus(boolean grantLogFileAccess) {
		BTMOffLoadConfig.grantLogFileAccess = grantLogFileAccess;
		BTMLog.logger.info("Assigning status {} for log file permission change",BTMOffLoadConfig.grantLogFileAccess);
	}
	
	public static boolean isLogFileGrantAccessEnabled() {
		return grantLogFileAccess;
	}

	/**
	 * Same rules as the worker count, with 100000 as the fallback.
	 */
	private static void assignOffLoadQueueCapacity(String value){
		if(null != value && value.length() > 0){
			try{
				int offLoadQueueCapacity = Integer.parseInt(value);
				if(offLoadQueueCapacity > 0){
					setOffLoadQueueCapacity(offLoadQueueCapacity);
				}else{
					BTMLog.logger.info("Given value for {}  is not valid, so considering default value",OFFLOAD_QUEUE_CAPACITY);
					setOffLoadQueueCapacity(DEFAULT_OFFLOAD_QUEUE_CAPACITY);
				}
			}catch(Exception e){
				setOffLoadQueueCapacity(DEFAULT_OFFLOAD_QUEUE_CAPACITY);
			}
		}
	}
	
	/**
	 * Details count as found only with a non-null IP and a port above 1024. Each IP or port
	 * assignment calls this, so the flag follows the latest pair.
	 */
	private static void setCollectorDetailsFound(){
		if(collectorAgentIP != null && collectorAgentPortNo > 1024){
			collectorDetailsFound = true;
			BTMLog.logger.debug("Collector Agent IP & Port is - {} {} ",collectorAgentIP,collectorAgentPortNo);
		}else{
			collectorDetailsFound = false;
		}
	}
	
	/**
	 * A null or empty value keeps the previous IP. Once setSystemPropsIpUsed(true) has been
	 * called, config values are ignored, so an IP from system properties is kept.
	 */
	static void assignCollectorAgentIP(String collectorAgentIP){
		if(null != collectorAgentIP && collectorAgentIP.length() > 0 && !isSystemPropsIpUsed){
			BTMOffLoadConfig.collectorAgentIP = collectorAgentIP;
			BTMLog.logger.debug("Collector AgentIP is assigned as : {} ",BTMOffLoadConfig.collectorAgentIP);
			setCollectorDetailsFound();
		}else{
			BTMLog.logger.debug("Collector AgentIP is not valid {} ",collectorAgentIP);
		}
	}
	
	/**
	 * A null or empty value keeps the current port, and ports at or below 1024 are rejected with
	 * the old port kept. A non-numeric value resets the port to 13700 without passing it to
	 * OffLoadAgentCheck or recomputing collectorDetailsFound.
	 */
	private static void assignCollectorAgentPortNo(String value){
		if(null != value && value.length() > 0){
			try{
				int collectorAgentPort = Integer.parseInt(value);
				if(collectorAgentPort > 1024){
					collectorAgentPortNo = collectorAgentPort;
					// OffLoadAgentCheck receives the same accepted port.
					OffLoadAgentCheck.getInstance().setPort(collectorAgentPortNo);
					BTMLog.logger.debug("collectorAgentPort : {} ",collectorAgentPortNo);
					setCollectorDetailsFound();
				}else{
					BTMLog.logger.debug("collectorAgentPort is not Valid :{} ",collectorAgentPort);
				}
			}catch(Exception e){
				collectorAgentPortNo = 13700;
				BTMLog.logger.debug("collectorAgentPort is not Valid : {} , Assigning default value of {} ",value,collectorAgentPortNo);
			}
		}
	}
	
	/**
	 * The timeout floor is 1000 ms: "500" or a non-numeric value gives 1000, while "2500" gives
	 * 2500. A null or empty value keeps the current timeout.
	 */
	private static void assignSocketConnectionTimeOut(String value){
		if(null != value && value.length() > 0){
			try{
				int socketConnectionTimeOut = Integer.parseInt(value);
				if(socketConnectionTimeOut > 1000){
					BTMOffLoadConfig.socketConnectionTimeOut = socketConnectionTimeOut;
				}else{
					BTMOffLoadConfig.socketConnectionTimeOut = 1000;
				}
				BTMLog.logger.debug("Assigned SocketConnection TimeOut as {} ",BTMOffLoadConfig.socketConnectionTimeOut);
			}catch(Exception e){
				BTMOffLoadConfig.socketConnectionTimeOut = 1000;
				BTMLog.logger.debug("SocketConnection TimeOut is not Valid : {} , Assigning default value of  {} ",value,BTMOffLoadConfig.socketConnectionTimeOut);
			}
		}
	}
	
	/**
	 * "none", in any case, puts the default "MyApp" back, and a null or empty value keeps the
	 * current name.
	 */
	static void assignApplicationName(String applicationName){
		try {
			if(null != applicationName && applicationName.length() > 0 && !applicationName.equalsIgnoreCase("none")){
				BTMOffLoadConfig.applicationName = applicationName;
				BTMLog.logger.debug("Application Name | Service Name assigned as : {} ",BTMOffLoadConfig.applicationName);
			}else if(applicationName != null && applicationName.equalsIgnoreCase("none") && !BTMOffLoadConfig.applicationName.equals("MyApp")){
				BTMOffLoadConfig.applicationName = "MyApp";
				BTMLog.logger.debug("Default Application Name | Service Name assigned : {} ",BTMOffLoadConfig.applicationName);
			}else{
				BTMLog.logger.debug("Application Name is not valid {} ",applicationName);
			}
		} catch (Exception e) {
			BTMOffLoadConfig.applicationName = "MyApp";
			BTMLog.logger.warn("Application Name is not valid {} ",e);
		}
	}
	
	/**
	 * Same rules as the application name, with "MyTier" as the default.
	 */
	static void assignTierName(String tierName){
		try {
			if(null != tierName && tierName.length() > 0 && !tierName.equalsIgnoreCase("none")){
				BTMOffLoadConfig.tierName = tierName;
				BTMLog.logger.debug("Tier Name | Group Name assigned as : {} ",BTMOffLoadConfig.tierName);
			}else if(tierName != null && tierName.equalsIgnoreCase("none") && !BTMOffLoadConfig.tierName.equalsIgnoreCase("MyTier")){
				BTMOffLoadConfig.tierName = "MyTier";
				BTMLog.logger.debug("Default Tier Name | Group Name assigned : {} ",BTMOffLoadConfig.tierName);
			}else{
				BTMLog.logger.debug("Tier Name is not valid {} ",tierName);
			}
		} catch (Exception e) {
			BTMOffLoadConfig.tierName = "MyTier";
			BTMLog.logger.warn("Tier Name - {} - is not Valid {}",tierName,e);
		}
	}
	
	/**
	 * Only yes, true, no or false (any case) change the flag; other text leaves it as it was,
	 * though it is still logged as set.
	 */
	static void assignAutoNamingStaus(String value){
		try {
			if(null != value && value.length() > 0){
				if(value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")){
					isAutoNameEnabled = true;
				}else if(value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false")) {
					isAutoNameEnabled = false;
				}
				BTMLog.logger.debug("AutoNaming value is set as : {}",isAutoNameEnabled);
			}else{
				BTMLog.logger.debug("AutoNaming value is not valid {} ",value);
			}
		} catch (Exception e) {
			BTMLog.logger.warn("AutoNaming value {}  is not Valid {} ",value,e);
		}
	}
	
	/**
	 * The input is in minutes: "5" gives 300000 ms, and zero, a negative or a non-numeric value
	 * gives 180000 ms.
	 */
	private static void assignHeartBeatIntervalTime(String value){
		if(null != value && value.length() > 0){
			try {
				int interval = Integer.parseInt(value);
				if(interval > 0){
					BTMOffLoadConfig.heartBeatIntervalTime = interval*60*1000L;  // input is in mins
				}else{
					BTMOffLoadConfig.heartBeatIntervalTime = 3*60*1000L; //default 3 mins
				}
				BTMLog.logger.debug("Assigned Heart Beat Interval Time as {} ",heartBeatIntervalTime);
			} catch (Exception e) {
				BTMOffLoadConfig.heartBeatIntervalTime = 3*60*1000L; //default 3 mins
				BTMLog.logger.debug("Heart Beat Interval Time is not Valid : {} , Assigning default value of  {} ",value,heartBeatIntervalTime);
			}
		}
	}
	
	static long getHearBeatIntervalTime(){
		return heartBeatIntervalTime;
	}
	
	static boolean isAutoNamingEnabled(){
		return isAutoNameEnabled;
	}
	
	static boolean isCollectorDetailsFound() {
		return collectorDetailsFound;
	}

	static String getCollectorAgentIP() {
		return collectorAgentIP;
	}
	
	static String getApplicationName() {
		return applicationName;
	}

	static String getTierName() {
		return tierName;
	}

	static int getCollectorAgentPortNo() {
		return collectorAgentPortNo;
	}
	
	static int getSocketConnectionTimeOut() {
		return socketConnectionTimeOut;
	}

	static void setFlagToSendOffloadData(boolean flag){
		oKToSendOffloadData = flag;
	}
	
	public static boolean isOKToSendOffloadData(){
		return oKToSendOffloadData;
	}
	
	public static boolean isThisComponentManaged() {
		return isThisComponentManaged;
	}
	static void resetThisComponentManaged(){
		isThisComponentManaged = false;
	}
	
	public static boolean isValidComponentIDAssigned() {
		return isValidComponentIDAssigned;
	}
	
	static void resetValidComponentIDAssigned(){
		isValidComponentIDAssigned = false;
	}
	
	public static boolean isThisOffloadAgent() {
		return isThisOffloadAgent;
	}
	static void resetThisOffloadAgent(){
		isThisOffloadAgent = false;
	}
	
	public static boolean isNodeIDValidatedWithAgent() {
		return isNodeIDValidatedWithAgent;
	}
	
	static void resetNodeIDValidatedWithAgent() {
		isNodeIDValidatedWithAgent = false;
	}

	/**
	 * The message must not be null, because equals is called on it directly; validateMessage, in
	 * contrast, returns false for null.
	 */
	static boolean validateDiscoverMessage(String message,BTMSocket socket,String threadName){
		if(message.equals("null") || message.equals("")){
			return false;
		}
		// A "COMPONENT_DISCOVERD_<guid>" reply ends discovery. The guid is stored as
		// COMPONENT_GUID, the component is marked managed with sending enabled, the mode returns
		// to data collection, and an acknowledgement is queued. A reply with nothing after the
		// prefix is rejected before any flag changes.
		if(message.startsWith(COMPONENT_DISCOVERD)){ 
			String guid = message.replace(COMPONENT_DISCOVERD, "");
      if(guid.equals("")){
    	    BTMLog.logger.warn("Found Invalid message from eG Agent during Discovery - {}.",message);
            return false;
        }
        PropsManager.setTalkingToAgent(true);
        setFlagToSendOffloadData(true);
        isValidComponentIDAssigned = true;
        isThisComponentManaged = true;
		isAckReceivedForDiscovery = true;
        
        setCurrentMode(Mode.OFFLOAD_DATA_COLLECTION);
        
        HashMap map = new HashMap();
        map.put("COMPONENT_GUID", guid);
        BTMLog.logger.warn("********************************************************************************");
        BTMLog.logger.info("Found JVM GUID for this JVM during Discovery - {}.",guid);
        BTMLog.logger.warn("INFO:- Found JVM GUID for this JVM during Discovery - {}.",guid);
        BTMLog.logger.warn("********************************************************************************");
        writeOffloadConfigProps(map);

        ThreadPoolManager threadPoolManager = ThreadPoolManager.getThreadPoolManager(true);
        StringBuilder builder = new StringBuilder();
        // The acknowledgement is "ACK4BTM_", the JVM GUID and NEW_JVMGUID_OK, joined by the
        // "!;-;!" separator.
        builder.append("ACK4BTM_").append("!;-;!");
        builder.append(PropsManager.getJvmGUID()).append("!;-;!");
        builder.append(NEW_JVMGUID_OK);
        threadPoolManager.submitTask(builder.toString());
        BTMLog.logger.info("[COMPONENT_DISCOVERD] message [{}] added into the queue & current queue size {} ",builder,threadPoolManager.getQueueSize());
        return true;
	}else{
		// Any other reply goes through validateMessage with the current collector port, which a
		// PONG reply would store again.
		boolean validateMessage = validateMessage(message,socket,getCollectorAgentPortNo(),threadName);
		if(!validateMessage){
			BTMLog.logger.warn("Found Invalid message from eG Agent during Discovery - {}.",message);
		}
		return validateMessage;
	}
	}
	/**
	 * this method will used to validate the messages & take appropriate actions.
	 * @param message - message received from the eG Agent
	 * @param socket - {@link BTMSocket} BTM socket object.
	 * @param port - port no, if we found new port no & if new port is assigned for this jvm
	 * @param threadName - thread name to identified the thread 
	 * @return boolean - true/false
	 * 
	 */
	static boolean validateMessage(String message,BTMSocket socket,int port,String threadName){
		if(message == null || message.equals("null") || message.equals("")){
			return false;
		}
		if(message.equalsIgnoreCase(ACK_MESSAGE)){
			isNodeIDValidatedWithAgent = true;
			BTMLog.logger.debug("[ACK] Received [{}] from eG Agent by the thread - {} ",ACK_MESSAGE,threadName);
			return true;
		}else if(message.equalsIgnoreCase(HEARTBEATCHECK_OK)){
			// A heartbeat reply only refreshes the time that checkStatus measures from; it does
			// not set the talking-to-agent flag.
			setLastActiveConnectionTime(BTMUtils.getTimeStamp());
			return true;    
	    }else if(message.startsWith(PONG_MESSAGE) && message.split("!;-;!")[0].equalsIgnoreCase(PONG_MESSAGE)){
			BTMLog.logger.debug("[ACK] Received {} from eG Agent, marking this JVM running as OFFLoad mode.",PONG_MESSAGE);
			actionsForPongMessage(socket,String.valueOf(port));
			return true;
		}else if(message.equalsIgnoreCase(UNMONITORED_HOST_MESSAGE)){
			doActionsForUnMonitorMsg();
			return true;
		}else if(message.equalsIgnoreCase(DISCOVERY_DETAILS_RECEIVED)){ 
			BTMLog.logger.debug("[ACK] Received [{}] from eG Agent by the thread - {} ",DISCOVERY_DETAILS_RECEIVED,threadName);
			setAckReceivedForDiscovery(true);
			return true;
		}else if(message.equalsIgnoreCase(DISCOVERY_DETAILS_FINALIZED)){ 
			BTMLog.logger.debug("[ACK] Received [{}] from eG Agent by the thread - {} ",DISCOVERY_DETAILS_FINALIZED,threadName);
			setDiscoveryDetailsFinalized(true);
			return true;
		}
		return false;
	}

	/**
	 * this method will exexute the actions for un-monitored JVMs.
	 */
	private static void doActionsForUnMonitorMsg() {
		if(BTMLog.logger.isWarnEnabled()){
    		BTMLog.logger.warn(" eG BTM Profiler able to communicate with eG Agent, eG Agent replied this message : {} ",UNMONITORED_HOST_MESSAGE);
    		BTMLog.logger.warn("----------------------------------------------------------------------------------");
    		BTMLog.logger.warn("             Suggestion(s) : Why Java BTM metrics are not reporting?              ");
    		BTMLog.logger.warn("----------------------------------------------------------------------------------");
    		BTMLog.logger.warn("  1. Verify this JVM (or) Server is monitored by eG Manager.");
    		BTMLog.logger.warn("  2. Verify Java BTM test(s) are enabled for this JVM.");
    		BTMLog.logger.warn("  3. Verify this JVM is assigned with valid GUID {} & NODE ID {} by referring config.props file.",PropsManager.getJvmGUID(),getNodeID());
    		BTMLog.logger.warn("  4. Not reporting Java BTM metrics due to recent restart of eG Agent. Pls, wait until BTM Test(s) are initialized.");
    		BTMLog.logger.warn("  5. Restarting eG Agent may solve the issue.");
    		BTMLog.logger.warn("----------------------------------------------------------------------------------");
    	}
        OffLoadAgentInfiniteCheck instance = OffLoadAgentInfiniteCheck.getInstance();
        if(instance.getCheckStatus().isStatusNone()){
            instance.setCheckStatus(STATUS.OFFLOAD);
            setFlagToSendOffloadData(false);
            
            isThisOffloadAgent = false;
            String taskName = "eGInfinite OFFLoad Check";
            //adding this statement to re-validate the node_id for the running jvm.
            isNodeIDValidatedWithAgent = false;
            Thread thread = new Thread(instance, taskName);
            // As a daemon, this thread does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
            BTMLog.logger.warn(" {} Started, when this JVM is not monitored by eG Agent either OFFLoad or Non-OFFLoad mode",taskName);
        }
	}

	/**
	 * this method will execute the actions after a pong message is received from the eG Agent & switch this JVM to OFFLoad mode.
	 * @param socket - {@link BTMSocket} BTM socket object.
	 * @param port - new port no.
	 */
	private static void actionsForPongMessage(BTMSocket socket,String port) {
		PropsManager.oldModel = false;
		PropsManager.setTalkingToAgent(true);
		isNodeIDValidatedWithAgent = true;
		isThisOffloadAgent = true;
		setFlagToSendOffloadData(true);
		assignCollectorAgentPortNo(port);
		BTMLog.logger.info("eG Agent OFFLoad Port (new) {} is assigned for this JVM.",port);
		
		HashMap map = new HashMap();
		map.put("PUSH_TO_AGENT_MODE", "true");
		map.put("BACKWARD_COMPATIBILITY_CHECK", "false");
		map.put("AGENT_PORT", port);
		writeOffloadConfigProps(map);
		
		socket.setConnectionSuccess(true);
		
		if(StartServer.btmSrv != null && StartServer.started){
			StartServer.stopBTMServer();
		}
		BTMLog.logger.debug("This JVM is running in OFFLoad mode, shutting down Non-Offload mode.");
		PropFilesTracker.PFTimer = new Timer ("eG BTM PropFilesTracker",true);
		PropFilesTracker.TT  = new TrackerTask();
		PropFilesTracker.scheduleTracking();
		BTMLog.logger.debug("Initializing Java BTM ThreadPool Manager & Worker Threads for OFFLoad mode.");
		ThreadPoolManager.getThreadPoolManager();
	}
	
	/**
	 * This method will update all the off-load configurations from the props file(config.props).
	 */
	static void updateOffLoadConfiguration(){
	  
	  try{
	      // update offload work count and queue capacity.
		  assignOffLoadWorker(PropsManager.getProperty(OFFLOAD_WORKERS));
		  assignOffLoadQueueCapacity(PropsManager.getProperty(OFFLOAD_QUEUE_CAPACITY));
		  
		  // update nodeID from system props, falling back to config props
		  String propsNodeID = System.getProperty("eG_Node_ID");
		  if(propsNodeID == null || propsNodeID.length() <= 0){
			  propsNodeID = PropsManager.getProperty("NODE_ID");
		  }
		  setOffloadNodeID(propsNodeID);
		    
		  // update eG agent IP & Port.
		  if(ContainerDiscovery.isThisDockerContainer()){  // use the agent container IP when running inside a container
			  assignCollectorAgentIP(PropsManager.getProperty("AGENT_CONTAINER_IP"));
	      }else{
			  assignCollectorAgentIP(PropsManager.getProperty("AGENT_IP"));
	      }
          assignCollectorAgentPortNo(PropsManager.getProperty("AGENT_PORT"));
          assignSocketConnectionTimeOut(PropsManager.getProperty("AGENT_SOCKET_TIMEOUT"));
          
          // Application & Tier Names from system props
          String appName = System.getProperty("eG_Application_Name");
          if(appName == null || appName.length() <= 0){
        	  // try with eG Service Name
        	  appName = System.getProperty("eG_Service_Name");
          }
          if(appName == null || appName.length() <= 0){
        	  appName = PropsManager.getProperty("APPLICATION_NAME");
          }
          assignApplicationName(appName);
          
          String tierName = System.getProperty("eG_Tier_Name");
          if(tierName == null || tierName.length() <= 0){
        	  // try with eG Group Name
        	  tierName = System.getProperty("eG_Group_Name");
          }
          if(tierName == null || tierName.length() <= 0){
        	  tierName = PropsManager.getProperty("TIER_NAME");
          }
          
          assignTierName(tierName);
          assignAutoNamingStaus(PropsManager.getProperty("AUTO_NAMING"));
	      assignAgentIpdiscoveryStaus(PropsManager.getProperty("DISCOVER_AGNET_IP"));
	      assignDiskWriteStaus(PropsManager.getProperty("WRITE_CONFIG_IN_DISK"));
	      assignContainerDiscoveryStaus(PropsManager.getProperty("DISCOVER_CONTAINER_ON_STARTUP"));
	      assignDiscoveryMaxWaitTimeStaus(PropsManager.getProperty("DISCOVERY_MAX_WAIT_TIME"));
	      updateMbeanMaxWaitTime(PropsManager.getProperty("MBEAN_OBJECT_MAX_WAIT_TIME"));
	      assignHeartBeatIntervalTime(PropsManager.getProperty("HEARTBEAT_INTERVAL_TIME"));
	      
	      assignLogFileCleanUpStatus(PropsManager.getProperty(LOG_FILE_CLEAN_UP));
	      assignGrantFileAccessStatus(PropsManager.getProperty(GRANT_LOG_HOME_FILE_ACCESS));
	  }catch(Exception e){
	      BTMLog.logger.warn(" Unable to update offload configs from props file {}",e);
	  }
	}

	/**
	 * this is the general method to write the properties if any changes are marked.
	 * @param offloadProps - map consists of offloadProps based on config.props/custom.props/componentparams 
	 */
	static void writeOffloadConfigProps(HashMap offloadProps){
      if(offloadProps.size() == 0){
  		 return;
  	  }
      if(memoryCopyOnly){
		  BTMLog.logger.info("Memory copy updated for the properties from {}, Updated Details are {} ","config.props",offloadProps);
	      synchronized (configObject) {
             PropsManager.updatePropertiesOnMemory(offloadProps,true); 
          }
	  }else{
	      if(!PropsManager.isPropsFileExists(PropsManager.configPropsFile)){
	          return;
	      }
	    synchronized(configObject){
	        PropsManager.updateProperties(PropsManager.configPropsFile,offloadProps,"Please, Don't edit below config for the component",false);
	    }
	  }
	}
	
	/**
	 * To write the properties if any changes are marked in custom.props
	 * @param offloadProps - map consists of offloadProps based on config.props/custom.props/componentparams
	 */
	static void writeOffloadCpcProps(HashMap offloadProps){
	  if(offloadProps.size() == 0){
  		 return;
  	  }
	  if(memoryCopyOnly){
		  BTMLog.logger.info("Memory copy updated for the properties from {}, Updated Details are {} ","custom.props",offloadProps);
		  Properties cpcProps = new Properties();
          cpcProps.putAll(offloadProps);
          CustomConfigurationManager.getCustomConfiguredPatternMap(cpcProps);
	  }else{
		  if(!PropsManager.isPropsFileExists(PropsManager.cpcPropsFile)){
			  return;
		  }
	      synchronized(configObject){
		      PropsManager.updateProperties(PropsManager.cpcPropsFile,offloadProps,null,true);
		  }
	  }
	}

	/**
	 * A null or empty ID keeps the previous one, which is "NONE" until set.
	 */
	static void setOffloadNodeID(String nodeIDForThisJVM){
		if(nodeIDForThisJVM != null && nodeIDForThisJVM.length() != 0){
			btmNodeID = nodeIDForThisJVM;
			BTMLog.logger.info("This JVM is assigned with Node ID: {}",btmNodeID);
		}else{
			BTMLog.logger.warn("Invalid Node ID for this JVM - {}",nodeIDForThisJVM);
		}
	}
	
	public static String getNodeID(){
		return btmNodeID;
	}
	
	static boolean isMemoryCopyOnly(){
		return memoryCopyOnly;
	}
	
	static void assignAgentIpdiscoveryStaus(String value){
		try {
			if(null != value && value.length() > 0){
				if(value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")){
					isAgentIpDiscoveryEnabled = true;
				}else if(value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false")) {
					isAgentIpDiscoveryEnabled = false;
				}
				BTMLog.logger.debug("Agent Ip Discovery value is set as : {}",isAgentIpDiscoveryEnabled);
			}else{
				BTMLog.logger.debug("Agent Ip Discovery value is not valid {} ",value);
			}
		} catch (Exception e) {
			BTMLog.logger.warn("Agent Ip Discovery value {}  is not Valid {} ",value,e);
		}
	}

	 static boolean isAgentIpDiscoveryEnabled() {
		return isAgentIpDiscoveryEnabled;
	 }
	 
	 static void assignDiskWriteStaus(String value){
		try{
			if(null != value && value.length() > 0){
				if(value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")){
					memoryCopyOnly = false;
				}else if(value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false")) {
					memoryCopyOnly = true;
				}
				BTMLog.logger.debug("DiskWrite value is set as : {}",memoryCopyOnly);
			}else{
				BTMLog.logger.debug("DiskWrite value is not valid {} ",value);
			}
		}catch(Exception e){
			BTMLog.logger.warn("DiskWrite value {}  is not Valid {} ",value,e);
		}
	}
	
	 /**
	 * To assign th status for Container Discovery on BTM Startup time
	 * @param value- status may be yes/no or true/false
	 */
	 static void assignContainerDiscoveryStaus(String value){
		try {
			if(null != value && value.length() > 0){
				if(value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")){
					isContainerDiscoveryEnabled = true;
				}else if(value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false")) {
					isContainerDiscoveryEnabled = false;
				}
				BTMLog.logger.debug("Container Startup Discovery value is set as : {}",isContainerDiscoveryEnabled);
			}else{
				BTMLog.logger.debug("Container Startup Discovery value is not valid {} ",value);
			}
		} catch (Exception e) {
			BTMLog.logger.warn("Container Discovery value {}  is not Valid {} ",value,e);
		}
	}

	public static boolean isContainerStartUpDiscoveryEnabled() {
		return isContainerDiscoveryEnabled;
	}

	/**
	 * this method used to assign the max wait time for the mbean object scan.
	 * @param value - max mbean object wait time in mins
	 */
	private static void updateMbeanMaxWaitTime(String value){
		if(null != value && value.length() > 0){
			try{
				int time = Integer.parseInt(value);
				if(time > 0){
					// Minutes become milliseconds as for the discovery wait. Zero or a negative is
					// ignored, and a non-numeric value resets it to 180000.
					BTMOffLoadConfig.mbeansMaxWaitTime = time*60*1000;  // into mins
					BTMLog.logger.debug("discoveryMaxWaitTime : {} ",BTMOffLoadConfig.discoveryMaxWaitTime);
				}
				
			}catch(Exception e){
				BTMOffLoadConfig.mbeansMaxWaitTime = 3*60*1000l; // 3 mins
				BTMLog.logger.debug("discoveryMaxWaitTime is not valid : {} , Assigning default value of {} ",value,BTMOffLoadConfig.discoveryMaxWaitTime);
			}
		}
	}
	
	public static long getMbeanMaxWaitTime(){
		return mbeansMaxWaitTime;
	}
	
	/**
	 * This method used to assign the discovery max wait time
	 * @param value - max wait time for each discovery steps
	 */
	private static void assignDiscoveryMaxWaitTimeStaus(String value){
		if(null != value && value.length() > 0){
			try{
				int time = Integer.parseInt(value);
				if(time > 0){
					// Minutes become milliseconds, so "5" gives 300000. Zero or a negative keeps
					// the previous value, and a non-numeric value resets it to 900000.
					BTMOffLoadConfig.discoveryMaxWaitTime = time*60*1000;  // into mins
					BTMLog.logger.debug("discoveryMaxWaitTime : {} ",BTMOffLoadConfig.discoveryMaxWaitTime);
				}else{
					BTMLog.logger.debug("discoveryMaxWaitTime is not valid :{} ",time);
				}
			}catch(Exception e){
				BTMOffLoadConfig.discoveryMaxWaitTime = 15*60*1000l; // 15 mins
				BTMLog.logger.debug("discoveryMaxWaitTime is not valid : {} , Assigning default value of {} ",value,BTMOffLoadConfig.discoveryMaxWaitTime);
			}
		}
	}
	
	public static long getDiscoveryMaxWaitTime(){
		return discoveryMaxWaitTime;
	}
	
	/**
	 * The first call decides the sub-folder and caches it; later calls return the cache. The cache
	 * is also set when an exception stops the search part way, leaving the base folder name as
	 * extended so far. Choices in order are: the default log home (no sub-folder); for containers,
	 * the container name, then the startup-discovered CONTAINER_ID, then a fresh discovery, then
	 * the pid form; otherwise a bracketed node ID, then the pid form.
	 */
	public static String getBtmLogFolderName(){
		
		// Because of this cache, getBtmLogFolderName(true) rediscovers container details but
		// cannot change a name that is already resolved.
		if(btmlogFolderFound && (btmLogFolderFoundedAs.length() > 0)){
			return btmLogFolderFoundedAs;
		}
		
		String btmLogFolder = BTMConstants.btmLogFolderName;
		try{
			// default log home: no sub-folder is used
			if(isDefaultLogHomeEnabled()){
				btmlogFolderFound = true;
				btmLogFolderFoundedAs = btmLogFolder;
				return btmLogFolder;
			}
			boolean isThisContainer = ContainerDiscovery.isThisDockerContainer();
			// The pid form is "eGBTM_<pid>_<millis>_<zone>". The millisecond part gives each JVM
			// start its own folder, even when a pid is reused.
			String jvmStartTime = "_"+System.currentTimeMillis()+"_"+TimeZoneManager.getShortTimeZone();
			String folderPrefix = "eGBTM_";
			if(isThisContainer){
				// 1. Get the container name (system field)
				String containerName = ContainerDiscovery.getContainerName();
				// 2. Get the container name (if fails in above step) by startup discovery
				if(containerName == null || containerName.equalsIgnoreCase("none") || (containerName.length() <= 0)){
					containerName = (String) ContainerDiscovery.getDiscoveredDetailsByStartup().get("CONTAINER_ID");
				}
				
				if(containerName != null && !containerName.equalsIgnoreCase("none") && (containerName.length() > 0)){
					btmLogFolder = btmLogFolder+containerName+ File.separatorChar;
				}else{
					// 3. Get the container name using container commands directly.
			        ContainerDiscovery.discoverContainerInformation(ACTION.DISCOVER_FULL_CONTAINER_DETAILS,10);
			        containerName = ContainerDiscovery.getContainerName();
			        if(containerName != null && !containerName.equalsIgnoreCase("none") && (containerName.length() > 0)){
						btmLogFolder = btmLogFolder+containerName+ File.separatorChar;
					}else{
						// 4. un-defined, so use the process id in the name
						String processID = ContainerDiscovery.getProcessID();
						if(processID != null && processID.length() > 0){
							btmLogFolder = btmLogFolder+folderPrefix+processID+jvmStartTime+File.separatorChar;
						}
					}
				}
			}else{
				// non-container jvm-ids, get them by the following process
				String nodeID = System.getProperty("eG_Node_ID");
				
				// A bracketed node ID is used only in data-collection mode. The value assigned
				// through setOffloadNodeID wins over the eG_Node_ID system property.
				if(btmNodeID != null && btmNodeID.length() > 0  && btmNodeID.startsWith("[") && isDataCollectionMode()){
					// use btm assigned ipport
					String foldername = btmNodeID.substring(1, btmNodeID.length()-1).replace(":", "_");
					btmLogFolder = btmLogFolder+foldername+ File.separatorChar;
				}else if(nodeID != null && nodeID.length() > 0 && nodeID.startsWith("[") && isDataCollectionMode()){
					String foldername =nodeID.substring(1, nodeID.length()-1).replace(":", "_");
					btmLogFolder = btmLogFolder+foldername+ File.separatorChar;
				}else{
					// use process id
					String processID = ContainerDiscovery.getProcessID();
					if(processID != null && processID.length() > 0){
						btmLogFolder = btmLogFolder+folderPrefix+processID+jvmStartTime+File.separatorChar;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		ContainerDiscovery.printOutLog("INFO","eG BTM Log Subfolder Name :"+btmLogFolder);
		btmLogFolderFoundedAs = btmLogFolder;
		btmlogFolderFound = true;
		return btmLogFolder;
	}

	/**
	 * This method will give the btm log folder, in that folder BTMLog.log files & related files will be kept (like <DIR>: -> eGBTM_21810_1574081456627_UTC/)
	 * 
	 * @param isRediscovery - to discover the container details again before resolving the folder name
	 * @return concatenated string which will be btm log folder
	 */
	static String getBtmLogFolderName(boolean isRediscovery){
		if(isRediscovery){   // discover again the container details
			ContainerDiscovery.discoverContainerInformation(ACTION.DISCOVER_FULL_CONTAINER_DETAILS,10);
		}
		return getBtmLogFolderName();
	}
	
	/**
	 * this method will return the eg log home dir for BTM Logs (EG_LOG_HOME system property), all the BTM logs will be created under this dir.
	 * @return btm log home folder
	 */
	public static String getBtmLogHomeFolder(){
		return System.getProperty("EG_LOG_HOME");
	}
	
	/**
	 * This method will give the folder location of btm log file directory & its sub-folders
	 * Example -- /var/log/eg/eGBTM_e245fd34ff65/ OR
	 * /var/log/eg/  , if default log home is set.
	 * @return folder path
	 */
	public static String getFullLogFolderPath(){
		// EG_LOG_HOME must be set; when it is not, string concatenation makes the path begin with
		// "null".
		return getBtmLogHomeFolder()+getBtmLogFolderName();
	}
	
	/**
	 * this method will give the current log file path.
	 * eg1 --> - /var/log/eg/eGBTM_e245fd34ff65/BTMLog.log 
	 * 
	 * @return absolute file path
	 */
	public static String getAbsoluteBTMLogFilePath(){
		return getBtmLogHomeFolder()+getBtmLogFolderName()+"BTMLog.log";
	}
	
	/**
	 * This method will give the log path directory (only path, not including subfolder(s) eGBTM_000fdg343434/) 
	 * @return folder path
	 */
	public static String getLogPathWithSubFolderName(){
		return getBtmLogHomeFolder()+BTMConstants.btmLogFolderName;
	}
	
	
	/**
	 * Any non-empty value enables the default log home, including "false".
	 */
	private static boolean isDefaultLogHomeEnabled() {
		String key = System.getProperty("eg.default.log.home");
		if(key != null && key.length() > 0){
			return true;
		}
		return false;
	}

	/**
	 * this method will set the flag if system props given ip is used for talking to agents.
	 * @param isSystemPropsIpUsed
	 */
	static void setSystemPropsIpUsed(boolean isSystemPropsIpUsed) {
		BTMOffLoadConfig.isSystemPropsIpUsed = isSystemPropsIpUsed;
	}

	/**
	 * this method will validate the flag if validation of ack for discovery done.
	 * @return boolean
	 */
	static boolean isAckReceivedForDiscovery() {
		return isAckReceivedForDiscovery;
	}

	/**
	 * this method will assign the flag if validation of discovery done.
	 * @param isAckValidated 
	 */
	static void setAckReceivedForDiscovery(boolean isAckValidated) {
		BTMOffLoadConfig.isAckReceivedForDiscovery = isAckValidated;
	}
	

	/**
	 * this method will check the flag if discovery details are finalized or not.
	 * @return boolean
	 */
	static boolean isDiscoveryDetailsFinalized() {
		return isDiscoveryDetailsFinalized;
	}

	/**
	 * this method will assign the flag if discovery details are finalized or not.
	 * @param isFinalized 
	 */
	static void setDiscoveryDetailsFinalized(boolean isFinalized) {
		BTMOffLoadConfig.isDiscoveryDetailsFinalized = isFinalized;
	}
	
	/**
	 * Discovery data keeps being resent until a DISCOVERY_DETAILS_FINALIZED reply arrives.
	 */
	static boolean resendDiscoveryData(){
		return !isDiscoveryDetailsFinalized();
	}

	/**
	 * Reset the flags used to re-send data again in case of failure.
	 */
	static void resetDiscoveryDataAckFlags(){
		setDiscoveryDetailsFinalized(false);
		setAckReceivedForDiscovery(false);
		BTMLog.logger.debug("Discovery Data Fail-Safe [Data resend]:- Resetting ACK flags, isDiscoveryDetailsFinalized: {}, isAckReceivedForDiscovery: {}",isDiscoveryDetailsFinalized,isAckReceivedForDiscovery);
	}

	/**
	 * This sets the IP directly. It skips the system-property guard and does not recompute
	 * collectorDetailsFound.
	 */
	static void setCollectorAgentIP(String collectorIP){
		collectorAgentIP = collectorIP;
	}

	/**
	 * This goes through writeOffloadConfigProps, so the memory-only and missing-file rules apply.
	 */
	static void writeDetailsInConfig(String key, String value) {
		HashMap offloadProps = new HashMap();
		offloadProps.put(key, value);
		writeOffloadConfigProps(offloadProps);
	}
}
