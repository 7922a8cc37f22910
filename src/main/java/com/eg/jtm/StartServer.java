package com.eg.jtm;

import com.eg.jtm.learning.LearningProperties;
import com.eg.jvmmonitor.JVMMetricsManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This is the main class which gets called from the supporting 
 * Agent that is injected into the user's JVM. 
 * This class ensures that only one thread of the eG BTM server
 * runs in JVM even if there happen to be multiple class loaders. 
 * This is ensured by assuming that the different class loaders 
 * are all running under the same JVM as the eG BTM Agent. 
 *  
 */
public class StartServer {		
  /**
   * Set to true on the abort paths as well as on success, so an aborted startup is not retried and
   * later calls skip the whole block.
   */
  static boolean started = false;
  static BTMServer btmSrv=null;
  
  /**
   * Double-checked on the class lock so that only one caller runs the startup sequence; the others
   * wait, then return the shared flag.
   */
  public static boolean startThread() {
    try {
      if(!started) { 
        synchronized(StartServer.class) {
          if(!started) {
            //Needs to be invoked here for logger to be initialized

            BTMLog.initBTMLogger();
            BTMLog.initBTMDebugLogger();
            new JMXRegisterThread().start();
              
            //making the default state as false
            PropsManager.resetBTMEnabled();

            // Must come before okToStart, which builds a File from this value.
            if(PropsManager.EG_BTM_HOME == null) {
              BTMLog.logger.error("BTM_Error: EG_BTM_HOME property was not set!! Aborting BTM startup...");
              //making the default state as false
              PropsManager.resetBTMEnabled();
              started = true;
              return false;
            }
                
            if(!okToStart()) {
              BTMLog.logger.error("BTM_Error: Aborting BTM Startup");
 
              //making the default state as false
              PropsManager.resetBTMEnabled();

              started = true;
              return false;
            }			
                
            BTMLog.logger.info("*******************************************************************************************");
            BTMLog.logger.info("************** eG Java Business Transaction Monitoring (BTM) Begins *************");
            BTMLog.logger.info("*******************************************************************************************");
            BTMLog.logger.info("Working in directory {} ", PropsManager.EG_BTM_HOME);

            // Must run before JVMMetricsManager is constructed below, which reads the GUID
            // assigned here.
            PropsManager.assignJvmGUID();

            ContainerDiscovery.initDiscoveryProcess();

            PropsManager.applyBTMProps();

            /*
             * Initialize the property files tracker.
             */
            PropFilesTracker.scheduleTracking();
			 
            // The status is set to OFFLOAD before the checker thread starts, so a second caller
            // sees a status other than none and does not start another checker.
            if(!StartServer.isOffloadCheckDone()) {
              OffLoadAgentCheck offLdCkr = OffLoadAgentCheck.getInstance();
              if(offLdCkr.getCheckStatus().isStatusNone()) {
                offLdCkr.setCheckStatus(STATUS.OFFLOAD);
                Thread offLdChk = new Thread(offLdCkr,"Offload_Checker_Frm_StartServer");
                // Daemon, so this check never keeps the JVM from exiting.
                offLdChk.setDaemon(true);
                offLdChk.start();
              }
            }
 
            /**
             * Instantiate the JVM MetricsManager
             * which will bring up the mBeans  
             */
            new JVMMetricsManager(PropsManager.getJvmGUID());

            // BTM is enabled only after every step above has completed; an exception above leaves
            // it in the reset (false) state.
            PropsManager.setBTMEnabled();

            btmSrv = new BTMServer();

            btmSrv.setDaemon(true);
            btmSrv.setName("BTM_Server");
            btmSrv.start();

            // If anything above throws, this line is not reached, so started stays false and a
            // later call runs the startup again.
            started = true;

             /*
             *  Get an instance of LearningProperties to register to receive 
             *  notifications of changes to properties with respect to learning
             *  dynamically.
             */
            LearningProperties.getInstance();
			
			//Create the thread MXBean early
			PlatformThreadMXBean.getInstance();
                
                }
               		  // Runs after a successful start, or when another thread completed the
               		  // startup while this one waited for the lock; the abort paths return before
               		  // reaching it.
               		  ContainerDiscovery.logConfigDetails();
            }
        }
        
    } catch(Exception e) {
        // Printed to stdout because the logger may not be initialised when the failure happens.
        System.out.println("Exception While Starting Thread...");
        e.printStackTrace();
    }
    
    return started;
  }
	
	public static void stopBTMServer()
	{
		System.out.println(" stopBTMServer : btmSrv :"+btmSrv+" started :" +started);
		// Only a server that was created and started is shut down.
		if(btmSrv!=null && started)
		{
			btmSrv.shutDownServerSocket();
		}
	}

	
	/**
	 * True only when the property equals "false", ignoring case; a missing property or any other
	 * value gives false.
	 */
	public static boolean isOffloadCheckDone() {
		String val = PropsManager.getProperty("BACKWARD_COMPATIBILITY_CHECK");
		if ((val != null) && val.equalsIgnoreCase("false")) {
			return true;
		}
		
		return false;
	}
	
	
    
  /*
   *  Checks that EG_BTM_HOME exists, that the connection properties file is
   *  valid and contains a BTM_Port entry, loads the props from that file and,
   *  when the offload check is not done or it is an old model, checks that
   *  the port is available.
   */
    
  private static boolean okToStart () {
    // Every later step resolves files under this directory.
    if(!new File(PropsManager.EG_BTM_HOME).isDirectory()) {
      BTMLog.logger.error("BTM_Error: Cannot find EG_BTM_HOME directory : {} ", PropsManager.EG_BTM_HOME); 
      return false;
    }
        
    //set the absolute path of the prop files
    PropsManager.setPropFileNames();
		
    if(!PropsManager.isPropsFileValid(PropsManager.otherPropsFile)) {
      BTMLog.logger.error("BTM_Error: Could not find BTM connection properties file in {} or the file is empty ", PropsManager.EG_BTM_HOME); 
      return false;
    }
    
    //check parameters specified in the connection properties file
    Properties prop = new Properties();
    BufferedInputStream propIn = null;
    try {
      propIn = new BufferedInputStream(new FileInputStream(PropsManager.otherPropsFile));
      prop.load(propIn);
    } catch(IOException e) {
      BTMLog.logger.error("BTM_Error: Exception while getting props from {} {} ", PropsManager.otherPropsFileName, e);
      return false;
    } finally {
      if (propIn != null) {
        try {
          propIn.close();
        } catch (IOException ignored) {
        }
      }
    }
		
    //check port availability
    String port = prop.getProperty("BTM_Port");
    // The port is read straight from the file, before PropsManager loads it, so a missing entry
    // aborts startup.
    if (port == null)
    {	
      BTMLog.logger.error("BTM_Error: Could not find BTM_Port entry in the connection properties file.");
      return false;
    }

    PropsManager.initProps();
    
    if (PropsManager.isPropsFileValid(PropsManager.otherPropsFile)){
      // Will wipe off the old properties data in the PropsManager
      // and load props from file.
      PropsManager.loadPropsFromFile(true);
    } else {
      BTMLog.logger.warn("Props file was not valid. Could not load props from file. Using default values instead");		
    }
	  
    /*
     * Check port availability only when the offload
     * check is not done or when it is an old model.
     */
	  
    if(!isOffloadCheckDone() || PropsManager.isOldModel() ) {	
      // A null result means the port is available; anything else is the error text.
      String errStr=BTMUtils.checkPortAvailability(port);
      if(errStr != null) {  			
        BTMLog.logger.error("BTM_Error: " + errStr);
        return false;
      }
    }

    System.out.println("OK to start BTM");
    
    return true;
  }
    
}
