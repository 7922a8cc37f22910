/*
 * Runs one container-discovery or housekeeping action on its own daemon thread, chosen by the
 * ACTION given to the constructor, which also starts the thread. Log-access granting, log deletion
 * and startup-discovery submission are handled first and end the run. Every other action goes
 * through container detection, whose first calls happen once per JVM under the static
 * isDockerContainerCheckDone flag. On a Docker instance the action chooses between storing the
 * host IP in the config and collecting container, pod and namespace details into both
 * ContainerDiscovery maps. Outside Docker only an IS_STANDALONE marker is recorded, and callers
 * read the outcome through isDone and isStatus.
 */
package com.eg.jtm;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

public class ContainerDiscoveryHelperThread extends Thread {

    /**
     * Set true at every exit of run. status stays false only when a non-interrupt exception hits
     * the detection path.
     */
    private boolean done = false;
    private boolean status = false;
    /**
     * Static, so it is shared by all instances: once one thread has run detection, later threads
     * skip those initial calls.
     */
    private static boolean isDockerContainerCheckDone = false;

    private ACTION actionItem = ACTION.NONE;

    private static final String LOG_HEADER="[CONTAINER DISCOVERY HELPER] ";
    /**
     * Because start is called inside the constructor, run may begin before the constructor logs.
     * The daemon flag lets the JVM exit without waiting for this thread.
     */
    public ContainerDiscoveryHelperThread(ACTION actionItem) {
        String THREAD_NAME = "eG_BTM_"+actionItem;
        setName(THREAD_NAME);
        setDaemon(true);
        this.actionItem = actionItem;
        this.start();
        BTMLog.logger.info("{} Thread - {} initiated", LOG_HEADER, THREAD_NAME);
    }

    boolean isDone() {
        return done;
    }

    public boolean isStatus() {
        return status;
    }

    /**
     * Does nothing outside discovery mode. Otherwise it waits 30 seconds, then folds class-name
     * data into the startup details and reads them. Any exception, including an interrupt during
     * the wait, is only logged, and run still reports status true.
     */
    private void submitDiscoveryDetails() {
        if (BTMOffLoadConfig.isDiscoveryMode()) {

            try {

                Thread.sleep(30000);

                ContainerDiscovery.storeClassNameDiscoveredDataToStartupDiscovery();


                Hashtable _StartupDetails = ContainerDiscovery.getDiscoveredDetailsByStartup();

                // Submits only when a "DISCOVERED" entry exists, wrapping the whole table as the
                // single value of a one-entry task map.
                if(_StartupDetails != null && _StartupDetails.containsKey("DISCOVERED")) {

                    HashMap<String, Object> task2Submit = new HashMap<>();

                    task2Submit.put("STARTUP_DISCOVERY_DETAILS", _StartupDetails);

                    ThreadPoolManager.getThreadPoolManager().submitTask(task2Submit);
                    BTMLog.logger.info("{} Discovered details are submitted on the startup successfully !!!",LOG_HEADER);
                } else {

                    BTMLog.logger.warn("{} Due to absence of discovered details, skipping startup discovery submission !!!",LOG_HEADER);
                }

            } catch (Exception e) {
                BTMLog.logger.warn("{} Exception during startup discovery submission due to {} ",LOG_HEADER,e);
            }
        }
    }

    /**
     * A null or empty host IP is logged but not written to the config.
     */
    private void updateConfigWithDockerHostIP() {
        String dockerContainerHostIp = ContainerDiscovery.getDockerContainerHostIp();
        BTMLog.logger.info("{} Found DOCKER Host IP Address {}",LOG_HEADER,dockerContainerHostIp);
        if(dockerContainerHostIp!=null && dockerContainerHostIp.length()>0) {
            BTMOffLoadConfig.writeDetailsInConfig("AGENT_CONTAINER_IP",dockerContainerHostIp);
            BTMLog.logger.info("{} DOCKER Host IP Address Stored into config.props",LOG_HEADER);
        }
    }

    @Override
    public void run() {
        // These three actions skip container detection entirely and set status true without
        // checking any result.
        if (actionItem == ACTION.SUBMIT_DISCOVERD_CONTAINER_DETAILS) {
            submitDiscoveryDetails();
            status = true;
            done = true;
            return;
        } else if (actionItem == ACTION.GRANT_BTM_LOGS_FILE_ACCESS) {
            grantBtmLogsFileAccess();
            status = true;
            done = true;
            return;
        }else if (actionItem == ACTION.DELETE_BTM_LOG_FILES) {
            LogCleanUp.doLogDeletionProcess();
            status = true;
            done = true;
            return;
        }
        try {

            // The results of these detection calls are not read here; the Docker decision below
            // comes from isThisDockerContainer. CRI-O is probed only when Docker was not detected.
            if (!isDockerContainerCheckDone) {
                ContainerDiscovery.isDockerContainer();
                if (!ContainerDiscovery.isThisDockerContainer()) {
                    ContainerDiscovery.isCrioContainer();
                }
                isDockerContainerCheckDone = true;
            }

            BTMLog.logger.debug("{} DOCKER Container Check Done? {}",LOG_HEADER,isDockerContainerCheckDone);

            boolean bIsDockerInstance = ContainerDiscovery.isThisDockerContainer();
            BTMLog.logger.info("{} eG BTM Running on DOCKER Container? {}",LOG_HEADER,bIsDockerInstance);

            // Arguments are evaluated even when debug logging is off, so isCrioContainer and
            // isKubernetesPOD run on every pass through this line.
            BTMLog.logger.debug("{} Docker Container - {}, Crio Container - {}, K8POD - {} ",LOG_HEADER,bIsDockerInstance,ContainerDiscovery.isCrioContainer(),ContainerDiscovery.isKubernetesPOD());

            if (bIsDockerInstance) {

                // On Docker, actions other than these two perform only the detection above.
                if (actionItem == ACTION.DISCOVER_CONTAINER_HOST_IP) {
                    updateConfigWithDockerHostIP();
                } else if (actionItem == ACTION.DISCOVER_FULL_CONTAINER_DETAILS) {


                    // isKubernetesPOD is asked only when isPODContainer says no.
                    boolean isPOD = ContainerDiscovery.isPODContainer();

                    //this is for the k8s call
                    if (isPOD == false) {
                        isPOD = ContainerDiscovery.isKubernetesPOD();
                    }

                    ContainerDiscovery.printOutLog("INFO",LOG_HEADER+" Is this DOCKER Container? "+bIsDockerInstance+" & Is this POD? "+isPOD);
                    BTMLog.logger.info("{} Is eG BTM Running on DOCKER Container inside of POD? {}",LOG_HEADER,isPOD);

                    String containerId = "NONE";
                    String podName = "NONE";
                    String namespace = "NONE";

                    if (isPOD) {

                        // Inside a pod the ID comes from the pod-specific call, while
                        // getDockerContainerIdOrPodName supplies the pod name.
                        containerId = ContainerDiscovery.getDockerContainerIDFromPod();

                        //trim
                        if (containerId != null && containerId.length() > 0) {
                            containerId = containerId.trim();
                            // A trimmed ID of 64 or more characters is cut to its first 12, e.g. a
                            // 64-character ID keeps characters 0 to 11; shorter IDs are kept
                            // whole.
                            if (containerId.length() >= 64)
                                containerId = containerId.trim().substring(0, 12);
                        }

                        podName = ContainerDiscovery.getDockerContainerIdOrPodName();

                        if (podName != null && podName.length() > 0) {
                            podName = podName.trim();
                        }

                        namespace = ContainerDiscovery.getKubernetesNameSpaceName();

                        if (namespace != null && namespace.length() > 0) {
                            namespace = namespace.trim();
                        }

                    } else {

                        // Outside a pod the same call supplies the container ID, and podName and
                        // namespace stay "NONE".
                        containerId = ContainerDiscovery.getDockerContainerIdOrPodName();

                        //trim
                        if (containerId != null && containerId.length() > 0) {
                            containerId = containerId.trim();
                            if (containerId.length() >= 64)
                                containerId = containerId.trim().substring(0, 12);
                        }

                    }

                    ContainerDiscovery.setContainerName(containerId);

                    String containerIP = ContainerDiscovery.getDockerContainerIp();

                    // Hashtable rejects null values, so a null ID, IP, pod name or namespace
                    // throws NullPointerException. The catch below then sets status false, and
                    // neither shared map receives anything.
                    Hashtable<String,String> discoveredDetails=new Hashtable<>();
                    discoveredDetails.put("IS_CONTAINER", "true");
                    discoveredDetails.put("IS_KUBERNETES", isPOD?"true":"false");
                    // CONTAINER_NAME repeats the ID, just as POD_IP below repeats the container
                    // IP.
                    discoveredDetails.put("CONTAINER_ID", containerId);
                    discoveredDetails.put("CONTAINER_NAME", containerId);
                    discoveredDetails.put("CONTAINER_IP", containerIP);
                    discoveredDetails.put("POD_NAME", podName);
                    discoveredDetails.put("POD_NAME_SPACE", namespace);
                    discoveredDetails.put("POD_IP", containerIP);

                    // The same entries are merged into both maps, overwriting any earlier values
                    // under these keys.
                    ContainerDiscovery.getDiscoveredDetailsByRequest().putAll(discoveredDetails);
                    ContainerDiscovery.getDiscoveredDetailsByStartup().putAll(discoveredDetails);


                    if (BTMLog.logger.isInfoEnabled()) {
                        BTMLog.logger.info("{} DOCKER ID                  : {}",LOG_HEADER,containerId);
                        BTMLog.logger.info("{} DOCKER CONTAINER_IP        : {}",LOG_HEADER,containerIP);
                        BTMLog.logger.info("{} DOCKER POD NAME            : {}",LOG_HEADER,podName);
                        BTMLog.logger.info("{} DOCKER POD NAMESPACE      : {}",LOG_HEADER,namespace);
                        BTMLog.logger.info("{} DOCKER Discovery Details   : {}",LOG_HEADER,ContainerDiscovery.getDiscoveredDetailsByRequest());

                        ContainerDiscovery.printOutLog("INFO","DOCKER ID             : " + containerId);
                        ContainerDiscovery.printOutLog("INFO","DOCKER CONTAINER_IP   : " + containerIP);
                        ContainerDiscovery.printOutLog("INFO","DOCKER POD NAME       : " + podName);
                        ContainerDiscovery.printOutLog("INFO","DOCKER POD NAMESPACE  : " + namespace);
                        ContainerDiscovery.printOutLog("INFO","On Memory Docker ID   : " + ContainerDiscovery.getContainerName());
                    }
                }
            } else { // IF STANDALONE JVM
                // Recorded for any action whenever the instance is not Docker.
                ContainerDiscovery.addToStartupDiscoveryDetails("IS_STANDALONE", "true");
            }

            // status is set before the short sleep, so an interrupt during the sleep leaves it
            // true.
            status = true;
            done = true;

            Thread.sleep(5);

        } catch (InterruptedException e) {
            done = true;
        } catch (Exception e) {
            BTMLog.logger.warn("DOCKER Discovery Failure due to ", e);
            done = true;
            status = false;
        }
    }


    /**
     * Access is requested only when the log folder exists. Any exception is logged and not
     * rethrown.
     */
    private void grantBtmLogsFileAccess(){
        try {
            String logFilePath = BTMOffLoadConfig.getLogPathWithSubFolderName();
            BTMLog.logger.info("{} Granting permission for cleaning BTM log files to eG Users/Groups {} ", LOG_HEADER, logFilePath);

            if(new File(logFilePath).exists()){
                ContainerDiscovery.grantBtmLogFolderAccess(logFilePath);
            } else {
                BTMLog.logger.debug("{} {} Does not exist, Skipping file permission granting process.", LOG_HEADER, logFilePath);
            }
        }catch (Exception e) {
            BTMLog.logger.warn("{} Exception during Granting permission for cleaning BTM log files ",LOG_HEADER,e);
        }
    }
}
