/*
 * Handles one incoming agent connection on its own thread. It reads a serialized list of strings,
 * checks the first element against a fixed key, and then registers or checks the caller's address
 * against the single registered agent. Next it reads an optional threshold table. For the two
 * known test entities it applies property changes and sends measures through UPDManager. The
 * registered address, last-contact time and first-time flags are static, so every connection
 * shares them and they decide which caller gets served. The streams and the socket are closed in a
 * finally block, and the thresholds are applied only after that.
 */
package com.eg.jtm;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;

public class JavaAgentCommunicator implements Runnable {

    /**
     * Owned by this instance and set to null once it is closed.
     */
    private Socket socket;
    private boolean usingDesignatedIP = false;
    /**
     * Must match the first element of the list the agent sends, or the request is refused.
     */
    private static final String egAgentSharedSecretKey = "BTM";
    /**
     * Holds the one agent address served at a time, shared by all connections; the first accepted
     * caller, or the designated address, sets it.
     */
    private static InetAddress registeredAgentIpAddress = null;
    /**
     * Updated only when a request from the registered address passes performAgentRejection, so it
     * stays 0 until then.
     */
    private static long registeredAgentLastCommunicationTime = 0; 
    /**
     * Set while no agent has ever registered. When the first contact carries no property changes,
     * it makes sendMeasures get initial config data.
     */
    private static boolean isBTMFirstTime = false;
    private static boolean isKeyBTMFirstTime = false;


    JavaAgentCommunicator(boolean usingDesigAgt, Socket socket) {

        this.socket = socket;
        this.usingDesignatedIP = usingDesigAgt;
    }

    @Override
	public void run() {  	
    	try {
    		// Both values are still unset only before any registration, so the first-time flags
    		// are set just once per process.
    		if ( registeredAgentLastCommunicationTime == 0 && registeredAgentIpAddress == null ) {
    			isBTMFirstTime = true;
    			isKeyBTMFirstTime = true;
    		}
    		agentCommunicationHandler();
    	}catch(Exception e) {
    		BTMLog.logger.error("Exception while handling request from Agent (Test) {}",e);
    	}
    	
    }

    /**
     * 
     * @throws IOException
     */
    void agentCommunicationHandler() throws IOException {

    	
        ArrayList<String> agentDataList = null;
        Hashtable thresholdBeanMap = null;
        String entity = null; 
        // Turns off Nagle batching, so each small reply object goes out at once.
        socket.setTcpNoDelay(true);
        // lets get a communication stream to the Java agent and use it.
        ObjectOutputStream objInput = null;
        ObjectInputStream objOutput = null;
        Object obj = null;
        try {
        	InetAddress clientCallingAddrObj = null;
        	try{
        		clientCallingAddrObj = socket.getInetAddress(); 
        		BTMLog.logger.info("Socket connection has established from the client IP : {} ",clientCallingAddrObj);
        		// The output stream is created first because the ObjectInputStream constructor
        		// blocks until it reads the peer's stream header.
        		objInput = new ObjectOutputStream(socket.getOutputStream());
        		objOutput = new ObjectInputStream(socket.getInputStream());

        		// The first object must be an ArrayList: element 0 is the key, element 1 is the
        		// entity, and any further elements are property changes.
        		obj = objOutput.readObject();
        		if (obj instanceof ArrayList<?>) {
        			agentDataList = (ArrayList<String>) obj;
        			BTMLog.logger.info("agentDataList :{} ",agentDataList);
        			if (agentDataList != null && agentDataList.size() > 0) {
        				// Removing the key here leaves the entity at index 0 for the step below.
        				if (!egAgentSharedSecretKey.equals((String)agentDataList.remove(0))) {
        					BTMLog.logger.warn(" Invalid Agent !!! {} :==> {} Registered Agent is : {} "
        							, clientCallingAddrObj,agentDataList,registeredAgentIpAddress);
        					objInput.writeObject(new String("Invalid Agent !!!!"));
        					objInput.flush();
        					return;
        				}
        				else {
        					// Only the very first valid caller registers; every later one goes
        					// through the rejection check.
        					if ( registeredAgentIpAddress == null ) {
        						performAgentRegistration( clientCallingAddrObj);
        					}
        					else if( performAgentRejection( clientCallingAddrObj ) ) {
        						BTMLog.logger.warn(" Invalid Agent !! {} :==> {} Registered Agent is : {} "
        								, clientCallingAddrObj,agentDataList,registeredAgentIpAddress );
        						objInput.writeObject(new String("Invalid Agent !!!!"));
        						objInput.flush();
        						return;
        					}
        				}
        			}
        			// An empty list skips this step and leaves the entity null, so no test branch
        			// below runs.
        			if (agentDataList.size() > 0) {
        				entity = (String) agentDataList.remove(0);
        			}
        			
		        	/*
		        	 * Reading threshold object
		        	 */
		        	
		        	try{
		        		// A second object is read as the threshold table. Anything other than a
		        		// Hashtable leaves the map null, and a read failure is only logged.
		        		Object thresholdObj = objOutput.readObject();
		        		if(thresholdObj instanceof Hashtable<?, ?>){
		        			thresholdBeanMap = (Hashtable) thresholdObj;
		        			BTMLog.logger.info("Threshold information from eG Agent : {} ",thresholdBeanMap);
		        		}else{
		        			thresholdBeanMap=null;
		        		}
		        	}catch (Exception e) {
						BTMLog.logger.error("Exception Occured while reading thresholdObject {}",e);
					} 
        		
                } else {
                    // Anything other than a list is answered with an error string naming the
                    // caller, and the connection is closed.
                    BTMLog.logger.warn(" Invalid Agent !!!! {} :==> {} Registered Agent is : {} "
                    		, clientCallingAddrObj, agentDataList,registeredAgentIpAddress);
                    objInput.writeObject(new String("Invalid Request !!!!" + clientCallingAddrObj + " ==> " + agentDataList ));
                    objInput.flush();
                    return;
                }

        	}catch(Exception e){
        		BTMLog.logger.error("Error reading AgentData ArrayList from Test {}",e);
        		return;
        	}
            
        	// From here on, each blocking read on this socket, including those made inside
        	// sendMeasures, waits at most 1000 ms.
        	socket.setSoTimeout(1000);

            BTMLog.logger.info("Received request for data from agent : {} & Registered Agent is {} Entity : {}",clientCallingAddrObj,registeredAgentIpAddress,entity);
            int count = 0;
            // This is the number of property-change entries left after the key and entity were
            // removed. A value of 0 means the agent sent no configuration.
            count = agentDataList.size();

            if ( entity != null && entity.length() > 0) {
            	if(entity.equals("BusinessTransTest")) {
                	
                	// Property changes are accepted only from the registered address. Accepting
                	// them also clears the first-time flag, because the agent has now supplied the
                	// config.
                	if(agentDataList.size()>0&& registeredAgentIpAddress.equals(clientCallingAddrObj)){
                		
                		 PropsManager.handlePropChangesFromTest(agentDataList, entity);
                		 isBTMFirstTime = false;
                	}
                	if(registeredAgentIpAddress.equals(clientCallingAddrObj)){
                		
                		// For example, a restarted server whose first request carries an empty
                		// change list (count 0) asks for the initial config by passing true.
                		if(isBTMFirstTime && count==0){         			
                			BTMLog.logger.warn("Web/Application server has rebooted, so it requires initial config data from eG Agent for the test {} " , "BusinessTransTest");
                			UPDManager.sendMeasures(objInput,objOutput,true,entity);
                			isBTMFirstTime = false;
                		}
                		else{
		                	UPDManager.sendMeasures(objInput,objOutput,false,entity);
                		}
                	}
            	}else if(entity.equals("KBusinessTransTest")){
            		
            		// This branch follows the same order as the BusinessTransTest branch, but
            		// applies to the separate key-pattern first-time flag.
            		if(agentDataList.size()>0 && registeredAgentIpAddress.equals(clientCallingAddrObj)){	
            			PropsManager.handlePropChangesFromTest(agentDataList, entity); 
            			isKeyBTMFirstTime = false;
            		}
            		if(registeredAgentIpAddress.equals(clientCallingAddrObj)){
            			
            			if(isKeyBTMFirstTime && count==0){
                			BTMLog.logger.warn("Web/Application server has rebooted, so it requires initial config data from eG Agent for the test {} " , "KBusinessTransTest");
                			UPDManager.sendMeasures(objInput,objOutput,true,entity);
                			isKeyBTMFirstTime = false;
                		}else{    		
            			UPDManager.sendMeasures(objInput,objOutput,false,entity);
            			}
            		}
            	}
            }
        } finally {
            // Every close runs in turn, and a failure part way through stops the rest and is
            // ignored.
            try {
            	if( agentDataList != null ) {
            		agentDataList.clear();
            		agentDataList = null;
            	}
            	if( objOutput != null ) {
            		objOutput.close();
            		objOutput = null;
            	}
            	if( objInput != null ) {
            		objInput.close();
            		objInput = null;
            	}
		        if(socket != null) {
		        	socket.close();
		            socket = null;
		        }
	        } catch (Exception ee ) {
	        	//Tearing Down Entire Socket is failed
	        }
        }
        // Auto thresholds go with BusinessTransTest and manual thresholds with KBusinessTransTest.
        // Both are applied only after the socket has been released.
        if(thresholdBeanMap!=null&& thresholdBeanMap.size()>0){
	        	if(entity.equals("BusinessTransTest")){
	         		PropsManager.updateAutoPatternThreshold(thresholdBeanMap);
	        	}
	        	else if(entity.equals("KBusinessTransTest")){
	        		PropsManager.updateManualPatternThreshold(thresholdBeanMap);
	        	}
        	}
       
        
    }

	/**
	 * Returns true when the request must be refused. A request from the registered address is
	 * accepted and refreshes its last-contact time.
	 */
	private boolean performAgentRejection(InetAddress clientCallingAddrObj) {
		boolean finalResult = false;
		
		if( ! this.registeredAgentIpAddress.equals( clientCallingAddrObj ) ) {
			
			boolean ignoreRequest = false;
			// While PropsManager reports an active agent conversation, any other address is
			// refused outright.
			if( PropsManager.isTalkingToAgent() ) {
				ignoreRequest = true;
			}
			
			if(!ignoreRequest) {
				long diffTime = System.currentTimeMillis() - registeredAgentLastCommunicationTime ;
			    BTMLog.logger.info("Milliseconds since registered agent has contacted : {}", diffTime );
			    // Switches over only after the registered agent has been silent longer than the
			    // cutoff. For example, with a 600000 ms cutoff and 700000 ms of silence, the new
			    // caller becomes the registered agent and is served.
			    if( diffTime > PropsManager.getRASwitchOverCutoff() ) {
			    	this.registeredAgentIpAddress = clientCallingAddrObj;
					BTMLog.logger.info("Since no designated agent was specified and registered agent switched over cutoff has exceeded, "+
							       "registered agent is now the currently active agent at : {} ",this.registeredAgentIpAddress);
			    }else {
					BTMLog.logger.warn("Rejecting request from unregistered agent at {}"+
							           "  Registered IP is : {} ",clientCallingAddrObj.toString(), this.registeredAgentIpAddress );
					finalResult = true;
			    }
			}else {
				BTMLog.logger.warn("Rejecting Request from Invalid Client !!! {} "+
						           " Registered IP is : {} " , clientCallingAddrObj.toString() , this.registeredAgentIpAddress);
				finalResult = true;
			}
	    }else {
	    	// This timestamp drives the switch-over cutoff for later callers from other addresses.
	    	registeredAgentLastCommunicationTime = System.currentTimeMillis() ;
	    }           
	    
		return finalResult;
	}

	/**
	 * In designated mode the registered address comes from UPDManager rather than from the caller.
	 * A caller with a different address is then registered but gets no measures, because the later
	 * address checks fail.
	 */
	private void performAgentRegistration( InetAddress clientCallingAddrObj) {
		if( usingDesignatedIP ) {
			if( this.registeredAgentIpAddress == null || UPDManager.hasDesigAgtChanged() ) {
				this.registeredAgentIpAddress = UPDManager.getDesigAgtInetAddr();
				BTMLog.logger.info("Registered the designated agent {} ",this.registeredAgentIpAddress.toString());
				UPDManager.resetDesigAgtChanged();
			}
		}else {
			// In non-designated mode the first caller's own address becomes the registered one.
			if( this.registeredAgentIpAddress == null ) {
				this.registeredAgentIpAddress = clientCallingAddrObj;
				BTMLog.logger.info("Registering agent {} ",this.registeredAgentIpAddress.toString());
			}
	    }
	}

}
