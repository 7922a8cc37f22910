/*
 * Runs as its own thread and accepts agent connections, handing each accepted socket to a
 * JavaAgentCommunicator on a new thread. It returns at once unless PropsManager reports the old
 * model, then waits in one-second steps for UPDManager to supply a port. It loops until
 * shutDownServerSocket clears infiniteFlag. Each pass rebuilds the server socket when the port
 * changed or no socket exists, applies the accept timeout again when the measure period changed,
 * and checks clients against the designated agent address. createSrvrSock and both
 * resetWaitTimeout methods share the serverSocket field with that loop.
 */
package com.eg.jtm;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class BTMServer
    extends Thread
{
    /**
     * Set only by createSrvrSock; closing it from shutDownServerSocket makes a blocked accept
     * throw, so the loop reaches its infiniteFlag check.
     */
    ServerSocket     serverSocket = null;    
    /**
     * Counts accept timeouts in a row; any successful accept sets it back to zero.
     */
    int numTimeouts         = 0;
    
    /**
     * Volatile so a clear made by shutDownServerSocket on another thread is seen by both loops in
     * run.
     */
    volatile boolean infiniteFlag = true;

    @Override
    public void run()
    {
        int btmPort = UPDManager.getBTMPort();
        
        if (PropsManager.isOldModel()) {        
            BTMLog.logger.info("BTM running at Non-offload mode, so BTM Server started on the port {} ", btmPort);
        } else {
            BTMLog.logger.info("BTM running at Offloading mode, so BTM Server not started on the port {} ", btmPort);
            return;
        }

        // -1 means the port has not been initialized yet
        while (btmPort == -1 && infiniteFlag) {
        	try {
                // wait for one more second(s), hoping that source of this port
        		// will be setup properly ....
                Thread.sleep(1000);
	        } catch (InterruptedException ie) {
	        	// Restores the interrupt status before leaving, so code outside this thread can
	        	// still see it.
	        	Thread.currentThread().interrupt();
	        	return;
	        }
        	
     		btmPort = UPDManager.getBTMPort();
     		BTMLog.logger.info("Port not yet initialized. Waiting for 1 more second ....");
        }

        BTMLog.logger.debug("port is {} " +
                " and useDesigAgtOnly is {}" +
                " and desigAgtInetAddr is {} ", btmPort, 
                UPDManager.isUseDesigAgtOnly(), 
                UPDManager.getDesigAgtInetAddr());

        UPDManager.updateTables4Summary();

        Socket           cliSock = null;
        int retryAttempts = 0;
        
        // if "infiniteFlag" is set to false, then shutDown of BTMServer Object is requested.
        while (infiniteFlag) {
        	cliSock = null;
        	
            if (UPDManager.getPortChanged()) {
                if (!createSrvrSock()) {
                    BTMLog.logger
                          .info("Unable to recreate server socket " +
                                "with new port. Retrying " +
                                "after one second...");
                    // Failed rebuilds are retried one second apart while retryAttempts runs from 0
                    // to 10, which makes eleven retries; the twelfth failure shuts down.
                    if (retryAttempts <= 10) {
    	                sleepMethod(1000);
    	                ++retryAttempts;
    	                continue;
                    } else {
                    	// Before the thread ends it marks the agent link as off, clears stored
                    	// data and stops the snapshot taker.
                    	PropsManager.setTalkingToAgent(false);
                    	// clear stored data, if unable to start on specified port
            	        UPDManager.clearStoredData();
            	        SnapshotManager.stopSnapshotTaker();
	                    BTMLog.logger.warn("SHUTTING DONE BTM !!! - Unable to create server socket with the port {} ", btmPort);
	                    return;
                    }
                } else {
                    // The change flag is cleared only after a successful bind, so a failed rebuild
                    // is tried again on the next pass.
                    UPDManager.resetPortChanged();
                    retryAttempts = 0;
                }
            }

            if (UPDManager.getMeasPeriodChanged()) {
                // The flag stays set if the timeout cannot be applied, so it is tried again on the
                // next pass.
                if (resetWaitTimeout())
                    UPDManager.resetMeasPeriodChanged();
            }
            
            // serverSocket may be null here; recreate it to keep going
            if ( serverSocket == null) {
            	// Covers a missing socket when no port change is flagged, as can happen on the
            	// first pass; this path retries every second with no limit.
            	if (!createSrvrSock()) {
            		sleepMethod(1000);
            		continue;
            	}
            } 
            
            try {
                // blocks here, waiting for an agent to connect
                cliSock = null;
                // Waits at most the timeout from resetWaitTimeout, which is twice getEgMeasPeriod
                // in milliseconds, or without limit once it has been set to zero.
                cliSock = serverSocket.accept();
                numTimeouts = 0;
            } catch (java.net.SocketTimeoutException ste) {
                BTMLog.logger.debug("BTM Server timed-out. " +
                                       "Waiting again....");
                numTimeouts++;
                // On the fifth timeout in a row the timeout drops to zero, so accept blocks with
                // no limit until a new socket or a measure period change applies the standard
                // timeout again.
                if (numTimeouts > 4) {
                    BTMLog.logger.debug("BTM Server timed-out 5 " +
                            "times in a row. Will now wait " +
                            "indefinitely");
                    resetWaitTimeout(0);
                }
                
                closeCliSock(cliSock);
                continue;
            } catch (Exception ex1) {
                BTMLog.logger.error("Exception while accepting connection from Test. " +
                			"Ignoring connection request.. {}", ex1);
                closeCliSock(cliSock);
                continue;
            }
            
            // do a sanity check about the inet address of the 
            // requesting client vis-a-vis the expected
            // designated agent's inet address
            InetAddress cliInetAddr = cliSock.getInetAddress();
            boolean isClientUsedByTest = false;
            // isClientUsedByTest decides whether the connection is served; designatedAgent is true
            // only when a designated address exists and matches the client.
            boolean designatedAgent = false;
            try {
            	if (UPDManager.isUseDesigAgtOnly()) {                
            		InetAddress desigAgtInetAddr =                    
            				UPDManager.getDesigAgtInetAddr();
            		// In designated-only mode with no known address, both flags stay false and the
            		// client is rejected.
            		if (desigAgtInetAddr != null) {
            			if (desigAgtInetAddr.equals(cliInetAddr)) {
            				isClientUsedByTest = true;
            				designatedAgent = true;
            			} else {                                    
            				BTMLog.logger.warn("Client IPAddress : {} doesn't match with Designated Agent IPAddress:{} ", cliInetAddr, desigAgtInetAddr);
            				BTMLog.logger.warn("So,Rejecting Request from Client IPAddress : {} ", cliInetAddr);	                                    
            			}
	            	} 
            	} else {
            		isClientUsedByTest = true;
            	}
            } catch(Exception e) {
            	BTMLog.logger.warn("Exception Occured during Designated IPAddress validation");
            	// Any failure during the check rejects the client.
            	isClientUsedByTest = false;
            }
            
            if (isClientUsedByTest) {
            	// The handler thread takes over the accepted socket; this loop closes only sockets
            	// it rejects.
            	JavaAgentCommunicator handlers = new JavaAgentCommunicator(designatedAgent, cliSock);
		        new Thread(handlers, "BTM Test Handler").start();	            	
            } else {
            	closeCliSock(cliSock);
            }
        }
    }
    
    /**
     * Clears the loop flag before closing the socket, so the exception from the blocked accept
     * ends run. Errors in each stop step are ignored so the later steps still run.
     */
    void shutDownServerSocket() {
    	infiniteFlag = false;
    	
    	if (serverSocket != null) {
	        try {
	        	serverSocket.close();
	        } catch(Exception e) {
	        	// suppress to avoid unnecessary exceptions while shuting down BTM
	        }
    	}
    	
        try {
            PropFilesTracker.stop();
        } catch (Exception e) {
        	
        }
        
        // stop the snapshot taker
        try {
	        SnapshotManager.stopSnapshotTaker();
        } catch (Exception e) {
        	
        }
    }

    /**
     * Any exception, interruption included, ends the sleep early and is discarded.
     */
    private void sleepMethod(long milliSecs) {
        try {
            Thread.sleep(milliSecs);
        } catch (Exception ex1) {
        }
    }

    private void closeCliSock(Socket sock) {
        if (sock != null) {
            try {
                sock.close();
            } catch (java.io.IOException ioe) {
                BTMLog.logger.warn("Error closing client socket {} ", sock.toString(), ioe);
            }
        }
    }

    /**
     * Closes any open socket first, then binds the current port; the previous port is read only
     * for the log message. On success it applies the standard accept timeout and returns true, and
     * on any bind failure it returns false.
     */
    private boolean createSrvrSock() {
        int oldLSPort = UPDManager.getPrevBTMPort();
        int currentPort = UPDManager.getBTMPort();
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (java.io.IOException ioe1) {
                BTMLog.logger.warn("Exception while closing server on port {} {} ", oldLSPort, ioe1);
            }
        }
        try {
            serverSocket = new ServerSocket(currentPort);
        } catch (Exception ex2) {
            if(ex2 instanceof BindException) {
                BTMLog.logger.error("Unable to start BTM Server on port {} . Port may already be in use. {} ", currentPort, ex2);
            } else {
                BTMLog.logger.error("Unable to start BTM Server due to Exception. {} ", ex2);
            }
            return false;
        }

        resetWaitTimeout();
        BTMLog.logger.info("BTM listening to eG agents on port {} ", currentPort);
        return true;
    }

    /**
     * Example: a measure period of 60000 gives a 120000 ms accept timeout. Returns false when
     * there is no socket or the timeout cannot be set, so callers leave their change flags set.
     */
    private boolean resetWaitTimeout() {
        try {
            if (serverSocket != null) {
                int soTimeout = 
                    (int) (PropsManager.getEgMeasPeriod() * 2L);
                serverSocket.setSoTimeout(soTimeout);
            } else {
                BTMLog.logger.error("BTM Server socket becomes NULL");
                return false;
            }
        } catch (SocketException se) {
            BTMLog.logger.error("Unable to set timeout for BTM Server socket due " +
                                   "to Exception : {}", se);
            return false;
        }
        return true;
    }
    
    /**
     * Sets an explicit timeout; run passes 0, which lets accept wait with no limit.
     */
    private boolean resetWaitTimeout(int soTimeout) {
        try {
            if (serverSocket != null) {
                serverSocket.setSoTimeout(soTimeout);
            } else {
                return false;
            }
        } catch (SocketException se) {
            BTMLog.logger.error("Unable to set timeout for BTM Server socket due " +
                                   "to Exception. {}", se);
            return false;
        }
        return true;
    }
}
