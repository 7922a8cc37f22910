/*
 * Detects whether the JVM runs inside a container by searching lines of the cgroup file for
 * runtime markers, and gathers container ID, IP, gateway IP, hostname and namespace from files and
 * shell commands. Results live in one shared DiscoveryDetails object and two Hashtables of string
 * entries, both seeded with defaults by the static initializer after the process ID and hostname
 * are read. initDiscoveryProcess runs the startup order: it starts ContainerDiscoveryHelperThread
 * actions, waits on some of them with a bounded poll, and then applies an eg.agent.ip system
 * property to BTMOffLoadConfig. Class-name discovery results from AutoDiscovery are merged into
 * the startup table later.
 */
package com.eg.jtm;

import com.eg.jtm.discovery.AutoDiscovery;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public final class ContainerDiscovery {

	/**
	 * Marker substrings matched against each line of the cgroup file; a line holding the marker
	 * anywhere counts as a hit, so "kubepods" also matches lines that contain "kubepods.slice".
	 */
	private static final String DOCKER  =  "docker";
	private static final String CRIO  =  "crio";
	private static final String AWS_ECS = "ecs";
	private static final String POD = "kubepods.slice";
	private static final String AWS_DOCKER_POD = "kubepods";
	/**
	 * The runtime checks read PID 1's cgroup file, while the container ID commands read
	 * /proc/self/cgroup.
	 */
	private static final String CGROUPFILENAME  = "/proc/1/cgroup";
	private static final String HOSTNAME_FILENAME = "/etc/hostname";
	private static final String NAMESPACE_FILENAME = "/var/run/secrets/kubernetes.io/serviceaccount/namespace";
	
	/**
	 * Set once from os.name in the static initializer; isWindows also silences the "Unable to
	 * locate" messages for the Linux-only files.
	 */
	static boolean isWindows = false;
	static boolean isSolaris = false;
	static boolean isLinux = false;
	static boolean isAIX = false;
	static boolean isHpUx = false;


	/**
	 * Shared state: searchInFile sets its container flags as a side effect of each hit, and
	 * getProcessDetails fills in the hostname and PID.
	 */
	private static final DiscoveryDetails DISCOVERY_DETAILS = new DiscoveryDetails();
	/**
	 * Both tables start with the same default entries; the getters return these live instances, so
	 * callers that change them change the shared state.
	 */
	private static final Hashtable discoveredDetailsByStartUp = new Hashtable();
	private static final Hashtable discoveredDetailsByRequest = new Hashtable();
	private static final String LOG_HEADER = "[CONTAINER DISCOVERY] ";

	static {
		// Runs before the OS flags below, so the process ID and hostname are already there when
		// the default entries are built.
		initDiscoveryDetails();
		// Flags come from substrings of the lowercased name, for example "SunOS" gives isSolaris
		// and "Linux" gives isLinux.
		String osName = System.getProperty("os.name").toLowerCase();
		try {
			isWindows = osName.startsWith("windows") && osName.indexOf("windows") >= 0;
			isSolaris = osName.indexOf("sun") >= 0;
			isLinux = osName.indexOf("linux") >= 0;
			isAIX = osName.indexOf("aix") >=0;
			isHpUx = osName.indexOf("hp-ux") >=0;

		} catch (Exception e) {
			BTMLog.logger.warn("{} Exception due to {} ", LOG_HEADER, e);
		}
	}
	private ContainerDiscovery() {
		// no need to construct this object
	}

	static void initDiscoveryProcess() {
		if (BTMLog.logger.isInfoEnabled()) {
			BTMLog.logger.info(
					"****************************************************************************************");
			BTMLog.logger.info(
					"********************** Starting D I S C O V E R Y Process ******************************");
			BTMLog.logger.info(
					"****************************************************************************************");
			BTMLog.logger.info("eG Agent IP Address Discovery Enabled : {}",
					BTMOffLoadConfig.isAgentIpDiscoveryEnabled());
			BTMLog.logger.info("PID of this JAVA Process              : {}", DISCOVERY_DETAILS.getProcessID());
			BTMLog.logger.info("PID + Hostname of this JAVA Process   : {} @ {}",
					DISCOVERY_DETAILS.getProcessID(), DISCOVERY_DETAILS.getHostName());
			BTMLog.logger.info("eG BTM Log Folder Path                : {}",
					BTMOffLoadConfig.getBtmLogFolderName());
			BTMLog.logger.info(
					"*****************************************************************************************");
			BTMLog.logger.info("{} Name of the OS :{} , Windows :{}, Linux :{}, AIX :{}, HP-UX :{} , SOLARIS :{}", LOG_HEADER, System.getProperty("os.name"), isWindows, isLinux, isAIX, isHpUx, isSolaris);
		}
		
		if (BTMOffLoadConfig.isAgentIpDiscoveryEnabled()) {
			// Each bounded call polls every 50 ms, so this one waits at most about 250 ms and the
			// full-details call below at most about 500 ms.
			discoverContainerInformation(ACTION.DISCOVER_CONTAINER_HOST_IP, 5);
		}
		discoverContainerInformation(ACTION.DISCOVER_FULL_CONTAINER_DETAILS, 10);
		BTMLog.logger.info("{} Container startup discovery enabled {}", LOG_HEADER, BTMOffLoadConfig.isContainerStartUpDiscoveryEnabled());
		// The thread pool manager is obtained before the submit action, which is started without
		// waiting.
		ThreadPoolManager.getThreadPoolManager();
		if (BTMOffLoadConfig.isContainerStartUpDiscoveryEnabled()) {
			discoverContainerInformation(ACTION.SUBMIT_DISCOVERD_CONTAINER_DETAILS);
		}

		// An eg.agent.ip system property overrides any discovered IP; the cgroup check decides
		// whether it is stored as AGENT_CONTAINER_IP or AGENT_IP.
		String agentIP = getCollectorAgentIPDetails();
		if (agentIP != null) {
			if (isDockerContainer()) {
				BTMOffLoadConfig.writeDetailsInConfig("AGENT_CONTAINER_IP", agentIP);
			} else {
				BTMOffLoadConfig.writeDetailsInConfig("AGENT_IP", agentIP);
			}
			// The collector IP is cleared before the final assignment, and the flag records that
			// the value came from the system property.
			BTMOffLoadConfig.setCollectorAgentIP(null);
			BTMOffLoadConfig.assignCollectorAgentIP(agentIP); // assign Final value
			BTMOffLoadConfig.setSystemPropsIpUsed(true); // system property IP used
		}

	}

	/**
	 * Looking for "-Deg.agent.ip" System Variable; returns null when missing or not a valid IPv4 address.
	 */
	private static String getCollectorAgentIPDetails() {
		String agentIP = null;
		try {
			agentIP = System.getProperty("eg.agent.ip");
			if (agentIP == null) { // not found
				return null;
			}

			if (isValidIPv4Address(agentIP)) {
				return agentIP;
			}
			agentIP = null;
			
		} catch (Exception e) {
			BTMLog.logger.warn("{} - Found Invalid details for {} , {}", LOG_HEADER, "eg.agent.ip", e);
			agentIP = null;
		}
		return agentIP;
	}

	/**
	 * Scans the file line by line and stops at the first line containing the marker; which
	 * DiscoveryDetails flags are set depends on the marker, and "crio" sets all three flags.
	 * Returns false when the file is missing or unreadable; read errors are logged, and failures
	 * on close are ignored.
	 */
	private static boolean searchInFile(String fileName, String toSearchString) {
		boolean found = false;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader (fileName));
			String line;
			while( ( line = reader.readLine() ) != null) {
				if ( line.indexOf(toSearchString)  > -1) {
					found  = true;
					if (toSearchString.equals(DOCKER)) {
						DISCOVERY_DETAILS.setStandaloneDockerContainer(true);
					}
					else if (toSearchString.equals(POD)) { 
						DISCOVERY_DETAILS.setKubernetesPODContainer(true);
					}
					else if (toSearchString.equals(CRIO)) { 
						DISCOVERY_DETAILS.setKubernetesPODContainer(true);
						DISCOVERY_DETAILS.setCrioContainer(true);
						DISCOVERY_DETAILS.setStandaloneDockerContainer(true);
					}
					else if (toSearchString.equals(AWS_DOCKER_POD)) { //kubernetes can uses the docker runtime
						DISCOVERY_DETAILS.setKubernetesPODContainer(true);
						DISCOVERY_DETAILS.setStandaloneDockerContainer(true);
					}
					else if (toSearchString.equals(AWS_ECS)) {  
						DISCOVERY_DETAILS.setStandaloneDockerContainer(true);
					}
					break;
				}
			}
		} catch (FileNotFoundException fe) {
			if (!isWindows) {
				BTMLog.logger.info("{} Unable to locate : {}", LOG_HEADER,  fileName);
			}
		} catch (Exception e) {
			BTMLog.logger.warn("{} Unable to read : {}, {}", LOG_HEADER,  fileName, e.getMessage());
		}finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception e) {
			}
		}
		return found;
	}

	/**
	 * Appends "\n" after every line, so a one-line file "abc" gives "abc\n"; a missing or
	 * unreadable file gives "".
	 */
	private static String readFileContentAsString(String fileName) {
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader (fileName));
			String line;
			while( ( line = reader.readLine() ) != null) {
				builder.append(line).append("\n");
			}
		} catch (FileNotFoundException fe) {
			if (!isWindows) {
				BTMLog.logger.info("{} Unable to locate : {}", LOG_HEADER, fileName);
			}
		} catch (Exception e) {
			BTMLog.logger.warn("{} Unable to read : {}, {}", LOG_HEADER, fileName, e.getMessage());
		}finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception e) {
			}
		}
		return builder.toString();
	}

	/**
	 * Searches the cgroup file for 'docker', then 'kubepods', then 'ecs'.
	 */

	static boolean isDockerContainer() {
		// Markers are tried in order docker, kubepods, ecs, and each try re-reads the file; only
		// the first marker that matches sets its flags.
		boolean found = searchInFile(CGROUPFILENAME, DOCKER);
		if (!found) {
			found = searchInFile(CGROUPFILENAME, AWS_DOCKER_POD);
		}
		if (!found) {
			found = searchInFile(CGROUPFILENAME, AWS_ECS);
		}
		return found;
	}
	
	/**
	 * A "kubepods" hit also marks the JVM as a Docker container, since searchInFile sets both
	 * flags for that marker.
	 */
	static boolean isCrioContainer() {
		boolean found = searchInFile(CGROUPFILENAME, CRIO);
		if (!found) {
			found = searchInFile(CGROUPFILENAME, AWS_DOCKER_POD);
		}
		return found;
	}
	
	static boolean isPODContainer() {
		boolean found = searchInFile(CGROUPFILENAME, POD);
		if (!found) {
			found = searchInFile(CGROUPFILENAME, AWS_DOCKER_POD);
		}
		return found;
	}

	/**
	 * The value keeps the trailing newline that readFileContentAsString adds.
	 */
	static String getDockerContainerIdOrPodName() {
		return readFileContentAsString(HOSTNAME_FILENAME);
	}

	static String getKubernetesNameSpaceName() {
		return readFileContentAsString(NAMESPACE_FILENAME);
	}

	/**
	 * Each command prints the text between "docker-" or "crio-" and ".scope" in the first matching
	 * cgroup line; the AWS command prints the last "/"-separated part of the first line. An empty
	 * result moves on to the next command.
	 */
	static String getDockerContainerIDFromPod() {
		String containerID = "";
		// Check for docker, crio, AWS
		containerID = findContainerId("cat /proc/self/cgroup | grep -o  -e \"docker-.*.scope\" | head -n 1 | sed \"s/docker-\\(.*\\).scope/\\\\1/\"", "DOCKER");
		if (containerID.length() == 0) {
			containerID = findContainerId("cat /proc/self/cgroup | grep -o  -e \"crio-.*.scope\" | head -n 1 | sed \"s/crio-\\(.*\\).scope/\\\\1/\"", "CRI-O");
		}
		if (containerID.length() == 0) { // AWS
			containerID = findContainerId("cat /proc/self/cgroup  | awk -F\"/\" '{print $NF}' | head -1", "AWS-EKS-ECS");
		}
		if (containerID.length() == 0) {
			// output is only logged, not used as the container ID
			findContainerId("cat /proc/self/cgroup | head -1", "CONTAINER");
		}
		return containerID;
	}
	
	/**
	 * The first output line is taken as is, whether it came from stdout or stderr; any exception
	 * leaves the result "".
	 */
	private static String findContainerId(String cmd, String type) {
		String containerId  = "";
		try {
			ArrayList opList = executeCommand(cmd);
			BTMLog.logger.info(type+":- container ID by using {} & output : {}", cmd, opList);
			printOutLog("INFO", type+":- cmd : "+cmd+", outPut :"+opList);
			if (opList != null && opList.size() > 0) {
				String opStr = opList.get(0).toString();
				if (opStr != null && opStr.length() > 0) {
					containerId = opStr; 
				}
			}
		} catch (Exception e) {
			BTMLog.logger.error(type+":- Unable to get output for : {}", cmd);
		}
		
		return containerId;
	}
	
	/**
	 * Only the first output line is checked, so output with several space-separated addresses
	 * fails the IPv4 match and the method returns "".
	 */
	public static String getDockerContainerIp() {
		String containerIP = "";
		String cmd = "hostname -i";
		ArrayList opList = executeCommand(cmd);
		BTMLog.logger.info("{} DOCKER Container IP by using [{}] , output is {}", LOG_HEADER, cmd, opList);
		if (opList != null && opList.size() > 0) {
			String opStr = opList.get(0).toString();
			if (isValidIPv4Address(opStr)) {
				containerIP =  opStr;
			}
		}
		return containerIP;
	}

	static String getDockerContainerHostIp() {
		String cmd = "/sbin/ip route | awk '/default/ { print $3 }'";
		String containerHostName = "";
		ArrayList opList = executeCommand(cmd);
		BTMLog.logger.info("DOCKER Host IP by using {} & output : {}", cmd, opList);
		if (opList != null && opList.size() > 0) {
			String opStr = opList.get(0).toString();
			if (isValidIPv4Address(opStr)) {
				containerHostName =  opStr;
			}
		}
		return containerHostName;
	}

	/**
	 * Runs the string through /bin/sh -c so that pipes and quoting work, and returns every stdout
	 * line followed by every stderr line. A failure to start the command is logged and leaves an
	 * empty list rather than null.
	 */
	private static ArrayList executeCommand(String cmd) {
		Process process = null;
		ArrayList resultList = null;
		BufferedReader stdInputReader = null;
		BufferedReader stdErrorReader = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		InputStream errorInputStream = null;
		String line = null;
		resultList = new ArrayList();
		try {
			String[] cmds = { "/bin/sh", "-c", cmd };
			process = Runtime.getRuntime().exec(cmds);
			// start process
			inputStream = process.getInputStream();
			errorInputStream = process.getErrorStream();
			outputStream = process.getOutputStream();
			stdInputReader = new BufferedReader(new InputStreamReader(inputStream));
			stdErrorReader = new BufferedReader(new InputStreamReader(errorInputStream));
			while ((line = stdInputReader.readLine()) != null) {
				resultList.add(line);
			}

			while ((line = stdErrorReader.readLine()) != null) {
				resultList.add(line);
			}

		} catch (Exception e) {
			BTMLog.logger.warn(" Unable to execute cmd {} in Runtime.getRuntime().exec(), {} ", cmd, e);
		}finally {
			try {
				if (process != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
					}
					try {
						outputStream.close();
					} catch (Exception e) {
					}
					try {
						errorInputStream.close();
					} catch (Exception e) {
					}
					// The child process is destroyed once its output has been read, so no command
					// outlives the call.
					process.destroy();
				}
				if (stdInputReader != null) stdInputReader.close();
				if (stdErrorReader != null) stdErrorReader.close();
			} catch (Exception e) {
				BTMLog.logger.warn("Exception occurred while closing streams & buffers {} - {}", cmd, e);
			}
		}
		return resultList;
	}
	
	private static boolean isValidIPv4Address(final String ip) {
		if (ip == null) return false;
	    final String ipv4_Address = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
	    return Pattern.compile (ipv4_Address).matcher(ip).matches();
	}

	/**
	 * Starts an action without waiting for it to finish.
	 */
	static void discoverContainerInformation(ACTION action) {
		new ContainerDiscoveryHelperThread(action);
	}

	/**
	 * Polls isDone() every 50 ms for at most time rounds and interrupts the helper when it has not
	 * finished, so time 10 waits about 500 ms; a time of 0 or 1 still sleeps once.
	 */
	static void discoverContainerInformation(ACTION action, int time) {
		try {
			ContainerDiscoveryHelperThread discoveryHelperThread = new ContainerDiscoveryHelperThread(action);
			long leastwaittime = 50; 
			int timeDivided = 0;
			do {
				suspendForPeriod(leastwaittime);
				if (discoveryHelperThread.isDone()) {
					return;
				}
			} while (++timeDivided < time); 
			discoveryHelperThread.interrupt();
		} catch (Exception e) {
			BTMLog.logger.warn("{} - Unable to get details for  {} due to {}", LOG_HEADER, action.toString(), e);
		}
	}
	
	/**
	 * An interrupt during the sleep is swallowed, so the poll loop simply goes on.
	 */
	private static void suspendForPeriod(long time) {
		try {
			Thread.sleep(time);
		}
		catch (Exception e) {
		}
	}

	public static  String getHostName() {
		return DISCOVERY_DETAILS.getHostName();
	}

	public static boolean isThisDockerContainer() {
		return DISCOVERY_DETAILS.isDockerContainer();
	}

	/**
	 * Both tables get the same entries; CONTAINER_SERVER_NAME is put twice, and the later value
	 * "Java Application" is the one kept. The IP-type defaults use the hostname found by
	 * getProcessDetails.
	 */
	private static void initDiscoveryDetails() {
		getProcessDetails();
		Hashtable details = new Hashtable();
		details.put("IS_STANDALONE","false");
		details.put( "IS_CONTAINER", "false");
		details.put("IS_KUBERNETES", "false");
		details.put("IS_OTHER_TYPES", "false");
		details.put( "CONTAINER_NAME", "NONE");
		details.put( "CONTAINER_ID", "NONE");
		details.put("CONTAINER_SERVER_NAME", "Java_virtual_machine");
		details.put( "CONTAINER_SERVER_NAME", "Java Application");
		details.put( "CONTAINER_IP", DISCOVERY_DETAILS.getHostName());
		details.put("CONTAINER_PORT", "0000");
		details.put("CONTAINER_SCHEME", "http");
		details.put("CONTAINER_VERSION", "NONE");
		details.put("CONTAINER_HOST_NAME", "NONE");
		details.put("CONTAINER_REQUESTED_IP", DISCOVERY_DETAILS.getHostName());
		details.put("CONTAINER_REQUESTED_PORT", "0000");
		details.put("POD_NAME", "NONE");
		details.put("POD_NAME_SPACE", "NONE");
		details.put("POD_IP", DISCOVERY_DETAILS.getHostName());
		details.put("CONTAINER_PID", DISCOVERY_DETAILS.getProcessID());
		discoveredDetailsByRequest.putAll(details);
		discoveredDetailsByStartUp.putAll(details);
	}

	public static Hashtable getDiscoveredDetailsByRequest() {
		return discoveredDetailsByRequest;
	}

	public static Hashtable getDiscoveredDetailsByStartup() {
		return discoveredDetailsByStartUp;
	}

	/**
	 * Hashtable does not accept null keys or values, so null pairs are dropped instead of
	 * throwing.
	 */
	static void addToStartupDiscoveryDetails(String data, String value) {
		if (data != null && value != null) {
			discoveredDetailsByStartUp.put(data, value);
		}
	}
	/**
	 * Missing keys come back as "" rather than null.
	 */
	public static String getDiscoveredDetailsByStartup(String data) {
		String value = (String) discoveredDetailsByStartUp.get(data);
		return value != null ? value : "";
	}

	/**
	 * Logs at WARN so these lines appear at common log levels; outside Windows it also logs the
	 * cgroup content and only the names, not the values, of system properties and environment
	 * variables, and copies these three to stdout.
	 */
	static void logConfigDetails() {
		if (BTMLog.logger.isWarnEnabled()) {
			String infoHeader = "INFO :";
			BTMLog.logger.warn("{} {} PID of this JAVA Process       : {}",infoHeader, LOG_HEADER, DISCOVERY_DETAILS.getProcessID());
			BTMLog.logger.warn("{} {} Current JVM GUID               : {}",infoHeader, LOG_HEADER, PropsManager.getJvmGUID());
			BTMLog.logger.warn("{} {} Current Node ID                : {}",infoHeader, LOG_HEADER, BTMOffLoadConfig.getNodeID());
			BTMLog.logger.warn("{} {} On-Memory config write enabled : {}",infoHeader, LOG_HEADER, BTMOffLoadConfig.isMemoryCopyOnly());
			BTMLog.logger.warn("{} {} Is JVM running on DOCKER       : {}",infoHeader, LOG_HEADER, DISCOVERY_DETAILS.isDockerContainer());
			BTMLog.logger.warn("{} {} eG BTM Log Folder Path         : {}",infoHeader, LOG_HEADER, PropsManager.EG_BTM_HOME + BTMOffLoadConfig.getBtmLogFolderName());
			BTMLog.logger.warn("{} {} Application Name | Service Name assigned as : {} ",infoHeader, LOG_HEADER, BTMOffLoadConfig.getApplicationName());
			BTMLog.logger.warn("{} {} Tier Name | Group Name assigned as         : {} ",infoHeader, LOG_HEADER, BTMOffLoadConfig.getTierName());
			BTMLog.logger.warn("{} {} Log Clean-Up code         : {} ",infoHeader, LOG_HEADER, LogCleanUp.getCleanUpCode());
			if (!isWindows) {
				String cGroupDetails =  readFileContentAsString(CGROUPFILENAME);
				Properties sysProps = PropsManager.getSystemProperties();
				Map enVarMaps = PropsManager.getSystemEnvVariable();
				BTMLog.logger.warn("{} {}  C-Group Details   : {} ",infoHeader, LOG_HEADER, cGroupDetails);
				BTMLog.logger.warn("{} {}  System Property Names   : {} ",infoHeader, LOG_HEADER, sysProps == null ? null : sysProps.keySet());
				BTMLog.logger.warn("{} {}  System Environment Variable Names   : {} ",infoHeader, LOG_HEADER, enVarMaps == null ? null : enVarMaps.keySet());
				
				printOutLog("INFO", " C-Group Details   : "+cGroupDetails);
				printOutLog("INFO", " System Property Names   : "+(sysProps == null ? null : sysProps.keySet()));
				printOutLog("INFO", " System Environment Variable Names   : "+(enVarMaps == null ? null : enVarMaps.keySet()));
			}
		}
	}
	
	/**
	 * Writes straight to System.out, bypassing the logger; a null or empty level becomes INFO, and
	 * a null message prints nothing.
	 */
	static void printOutLog(String logLevel, String msg) {
		if (logLevel == null || logLevel.length() == 0) {
			logLevel = "INFO";
		}
		if (msg != null) {
			java.io.PrintStream outStream = System.out;
			outStream.println(new Date() + " " + logLevel+ "  [eG BTM] - " + msg);
		}
	}

	/**
	 * The runtime name is split at "@", for example "1234@myhost" gives PID 1234 and host myhost.
	 * With no "@", or with "@" at index 0, the whole name is the PID and the hostname comes from
	 * InetAddress.
	 */
	private static void getProcessDetails() {
		try {
			RuntimeMXBean rb = ManagementFactory.getRuntimeMXBean();
			String strProcessDetails = rb.getName();
			if (strProcessDetails != null && strProcessDetails.length() > 0) {
				int strAt = strProcessDetails.indexOf("@");
				if (strAt > 0) {
					String strHostName = strProcessDetails.substring(strAt + 1);
					String strProcessId = strProcessDetails.substring(0, strAt);
					DISCOVERY_DETAILS.setHostName(strHostName);
					DISCOVERY_DETAILS.setProcessID(strProcessId);
				} else {
					String strHostName = InetAddress.getLocalHost().getHostName();
					String strProcessId = strProcessDetails;
					DISCOVERY_DETAILS.setHostName(strHostName);
					DISCOVERY_DETAILS.setProcessID(strProcessId);
				}
			}
		} catch (Exception e) {
			BTMLog.logger.warn("Exception while getting processDetails ", e);
		}
	}

	static void grantBtmLogFolderAccess(String foldername) {
		try {
			// quote the folder name so the shell treats it as a single literal argument
			String cmd = "chmod -R 777 " + (foldername == null ? foldername : "'" + foldername.replace("'", "'\\''") + "'");
			// For example, /opt/it's is passed to the shell as '/opt/it'\''s'.
			ArrayList opList = executeCommand(cmd);
			BTMLog.logger.info("Granting full file permission to [{}], cmd : {} & output : {}", foldername, cmd, opList);
		} catch (Exception e) {
			BTMLog.logger.warn("Unable to change file permission : {}", foldername, e);
		}
	}

	/**
	 * Runs only after AutoDiscovery reports class-name discovery as done; the entries it finds
	 * overwrite defaults such as CONTAINER_PORT "0000" in the startup table.
	 */
	public static void storeClassNameDiscoveredDataToStartupDiscovery() {
		try {
			Hashtable existingDetails				= getDiscoveredDetailsByStartup();
			boolean discoveredBasedOnServerPort 	= false;
			if (AutoDiscovery.isClassNameDiscoveryCompleted()) {
				Hashtable classNameDiscDetails		= new Hashtable();

				String httpServerPort = AutoDiscovery.getHttpServerPort();
				if (httpServerPort != null && httpServerPort.length() > 0) {
					classNameDiscDetails.put("CONTAINER_PORT", httpServerPort);
					discoveredBasedOnServerPort = true;
				}
				String jmxPort = AutoDiscovery.getJmxPort();
				// A JMX port needs at least two characters, while the HTTP port above needs only
				// one.
				if (jmxPort != null && jmxPort.length() > 1) {
					classNameDiscDetails.put("CONTAINER_JMX_PORT", jmxPort);
				}
				String serverName 			= AutoDiscovery.getServerName();
				String serverNameWithVesion = AutoDiscovery.getServerNameWithVersion();
				if (serverName != null && serverName.length() > 0) {
					classNameDiscDetails.put("CONTAINER_SERVER_NAME", serverName);
				}
				if (serverNameWithVesion != null && serverNameWithVesion.length() > 0) {
					classNameDiscDetails.put("CONTAINER_SERVER_VERSION_NAME", serverNameWithVesion);	
				}
				boolean discoveredBasedOnIsDockerFlag = DISCOVERY_DETAILS.isDockerContainer();
				if (existingDetails != null ) {
					// The DISCOVERED marker is added at most once, and only when startup discovery
					// is enabled and either the Docker flag is set or an HTTP port was found.
					if (!existingDetails.containsKey("DISCOVERED")) {
						if (BTMOffLoadConfig.isContainerStartUpDiscoveryEnabled() && discoveredBasedOnIsDockerFlag) {
							classNameDiscDetails.put("DISCOVERED", "DISCOVERED");
						}
						else if (BTMOffLoadConfig.isContainerStartUpDiscoveryEnabled() && discoveredBasedOnServerPort) {
							classNameDiscDetails.put("DISCOVERED", "DISCOVERED");
						}
					}
				}
				getDiscoveredDetailsByStartup().putAll(classNameDiscDetails);
				BTMLog.logger.debug("Startup Discovery Details updated with 'ClassName Discovery Details', updated details - {}",getDiscoveredDetailsByStartup());
			}
		} catch (Exception ex) {
			BTMLog.logger.warn("Unable to store class name discovered data to startup discovery details : ", ex);
		}
	}

	public static String getContainerName() {
		return DISCOVERY_DETAILS.getContainerName();
	}

	public static String getProcessID() {
		return DISCOVERY_DETAILS.getProcessID();
	}
	
	public static boolean isKubernetesPOD() {
		return DISCOVERY_DETAILS.isKubernetesPOD();
	}
	
	public static void setContainerName(String jvmName) {
		DISCOVERY_DETAILS.setContainerName(jvmName);
	}
}
