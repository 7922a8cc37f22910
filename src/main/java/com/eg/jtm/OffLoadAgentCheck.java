/*
 * Runs one background check, chosen by checkStatus, that contacts the collector agent over
 * sockets: DISCOVERY asks whether this JVM's component is managed, and OFFLOAD asks whether this
 * JVM is an offload agent. Callers take the single lazily built instance, set checkStatus and run
 * it on a thread. Each attempt tries the configured collector port first, then the port list from
 * configuration. doCheck sends the JVM GUID as a length-prefixed serialized String and passes the
 * String reply to BTMOffLoadConfig, whose managed and offload-agent flags end the loops.
 */
package com.eg.jtm;

import com.eg.org.apache.commons.lang3.SerializationUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;

public final class OffLoadAgentCheck implements Runnable {
	private static final int SOCKET_MAX_RETRY_ATTEMPTS = 4;
	private static final int MAX_RETRY_ATTEMPTS = 4;
	/**
	 * Read at the start of run to choose the check; run sets it back to NONE afterwards.
	 */
	private STATUS checkStatus = STATUS.NONE;
	private static final long FIVE_SECOND = 5000;
	private int port;
	private static final String PING_MESSAGE = "OFFLOAD - PING"; 

	/**
	 * Volatile so the double-checked lock in getInstance publishes a fully built instance.
	 */
	private static volatile OffLoadAgentCheck offloadAgentCheckInstance;

	private OffLoadAgentCheck(int portNo){
		this.port = portNo;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setCheckStatus(STATUS checkStatus) {
		this.checkStatus = checkStatus;
	}
	
	public STATUS getCheckStatus() {
		return checkStatus;
	}

	/**
	 * The first call fixes the port from configuration; later calls return the same instance,
	 * whose port setPort can change.
	 */
	public static OffLoadAgentCheck getInstance() {		
		if(offloadAgentCheckInstance == null) {
			synchronized ( OffLoadAgentCheck.class ) {
				if(offloadAgentCheckInstance == null) {
					offloadAgentCheckInstance = new OffLoadAgentCheck(BTMOffLoadConfig.getCollectorAgentPortNo());					
				}
			}
		}		
		return offloadAgentCheckInstance;
	}

	@Override
	public void run() {
		// Stays null here; doCheck works with its own stream.
		ObjectOutputStream ooStream=null;
		DataWriterProvider provider=new DataWriterProvider();

		String threadName= "[" + Thread.currentThread().getName() + "]";
		int count=1;
		boolean status = false;
		String logPrefix = "";
		
		if(this.checkStatus == STATUS.DISCOVERY)   {
			logPrefix = "[OFFLoad DiscoveryCheck]";
			try {
				BTMLog.logger.info("{}- {} check started by {} !!! ",logPrefix, STATUS.DISCOVERY, threadName);
				BTMLog.logger.info("{}- {} Retry attempt - {} & Is this component is managed? {} ",logPrefix,STATUS.DISCOVERY, count, BTMOffLoadConfig.isThisComponentManaged());
				// count starts at 1 and is incremented before each try, so at most four attempts
				// run (count 2 to 5), with a five-second sleep after each one that leaves the
				// component unmanaged.
				while(!BTMOffLoadConfig.isThisComponentManaged() && count <= MAX_RETRY_ATTEMPTS) {
					count++;
					try {
						status = doCheck(provider, ooStream, port, false, threadName,logPrefix);
						if(BTMOffLoadConfig.isThisComponentManaged()) {								
							break;
						}
						// A failed reply on the main port falls back to the port list; a valid
						// reply skips it.
						if(!status) {
							logPrefix = "[OFFLoad DiscoveryAgentPortCheck]";
							portCheck(provider, ooStream, false, threadName,logPrefix);
						} else
							BTMLog.logger.trace("{} eG Agent responded to {}, So, Skipping the next eG Agent port list check !!!",logPrefix, this.port);
					} catch (Exception e) {
						// A failing attempt clears the managed flag so the loop keeps retrying.
						BTMOffLoadConfig.resetThisComponentManaged();
						BTMLog.logger.warn("{} eG Agent is not reachable from this JVM {} ",logPrefix, e.getMessage());
					}
					finally {
						if(!BTMOffLoadConfig.isThisComponentManaged())  {								
							try {
								Thread.sleep(FIVE_SECOND);
								BTMLog.logger.debug("{} eG Java BTM trying on {} attempt to find eG Agent is reachable or not", logPrefix, count);
							} catch (InterruptedException e1) {
								Thread.currentThread().interrupt();
								break;
							} catch (Exception e1) {
							}
						}
					}

				}
			} catch (Exception e) {
				BTMLog.logger.warn("{} Exception in the {} check due to {} ", logPrefix, STATUS.DISCOVERY, e);
			}
			// With checkStatus back at NONE, a later run does nothing until a new check is set.
			this.checkStatus = STATUS.NONE;
		}
		else if(this.checkStatus == STATUS.OFFLOAD)  {
			logPrefix = "[OFFLoad AgentCheck]";
			
			try {
				BTMLog.logger.info("{}- {} check started by {} !!! ",logPrefix, STATUS.OFFLOAD, threadName);
				BTMLog.logger.info("{}- Is this Offload-Agent?  {} ",logPrefix,  BTMOffLoadConfig.isThisOffloadAgent());

				// Same retry scheme as discovery, ending once this JVM is recognised as an offload
				// agent.
				while(!BTMOffLoadConfig.isThisOffloadAgent() && count <= MAX_RETRY_ATTEMPTS) {
					count++;
					try {						
						status = doCheck(provider, ooStream, port, true, threadName,logPrefix);
						if(BTMOffLoadConfig.isThisOffloadAgent()) {								
							break;
						}
						if(!status) {							
							logPrefix = "[OFFLoad AgentPortCheck]";
							portCheck(provider, ooStream, true, threadName,logPrefix);
						} else
							BTMLog.logger.trace("{} eG Agent responded to {}, So, Skipping the next eG Agent port list check !!!",logPrefix, this.port);
					} catch (Exception e) {
						BTMOffLoadConfig.resetThisOffloadAgent();
						BTMLog.logger.warn("{} eG Agent is not reachable from this JVM {} ",logPrefix, e.getMessage());
					}finally {

						if(count == 3 && !BTMOffLoadConfig.isThisOffloadAgent()) {							
						}
					}
					
					if(!BTMOffLoadConfig.isThisOffloadAgent()) {								
						try {
							Thread.sleep(FIVE_SECOND);
							BTMLog.logger.debug("{} eG Java BTM trying on {} attempt to find eG Agent is reachable or not", logPrefix, count);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
							break;
						} catch (Exception e1) {
						}
					}
				}
			} catch (Exception e) {
				BTMLog.logger.warn("{} Exception in the {} check due to {} ", logPrefix, STATUS.OFFLOAD, e);
			}
			this.checkStatus = STATUS.NONE;	
		}
		BTMLog.logger.info("{} eG Java BTM Status Found as {} ", logPrefix, this.checkStatus);
	}

	/**
	 * Pings the eG Agent on each port of the configured offload port order
	 * until one responds or this JVM is recognised.
	 * @param provider
	 * @param ooStream
	 * @param agentIfCheck
	 * @param threadName
	 * @param logPrefix
	 */
	private void portCheck(DataWriterProvider provider,
			ObjectOutputStream ooStream,
			boolean agentIfCheck,
			String threadName,
			String logPrefix) {
		
		// Ports are stored as strings and parsed one by one; a non-numeric entry throws, which
		// ends the scan.
		List offloadPortOrder= BTMOffLoadConfig.getOffloadPortOrder();
		if(offloadPortOrder != null) {				
			for(int i=0;i<offloadPortOrder.size();i++)	{
				int port = Integer.parseInt((String) offloadPortOrder.get(i));
				boolean status = doCheck(provider, ooStream, port, agentIfCheck, threadName,logPrefix);
				if(status) {
					BTMLog.logger.info("{} eG Agent responded to {}, So, Skipping the next eG Agent port check !!!",logPrefix, port);
					// Only discovery records the answering port as AGENT_PORT in configuration.
					if(checkStatus == STATUS.DISCOVERY) {
						BTMOffLoadConfig.writeDetailsInConfig("AGENT_PORT", port+"");
					}
					break;
				}

				// Also stops once validation has set the relevant flag, even when doCheck returned
				// false.
				if(agentIfCheck) {
					if(BTMOffLoadConfig.isThisOffloadAgent())	{
						break;
					}
				} else if(BTMOffLoadConfig.isThisComponentManaged()) {
					break;
				}
			} 
		}
	}

	private boolean doCheck(DataWriterProvider provider, ObjectOutputStream ooStream, int port, boolean agentIfCheck, String threadName, String logPrefix) {		
		boolean status=false;
		ObjectInputStream objInputStream = null;
		try {
			
			// Closes any stream handed in before opening a fresh connection; a null connection is
			// retried once.
			provider.closeObjectOutputStream(ooStream,threadName);
			BTMSocket client=null;						
			client= provider.establishConnection(true, port);			
			if(client == null) {
				client= provider.establishConnection(true, port);
			}				
			ooStream= provider.getOOStreamForOffloadAgentCheck(client, threadName,port);
			
			if(ooStream!=null){				
				// Example: GUID g1 gives "g1" for discovery and "OFFLOAD - PING!;-;!g1" for the
				// offload ping.
				String msg = "" + PropsManager.getJvmGUID();
				String pingDiscoverMsg= "DISCOVER message [DISCOVER_ME]";
				if(agentIfCheck) {
					msg = PING_MESSAGE + "!;-;!" + msg;
					pingDiscoverMsg = "PING message [OFFLOAD - PING]";
				}

                // Frame: an int length, then the bytes of the Java-serialized String.
                byte[] serializedByte = SerializationUtils.serialize(new String(msg));
                ooStream.writeInt(serializedByte.length);
				ooStream.write(serializedByte);
				ooStream.flush();
				BTMLog.logger.debug("{} Sent " + pingDiscoverMsg + " to eG Agent {}:{}",logPrefix, BTMOffLoadConfig.getCollectorAgentIP(), port);

				objInputStream=provider.getObjInputStream(client, false, threadName);
				try {
					if(objInputStream != null) {									
						BTMLog.logger.debug("{} Trying to get reply from eG Agent {}:{}",logPrefix,client.getInetAddress(),client.getLocalPort());
						Object obj=null;
						// Non-String objects are logged and skipped until a String reply arrives.
						do {
							obj = objInputStream.readObject();
							BTMLog.logger.debug("{} Got reply[{}] from eG Agent {}:{}",logPrefix,obj.toString(),client.getInetAddress(),client.getLocalPort());
						} while(!(obj instanceof String));
						String strObj = (String) obj;
						if (agentIfCheck) {
							status= BTMOffLoadConfig.validateMessage(strObj, client,port,threadName);
						}
						else {
							status= BTMOffLoadConfig.validateDiscoverMessage(strObj, client, threadName);	
						}
					}
					else {						
						// A stream that cannot be read clears the flag for the current check, and
						// status stays false.
						if (agentIfCheck) {
							BTMOffLoadConfig.resetThisOffloadAgent();
						} else {
							BTMOffLoadConfig.resetThisComponentManaged();
						}
						BTMLog.logger.debug("{} eG Java Agent is reachable but NO response ",logPrefix);	
						
					}
				}
				catch(IOException e) {
					try{
						// On a read failure the socket is closed and status stays false.
						closeClientSocket(client);
						BTMLog.logger.warn("{} IO Exception due to {} ",logPrefix, e);
					}
					catch(Exception ex) {}
				}
				catch(Exception e) {
					BTMLog.logger.error("{} Exception due to {} ",logPrefix,e);
				}	
			}else {
				BTMLog.logger.info("{} Getting NULL Stream while pinging eG Agent.",logPrefix);
			}
		}
		catch(Exception ec)	{
			BTMLog.logger.error("{} Exception occured while doing OFFLoad / Discovery check ",logPrefix, ec);
		}
		return status;

	}



	/**
	 * Closes quietly; null or already closed sockets are left alone.
	 */
	private static void closeClientSocket(Socket client) {
		try {
			if(client != null && !client.isClosed())
				client.close();
		} catch(Exception e) {
			//nothing to do.
		}

	}

}
