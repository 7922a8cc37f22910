/*
 * Drains a shared BTMQueue and streams each item to a collector agent over a socket, as an int
 * length followed by serialized bytes, reading the agent's reply after every write. In normal mode
 * run() sends MethodInfo, JVMMetricData and String items. In discovery mode processDiscoveryData
 * sends container discovery maps instead, and periodically resends them while the queue is idle.
 * dataReceiver parses each reply, applies any configuration, threshold or offload settings it
 * carries, and enqueues an acknowledgement string for a later pass. The static doOffloadCheck flag
 * and lock are shared by every Worker, so one worker's connection failure makes the next pass of
 * all workers start the offload port search.
 */
package com.eg.jtm;

import com.eg.jvmmonitor.JVMMetricData;
import com.eg.org.apache.commons.lang3.SerializationUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runnable consumer; one instance holds one connection at a time and reopens it after any send
 * failure, as long as runThis stays true.
 */
public final class Worker implements Runnable{

	/**
	 * Shared with producers; a null from dequeue is treated as an empty queue and answered with a
	 * 10 ms sleep.
	 */
	private BTMQueue<Object> myQueue;
	/**
	 * Holds the MethodInfo being sent until an acknowledgement arrives, so the SocketException
	 * handler in run() can put it back on the queue.
	 */
	private MethodInfo tempMinfo = null;
	/**
	 * Same pending slot for string items (heartbeats and ACK4BTM_ replies), cleared in
	 * flushStringData once acknowledged.
	 */
	private String tempHeartBeatInfo = null;
	
	private static final String JvmGUID = "JvmGUID";
	private static final String NodeID = "NodeID";
	/**
	 * Static, so a failure seen by any worker sets it for all; it is set on connection or send
	 * failure and cleared by triggerOffloadAgentCheck or a successful connect.
	 */
	private static boolean doOffloadCheck = false;
	/**
	 * Volatile so a setRunThis(false) from another thread is seen by both the outer and the inner
	 * send loop.
	 */
	private volatile boolean runThis = true;
	private static final String OFFLOAD_CONFIG_OK = "OFFLOAD_CONFIG_OK";
	private static final String OFFLOAD_CPC_CONFIG_OK = "OFFLOAD_CPC_CONFIG_OK";
	private static final long ONE_SECOND = 1000;
	private static final long SIXTY_SECONDS = 60000;
	private static final long THIRTY_SECONDS = 30000;
	private static final long TEN_MILLISECONDS = 10;
	private static final long HUNDRED_MILLISECONDS = 100;
	/**
	 * 15 * 60 * 1000 = 900000 ms, the quiet period used by resetDiscoveryAckFlagsForAgentRestart.
	 */
	private static final long FIFTEEN_MINS = 15 * 60 * 1000;

	/**
	 * Compared with getDiscoveryMaxWaitTime to decide when unfinished startup discovery is marked
	 * DISCOVERED anyway.
	 */
	private final long startUpTime = System.currentTimeMillis();
	/**
	 * Refreshed on every discovery write, acknowledged or not.
	 */
	private long lastDiscoveryDataTransferTime = System.currentTimeMillis();

	
	/**
	 * Entity name from a reconfig reply mapped to the token appended by updateEntityConfig; a name
	 * not present yields null, which StringBuilder appends as the text "null".
	 */
	private static final HashMap<String, String> propsMap = new HashMap<String, String>(2);

	/**
	 * Threshold name mapped to the token returned by updateThresholdDetails, with the same null
	 * behaviour for unknown names.
	 */
	private static final HashMap<String, String> threshMap = new HashMap<String, String>(2);

	/**
	 * Static lock shared by all workers so only one caller at a time can move the infinite check
	 * from NONE and start the port finder thread.
	 */
	private static final ReentrantLock lock = new ReentrantLock();

	public Worker(BTMQueue<Object> myQueue) {
		this.myQueue = myQueue;
	}
	
	static{
		// Two entries per map; any other entity or threshold name produces the "null" token.
		propsMap.put("BusinessTransTest", "BTM_PROPS_OK");
		propsMap.put("KBusinessTransTest", "KBTM_PROPS_OK");
		
		threshMap.put("BusinessTransTest", "BTM_THRESH_OK");
		threshMap.put("KBusinessTransTest", "KBTM_THRESH_OK");
	}
	
	/**
	 * Setting false ends the loops only when they next test the flag, so a thread in a sleep (up
	 * to 60 s) or a 30 s offload check finishes that wait first.
	 */
	public void setRunThis(boolean runThis) {
		this.runThis = runThis;
	}
	
	@SuppressWarnings("unchecked")
	public void run() {
		
		// The mode is read once when the thread starts; a discovery-mode thread never enters the
		// normal send loop below.
		if(BTMOffLoadConfig.isDiscoveryMode())
		{
			processDiscoveryData();
			return;
		}
		
		String threadName = "[" + Thread.currentThread().getName() + "]";
		Object obj;
		DataWriterProvider provider = new DataWriterProvider();
		boolean startFlush = false;
		ObjectOutputStream objOutput = null;
		ObjectInputStream objInput = null;
		BTMSocket btmSock = null;
		
		// Each pass of the outer loop opens one connection, drains the queue over it until a
		// failure or a stop, then closes it.
		do {		
			try {
				BTMLog.logger.debug("{} eG Java BTM able to send offload data? {} & Offload Infinite Agent Check Status : {} &  Offload Agent Check Status : {} , Worker Offload Check Status : {}, Offload Agent Check result : {}",
								threadName, BTMOffLoadConfig.isOKToSendOffloadData(), OffLoadAgentInfiniteCheck.getInstance().getCheckStatus(), OffLoadAgentCheck.getInstance().getCheckStatus(),
								doOffloadCheck, BTMOffLoadConfig.isThisOffloadAgent());
				// When sending is disabled, the else branch idles for 60 s instead;
				// offLoadAgentCheck clears this flag while the port finder runs.
				if(BTMOffLoadConfig.isOKToSendOffloadData()) {
					startFlush = true;

					// triggerOffloadAgentCheck clears doOffloadCheck after its 30 s wait, so this
					// loop normally runs once and repeats only if another worker sets the flag
					// again during that wait.
					while(doOffloadCheck)
					{
						triggerOffloadAgentCheck(threadName);
					}
					
					btmSock = provider.establishConnection(false, BTMOffLoadConfig.getCollectorAgentPortNo());
					if(!btmSock.isConnectionSuccess())
					{
						// continue in a do-while jumps to the runThis test after the finally
						// block, skipping the 100 ms sleep; the next pass then starts with the
						// offload check.
						doOffloadCheck = true;
						continue;
					}
					else
					{
						doOffloadCheck = false;
						// The input stream is opened only if the output stream was obtained; if
						// either is null the inner loop breaks at once and the connection is
						// closed.
						objOutput = provider.getObjOutputStream(btmSock, threadName);
						if(objOutput!=null)
							objInput = provider.getObjInputStream(btmSock, true, threadName);

						StringBuilder sb = new StringBuilder();
						sb.append(threadName).append("-").append(btmSock.getInetAddress()).append(":").append(btmSock.getLocalPort());
						String prefix = sb.toString();

						while(startFlush && runThis) {
							
							// isOKToSendOffloadData is checked again before every item, so a port
							// search started by any thread stops this sender after its current
							// item.
							if(objOutput==null || objInput==null || !BTMOffLoadConfig.isOKToSendOffloadData())
							{
								break;
							}
							try {
								obj = myQueue.dequeue();

								// Items are dispatched by runtime type; an object of any other
								// type is dequeued and dropped without being sent.
								if (obj != null) {
									if(obj instanceof MethodInfo) {
										flushBtmData((MethodInfo)obj, objInput, objOutput, prefix, btmSock);
									}else if (obj instanceof JVMMetricData){
										flushJvmData((JVMMetricData)obj, objInput, objOutput, prefix, btmSock);
									}else if(obj instanceof String){
										flushStringData((String)obj, objInput, objOutput, prefix, btmSock);
									}
								}else{
									sleep(TEN_MILLISECONDS);
								}
							}
							catch(SocketException e)
							{
								startFlush = false;
								doOffloadCheck = true;
								BTMLog.logger.warn("{} Failed to send data to eG Agent due to SocketException: {} ", threadName, e.getMessage() );
								if(tempMinfo !=  null)
								{
									myQueue.enqueue(tempMinfo);
									BTMLog.logger.warn(" Enqueued data which is failed to send. Current Queue size : {} ", myQueue.getSize());
									BTMLog.logger.trace(" Failed to send the Minfo for the GUID : {} ", tempMinfo.getGuidString());
								}
								if(tempHeartBeatInfo !=  null)
								{
									myQueue.enqueue(tempHeartBeatInfo);
									BTMLog.logger.warn(" Enqueued HeartBeat data[{}] which is failed to send. Current Queue size : {} ",	tempHeartBeatInfo, myQueue.getSize());
								}
								tempMinfo = null;
								tempHeartBeatInfo = null;
							}catch(NullPointerException npe) {
								startFlush = false;
								BTMLog.logger.warn("{}  Failed to send data to eG Agent due to NullPointerException: {}", threadName, npe.getMessage(), npe);
							}
							catch(Exception e)
							{
								startFlush = false;
								doOffloadCheck = true;
								BTMLog.logger.warn("{} Failed to send data to eG Agent : {} ", threadName, e.getMessage());
							}
							// 1 ms pause between items keeps the loop from spinning while items
							// keep arriving.
							sleep(1);
						}
						// The finally block closes the same streams again; closeAll ignores
						// exceptions, so the repeated close has no effect on the loop.
						closeAll(objInput, objOutput, btmSock);
						sleep(ONE_SECOND);
					}
				}else {
					// The port search is started here only when no infinite check is already
					// running; otherwise this worker just waits 60 s and looks again.
					if(OffLoadAgentInfiniteCheck.getInstance().getCheckStatus().isStatusNone()) {
						BTMLog.logger.trace(" {} trying to trigger Offload Agent Port Discovery", threadName);
						triggerOffloadAgentCheck(threadName);
					}
					sleep(SIXTY_SECONDS);
					continue;
				}
			}catch(Exception e) {
				BTMLog.logger.warn("{} Exception occured in the worker thread {}", threadName, e);
			}
			finally {
				closeAll(objInput, objOutput, btmSock);			
			}
			sleep(HUNDRED_MILLISECONDS);
		} while(runThis);
		BTMLog.logger.warn("{} Worker destroyed!!!", threadName);
	}

	@SuppressWarnings("unchecked")
	private void processDiscoveryData() {
		String threadName = "[" + Thread.currentThread().getName() + "]";
		Object obj = null;
		DataWriterProvider provider = new DataWriterProvider();
		boolean startFlush = false;
		ObjectOutputStream objOutput = null;
		ObjectInputStream objInput = null;
		BTMSocket btmSock = null;
		HashMap discoveryInfo = null;
		do {
			try {
				BTMLog.logger.debug(
						"{} eG Java BTM able to send offload data? {} & Offload Infinite Agent Check Status : {} &  Offload Agent Check Status : {} , Worker Offload Check Status : {}, Offload Agent Check result : {}",
						threadName, BTMOffLoadConfig.isOKToSendOffloadData(),
						OffLoadAgentInfiniteCheck.getInstance().getCheckStatus(),
						OffLoadAgentCheck.getInstance().getCheckStatus(), doOffloadCheck,
						BTMOffLoadConfig.isThisOffloadAgent());
				if (BTMOffLoadConfig.isOKToSendOffloadData()) {
					startFlush = true;

					while (doOffloadCheck) {
						triggerOffloadAgentCheck(threadName);
					}

					btmSock = provider.establishConnection(false, BTMOffLoadConfig.getCollectorAgentPortNo());
					if (!btmSock.isConnectionSuccess()) {
						doOffloadCheck = true;
						continue;
					} else {
						doOffloadCheck = false;
						objOutput = provider.getObjOutputStream(btmSock, threadName);
						if (objOutput != null)
							objInput = provider.getObjInputStream(btmSock, true, threadName);

						StringBuilder sb = new StringBuilder();
						sb.append(threadName).append("-").append(btmSock.getInetAddress()).append(":")
								.append(btmSock.getLocalPort());
						String prefix = sb.toString();

						while (startFlush && runThis) {
							if (objOutput == null || objInput == null || !BTMOffLoadConfig.isOKToSendOffloadData()) {
								break;
							}
							try {
								obj = myQueue.dequeue();
								if (obj != null) {
									// HashMap items are discovery payloads, including ones
									// re-enqueued after a failed send; MethodInfo items carry
									// request properties and are converted first.
									if (obj instanceof HashMap) {
										discoveryInfo = (HashMap) obj;
										flushDiscoveryData((HashMap) obj, objInput, objOutput, prefix, btmSock);
									} else if (obj instanceof MethodInfo) {
										discoveryInfo = extractDiscoveryDetails(((MethodInfo) obj).getProperties(),
												prefix);
										flushDiscoveryData(discoveryInfo, objInput, objOutput, prefix, btmSock);
										// After a request-driven send, the worker pauses 30 s
										// before taking the next item.
										sleep(THIRTY_SECONDS);
									}
								} else {
									// Idle branch: each empty dequeue costs a 30 s wait before the
									// resend decision below.
									sleep(THIRTY_SECONDS);
									
									new HashMap();

									if(BTMLog.logger.isDebugEnabled())
									{
										BTMLog.logger.debug("resendDiscoveryData() : {}", BTMOffLoadConfig.resendDiscoveryData());
										BTMLog.logger.debug("isDiscoveryDetailsFinalized() : {}", BTMOffLoadConfig.isDiscoveryDetailsFinalized());
										BTMLog.logger.debug("isAckReceivedForDiscovery - {}", BTMOffLoadConfig.isAckReceivedForDiscovery());
										BTMLog.logger.debug("Request Discovery Details - {}",ContainerDiscovery.getDiscoveredDetailsByRequest());
										BTMLog.logger.debug("Startup Discovery Details - {}",ContainerDiscovery.getDiscoveredDetailsByStartup());
									}

									// move the class name discovery details into the startup discovery details
									isClassNameDiscoveryCompleted();
									
									if(BTMOffLoadConfig.resendDiscoveryData())
									{
										// Once the maximum wait since startup has passed, the
										// startup details are marked DISCOVERED so
										// getDiscoveryData includes them; for example, with a
										// 120000 ms maximum and 130000 ms elapsed, the marker is
										// added.
										if((System.currentTimeMillis() - startUpTime) >= BTMOffLoadConfig.getDiscoveryMaxWaitTime() ) {
											Hashtable startupDiscoveredDetails = ContainerDiscovery.getDiscoveredDetailsByStartup();
											if(startupDiscoveredDetails != null && (!startupDiscoveredDetails.containsKey("DISCOVERED"))) {
												startupDiscoveredDetails.put("DISCOVERED", "DISCOVERED");
											}
										}
										// getDiscoveryData does not read its argument; the payload
										// is rebuilt from ContainerDiscovery state, and
										// flushDiscoveryData rebuilds it again.
										discoveryInfo = getDiscoveryData(new HashMap());

										flushDiscoveryData(discoveryInfo, objInput, objOutput, prefix, btmSock);
									}
									else {
										// When no resend is due, the flags are cleared only after
										// 15 minutes without a discovery write.
										resetDiscoveryAckFlagsForAgentRestart();
									}
								}
							} catch (SocketException e) {
								startFlush = false;
								doOffloadCheck = true;
								// Clearing the ack flags here lets the resend path send the
								// discovery data again after reconnecting.
								BTMOffLoadConfig.resetDiscoveryDataAckFlags();
								BTMLog.logger.warn("{} Failed to send data to eG Agent : {} ", threadName,
										e.getMessage());
								// Only the most recently built payload is re-enqueued; it is
								// nulled afterwards so a later failure does not add it twice.
								if (discoveryInfo != null) {
									myQueue.enqueue(discoveryInfo);
									BTMLog.logger
											.warn(" Enqueued data which is failed to send. Current Queue size : {} ",
													myQueue.getSize());
								}
								discoveryInfo = null;
							} catch (NullPointerException npe) {
								// As in run(), a NullPointerException does not set doOffloadCheck
								// or reset the discovery flags.
								startFlush = false;
								BTMLog.logger.warn("{}  Failed to send data to eG Agent : {}", threadName,
										npe.getMessage());
							} catch (Exception e) {
								startFlush = false;
								doOffloadCheck = true;
								BTMOffLoadConfig.resetDiscoveryDataAckFlags();
								BTMLog.logger.warn("{} Failed to send data to eG Agent : {} ", threadName,
										e.getMessage());
							}
							sleep(1);
						}
						closeAll(objInput, objOutput, btmSock);
						sleep(ONE_SECOND);
					}
				} else {
					if (OffLoadAgentInfiniteCheck.getInstance().getCheckStatus().isStatusNone()) {
						// Same idle rule as run(): start the port search only if no infinite check
						// is active, then wait 60 s.
						triggerOffloadAgentCheck(threadName);
					}
					sleep(SIXTY_SECONDS);
					continue;
				}
			} catch (Exception e) {
				BTMLog.logger.warn("{} Exception occured in the worker thread {}", threadName, e);
			} finally {
				closeAll(objInput, objOutput, btmSock);
			}
			sleep(HUNDRED_MILLISECONDS);
		} while (runThis);
		BTMLog.logger.warn("{} INFO:- Worker destroyed!!!", threadName);
	}

	private void triggerOffloadAgentCheck(String threadName) {
		// Starts the port search if it is not already running (a no-op for the offload agent
		// itself or while the lock is held). It then waits 30 s for the search to progress and
		// clears the shared flag. If neither checker is active afterwards, it clears the
		// this-offload-agent marker.
		offLoadAgentCheck(threadName);
		sleep(THIRTY_SECONDS);
		doOffloadCheck = false;
		if(OffLoadAgentInfiniteCheck.getInstance().getCheckStatus().isStatusNone() && OffLoadAgentCheck.getInstance().getCheckStatus().isStatusNone())
		{
			BTMOffLoadConfig.resetThisOffloadAgent();
		}

	}

	
	private void isClassNameDiscoveryCompleted() {
		// Copies class-name discovery results into the startup discovery details so the next
		// getDiscoveryData call can include them.
		ContainerDiscovery.storeClassNameDiscoveredDataToStartupDiscovery();
	}
	
	/**
	 * Forces a fresh discovery handshake when nothing has been written for 15 minutes; for
	 * example, with the last write at T, the flags are reset on the first idle pass at or after T
	 * + 900000 ms.
	 */
	private void resetDiscoveryAckFlagsForAgentRestart() {
		try
		{
			BTMLog.logger.debug("Last Discovery data transfer time: {}", lastDiscoveryDataTransferTime);
			if((System.currentTimeMillis() - lastDiscoveryDataTransferTime) >= FIFTEEN_MINS )
			{
				BTMOffLoadConfig.resetDiscoveryDataAckFlags();
			}
		}
		catch(Exception e)
		{
			BTMLog.logger.warn("{} Exception occurred", e);
		}
	}

	/**
	 * Each close has its own try block so a failure closing one resource does not skip the rest;
	 * null arguments are skipped.
	 */
	private void closeAll(ObjectInputStream in, ObjectOutputStream out, BTMSocket conn) {
		try {
			if(in!=null)
				in.close();
		} catch (Exception e) {}
		try {
			if(out!=null)
				out.close();
		} catch (Exception e) {}
		try {
			if(conn!=null)
				conn.close();
		} catch (Exception e1) {}
	}
	
	private void flushBtmData(MethodInfo mInfo, ObjectInputStream in, ObjectOutputStream out, String prefix, BTMSocket conn) throws Exception {
		// Mutates the MethodInfo's own property map, adding JVM GUID, node id, app and tier names
		// and common details before serializing. The same bytes are written up to twice, the
		// second time only if the first reply did not validate; for a 512-byte payload each
		// attempt writes the int 512 and then the 512 bytes. tempMinfo is cleared only on a
		// validated reply.
		int tryCount = 2;
		try {	
			if (mInfo != null) {
				tempMinfo = mInfo;
				Map prop = mInfo.getProperties();
				prop.put(JvmGUID, PropsManager.getJvmGUID());
				prop.put(NodeID, BTMOffLoadConfig.getNodeID());
				prop.put("appName", BTMOffLoadConfig.getApplicationName());
				prop.put("tierName", BTMOffLoadConfig.getTierName());
				BTMDiscovery.updateCommonDetails(prop);
				
				byte mInfodata[] = SerializationUtils.serialize(mInfo);
				int len = mInfodata.length;
				for (int attempt = 1; attempt <= tryCount; attempt++) {
					out.writeInt(len);
					out.write(mInfodata);
					out.flush();
					BTMLog.logger.debug("{} Sending BTM data, size of the byte is {}", prefix, len);
					if (dataReceiver(conn, in, prefix)) {
						tempMinfo = null;
						break;
					}
				}
			}
		} catch (Exception e) {
			// Rethrowing lets run() pick the handler by exception type, which decides whether the
			// pending item is re-enqueued.
			throw e;
		}
	}
	
	private void flushJvmData(JVMMetricData metricObj, ObjectInputStream in, ObjectOutputStream out, String prefix, BTMSocket conn) throws Exception {
		
		try {	
			Map prop = metricObj.getProperties();
			prop.put(JvmGUID, PropsManager.getJvmGUID());
			byte jvmBytes[] = SerializationUtils.serialize(metricObj);
			int len = jvmBytes.length;
			out.writeInt(len);
			out.write(jvmBytes);
			out.flush();
			BTMLog.logger.debug("{} Sending JVM data, size of the byte is {}", prefix, len);

			dataReceiver(conn, in, prefix);
		} catch (Exception e) {
			throw e;
		}
		
	}

	private void flushStringData(String heartBeatData, ObjectInputStream in, ObjectOutputStream out, String prefix, BTMSocket conn) throws Exception {

		try {	
			tempHeartBeatInfo = heartBeatData;
			byte strBytes[] = SerializationUtils.serialize(new String(heartBeatData));
			int len = strBytes.length;
			out.writeInt(len);
			out.write(strBytes);
			out.flush();
			BTMLog.logger.debug("Sending data {} & size of the byte is {}", heartBeatData, len);
			if(dataReceiver(conn, in, prefix))
			{
				tempHeartBeatInfo = null;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	@SuppressWarnings("rawtypes")
	private void flushDiscoveryData(HashMap discoveryInfo, ObjectInputStream in, ObjectOutputStream out, String prefix, BTMSocket conn) throws Exception {

	int tryCount = 2;
	try 
	{	
		if(discoveryInfo == null)
		{
			return;
		}
	
		HashMap discoveryData = getDiscoveryData(discoveryInfo);

		BTMLog.logger.debug(" discoveryInfo : {}", discoveryData);
		BTMLog.logger.debug(" PropsManager.getJvmGUID() : {}", PropsManager.getJvmGUID());
			
		// getDiscoveryData always returns a new map, so in practice only the size test decides
		// this branch.
		if( (discoveryData != null) && ((discoveryData.size() <= 0)) ) {
			BTMLog.logger.warn("{} No Discovery details found, skipping flush discovery data..");
			return;
		}
		
		HashMap hashMap = discoveryData;
		
		if(!PropsManager.getJvmGUID().startsWith("DISCOVER_ME")) {
			BTMLog.logger.warn("{} component managed, skipping flush discovery data..", PropsManager.getJvmGUID());
			return;
		}
		
		discoveryData.put(JvmGUID, PropsManager.getJvmGUID());
		discoveryData.put(NodeID, BTMOffLoadConfig.getNodeID());

		discoveryData.put("SYSTEM_PROPERITES", PropsManager.getSystemProperties());
		discoveryData.put("SYSTEM_ENVIRONMENT_VARIABLES", PropsManager.getSystemEnvVariable().toString());
		discoveryData.put("appName", BTMOffLoadConfig.getApplicationName());
		discoveryData.put("tierName", BTMOffLoadConfig.getTierName());

		if(!discoveryData.containsKey("CONTAINER_NAME")) {
			discoveryData.put("CONTAINER_NAME", ContainerDiscovery.getContainerName());
		}

		byte discoveryInfoBytes[] = SerializationUtils.serialize(discoveryData);
		int len = discoveryInfoBytes.length;
		for(int attempt = 1; attempt <= tryCount ;attempt++)
		{
			out.writeInt(len);
			out.write(discoveryInfoBytes);
			out.flush();
			// The timestamp moves on every write, so resetDiscoveryAckFlagsForAgentRestart
			// measures from the last attempt, not the last acknowledged send.
			this.lastDiscoveryDataTransferTime = System.currentTimeMillis();
			BTMLog.logger.debug("{} Sending BTM Discovery data, size of the byte is {}", prefix, len);
			BTMLog.logger.warn("{} INFO:- Transferred Discovery Info - {}", prefix, discoveryData);
			
			if(dataReceiver(conn, in, prefix)) {
				if(hashMap != null && OffLoadAgentInfiniteCheck.getInstance().getCheckStatus() == STATUS.OFFLOAD) {
					// wait while the offload port search is running
					Thread.sleep(THIRTY_SECONDS);
					hashMap = null;
				}
				break;
			}
			else
			{
				if(hashMap != null) {
					// no acknowledgement received, keep the discovery details queued for a later flush
					myQueue.enqueue(hashMap);
					BTMLog.logger.info(" Enqueued data which is has Discovery Details for Fail-Safe. Current Queue size : {} ", myQueue.getSize());
				}
				// Nulling after the first failed attempt means two failed attempts still enqueue
				// the payload only once.
				hashMap = null;
			}
			
		}
		// With both checkers idle, this starts the discovery-status checker that fetches and
		// validates the component ID.
		offloadDiscoveryCheck();
	} catch (Exception e) {
		throw e;
	}
}

	@SuppressWarnings("rawtypes")
	private HashMap getDiscoveryData(HashMap discoveryInfo) {
		
		HashMap discoveryData = new HashMap();
		boolean startupPutDone = false;
		Hashtable startupDiscoveredDetails = ContainerDiscovery.getDiscoveredDetailsByStartup();
		
		if(startupDiscoveredDetails != null && startupDiscoveredDetails.containsKey("DISCOVERED"))
		{
			discoveryData.put("STARTUP_DISCOVERY_DETAILS", startupDiscoveredDetails);
			startupPutDone = true;
		}
		
		BTMLog.logger.debug("is On Startup discovery details found for sending- {}", startupPutDone);

		// Once the ack has arrived and startup details are present, request details are left out
		// of later payloads.
		if(!BTMOffLoadConfig.isAckReceivedForDiscovery() || !startupPutDone)
		{
			Hashtable requestDiscoveredDetails = ContainerDiscovery.getDiscoveredDetailsByRequest();
           	if(requestDiscoveredDetails != null && requestDiscoveredDetails.containsKey("DISCOVERED"))
           	{
           		discoveryData.put("REQUEST_DISCOVERY_DETAILS", requestDiscoveredDetails);
           	}	
 		}

		if((discoveryData != null) && (discoveryData.size() <= 0)) {
			if(!ContainerDiscovery.isThisDockerContainer()) {
				discoveryData.put("DO_HTTP_REQ", startupDiscoveredDetails);
			}
		}
		return discoveryData;
	}
	
	/**
	 * Returns at once if this process is itself the offload agent or if any thread holds the lock,
	 * so callers never wait for it. Under the lock, and only while the infinite check is NONE, it
	 * switches the status to OFFLOAD before starting the daemon finder thread, so later callers
	 * see a non-NONE status and do nothing.
	 */
	public static void offLoadAgentCheck(String logPrefix) {
		if(BTMOffLoadConfig.isThisOffloadAgent())
		{
			return;
        }
		if(lock.isLocked())
		{
			return;
		}

		lock.lock();
		final String offLoadCheckThread = "eG_BTM_OffLoad_Port_Finder";
		OffLoadAgentInfiniteCheck infIntance = OffLoadAgentInfiniteCheck.getInstance();
		if(infIntance.getCheckStatus() == STATUS.NONE )
		{
			infIntance.setCheckStatus( STATUS.OFFLOAD );
			// Disabling sending sends every run() loop to its idle branch until the finder
			// re-enables it.
			BTMOffLoadConfig.setFlagToSendOffloadData( false );
			BTMOffLoadConfig.resetNodeIDValidatedWithAgent();
			BTMOffLoadConfig.resetThisOffloadAgent();
			Thread thread =	new Thread(infIntance);
			thread.setDaemon( true );
			thread.setName( offLoadCheckThread );
			thread.start();
			
			BTMLog.logger.warn("Started the thread {} by {} , to find OffLoad BTM Port !!! ", offLoadCheckThread, logPrefix );
		}
		lock.unlock();
	}

	/**
	 * Starts the infinite checker in DISCOVERY status only when both checkers report none. It
	 * clears the component ID, managed and discovery-ack flags first, so the ack must arrive again
	 * before request details are dropped from payloads. Exceptions are ignored.
	 */
	private void offloadDiscoveryCheck() {
		try
		{
			if(OffLoadAgentInfiniteCheck.getInstance().getCheckStatus().isStatusNone() && OffLoadAgentCheck.getInstance().getCheckStatus().isStatusNone())
			{
				OffLoadAgentInfiniteCheck infIntance = OffLoadAgentInfiniteCheck.getInstance();
				infIntance.setCheckStatus( STATUS.DISCOVERY );

				BTMOffLoadConfig.resetValidComponentIDAssigned();
				BTMOffLoadConfig.resetThisComponentManaged();
				BTMOffLoadConfig.setAckReceivedForDiscovery(false);
				Thread thread =	new Thread(infIntance);
				thread.setDaemon( true );
				thread.setName( "Discovery_Offload_Agent_Checker" );
				thread.start();
				
				BTMLog.logger.warn("Discovery: Infinite Offload Agent Checker started For Component ID fetching and validation");
			}
		}
		catch(Exception e)
		{
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private HashMap extractDiscoveryDetails(Map props, String prefix) {
		HashMap discoveryData = new HashMap();
		Hashtable requestDiscoveredDetails;
		try {
			if(props.containsKey("CONTAINER_NAME"))
			{
				requestDiscoveredDetails = ContainerDiscovery.getDiscoveredDetailsByRequest();
				if((requestDiscoveredDetails != null) && (requestDiscoveredDetails.containsKey("DISCOVERED")))
				{
					discoveryData.put("REQUEST_DISCOVERY_DETAILS", requestDiscoveredDetails);
				}
				BTMLog.logger.trace(" {} Discovery details found on http request - {}",prefix, discoveryData);

				if(!BTMOffLoadConfig.isMemoryCopyOnly()) {
					PropsManager.writeDiscoveryProps(new Hashtable<>(discoveryData));
				}
			}
			BTMLog.logger.info("{} OffLoadAgentInfiniteCheck.getInstance().getCheckStatus(): {}",prefix, OffLoadAgentInfiniteCheck.getInstance().getCheckStatus());
		}
		catch(Exception e)
		{
			BTMLog.logger.warn("{} Exception occurred while extracting discovery details from rootprops object: ", prefix, e);
		}
		return discoveryData;
 
		
	}
	@SuppressWarnings({ "unchecked", "rawtypes" } )
	private boolean dataReceiver(BTMSocket conn, ObjectInputStream in, String logPrefix) {
		boolean dataFlushed = false;
		// A null input stream counts as an unacknowledged send and also clears the
		// this-offload-agent marker.
		if(in==null) {	
			BTMOffLoadConfig.resetThisOffloadAgent();
			BTMLog.logger.debug("eG Agent OffLoad port is reachable but no response");
			return dataFlushed;
		}
		BTMLog.logger.debug("{} Trying to get message from eG Agent ", logPrefix);
		try {
			
			Object tempOut = in.readObject();
			BTMLog.logger.info("{} Got data from eG Agent : {}, JVM GUID : {}", logPrefix, tempOut.toString(), PropsManager.getJvmGUID() );
			if(tempOut instanceof String) {
				dataFlushed = BTMOffLoadConfig.validateMessage((String)tempOut, conn, BTMOffLoadConfig.getCollectorAgentPortNo(), logPrefix);
			}
			else if(tempOut instanceof ArrayList)
			{
				StringBuilder sb = new StringBuilder();
				ArrayList<Object> list = (ArrayList<Object>)tempOut;
				for(int i=0;i<list.size();++i) {
					Object obj = list.get(i);
					if(obj != null)
					{
						if(obj instanceof HashMap)
						{
							HashMap objInfo = (HashMap) obj;

							if(objInfo.size() > 0) {
								String propName = (String)objInfo.get("Entity");
								if(propName != null)
								{
									//	Entity is found in the HashMap that means Agent is responding back with Reconfig JSON.
									sb.append(updateEntityConfig(propName, objInfo));
									dataFlushed = true;
									PropsManager.setRequestConfigFromAgent(false);
								}
								else {

									//Agent is responding back with Threshold JSON.
									propName = (String) objInfo.remove("Threshold");
									if(propName != null)
									{
										sb.append(updateThresholdDetails(propName,objInfo));
										dataFlushed = true;
									}
									else {
										//Agent is responding back with Offload configuration JSON.

										String str = (String) objInfo.remove("JVMTestsInfo");
										// JVMTestsInfo and cpcInfo are checked in turn; when both
										// are present, the first write still sees cpcInfo in the
										// map because it is removed only afterwards.
										if(str != null)
										{
											BTMOffLoadConfig.writeOffloadConfigProps(objInfo);
											sb.append(OFFLOAD_CONFIG_OK).append("!;-;!");
											PropsManager.setRequestConfigFromAgent(false);
											dataFlushed = true;
										}
										str = (String) objInfo.remove("cpcInfo");
										if(str != null)
										{
											BTMOffLoadConfig.writeOffloadCpcProps(objInfo);
											sb.append(OFFLOAD_CPC_CONFIG_OK).append("!;-;!");
											dataFlushed = true;
										}
									}
								}
							}
						}
						else if(obj instanceof String)
						{
							if(sb.length() > 0)
							{
								StringBuilder sb1 = new StringBuilder();
								sb1.append("ACK4BTM_").append("!;-;!");
								sb1.append(PropsManager.getJvmGUID()).append("!;-;!");
								sb1.append(sb);
								myQueue.enqueue(sb1.toString());
							}
							String agentId = (String)obj;
							return BTMOffLoadConfig.validateMessage(agentId, conn, BTMOffLoadConfig.getCollectorAgentPortNo(),	logPrefix);
						}
					}
				}
			}
		}
		catch (EOFException e) {
			BTMLog.logger.debug(" EOFException while reading data from BTM Agent.");		
		} catch (SocketTimeoutException e){
			BTMLog.logger.debug(" Read Timed out while reading data from BTM clients.");
		} 
		catch(IOException e)
		{
			// Other read failures close the socket, so the next write on it is expected to fail
			// and the send loop's exception handling takes over.
			closeClientSocket(conn);
			BTMLog.logger.error(" IO error while reading data from BTM clients. {} ", e);
		}
		catch (Exception e) {
			closeClientSocket(conn);
			BTMLog.logger.error(" Error while reading data from BTM clients.{} ", e);
		}
		return dataFlushed;
	}

	private StringBuilder updateThresholdDetails(String prop, HashMap propertyAndValues)
	{
		PropsManager.writeThresholdProps(propertyAndValues);
		StringBuilder builder = new StringBuilder();
		builder.append(threshMap.get(prop)).append("!;-;!");
		return builder;
	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private StringBuilder updateEntityConfig(String prop, HashMap propertyAndValues) {

		ArrayList<String> propsValuesByOrder = (ArrayList<String>) propertyAndValues.get("PropsValuesByOrder");
		HashMap props = (HashMap) propertyAndValues.get("ModifiedPropsTable");
		BTMLog.logger.debug("Updating config for the entity : {} Properties : {} Values : {}",prop, propsValuesByOrder, props);

		StringBuilder sb = new StringBuilder();
		if(propsValuesByOrder != null && propsValuesByOrder.size() > 0)
		{	PropsManager.handlePropChangesFromTest(propsValuesByOrder,prop);}

		if(props != null && props.size() > 0)
		{
			boolean appModification = false;
			boolean appAssigned = false;
			boolean tierModification = false;
			boolean tierAssigned = false;
			String appName = (String) props.get("APPLICATION_NAME");
			String tierName = (String) props.get("TIER_NAME");

			try
			{
				if(appName != null && appName.length() > 0)
				{
					if(appName.equals("MyApp") && !BTMOffLoadConfig.getApplicationName().equals("MyApp"))
					{
						appModification = true;
					}
					else if(!appName.equals("MyApp"))
					{
						appModification = true;
					}
				}
				else
				{
					appName = "none";
				}
				if(tierName != null && tierName.length() > 0)
				{
					if(tierName.equalsIgnoreCase("MyTier") && !BTMOffLoadConfig.getTierName().equalsIgnoreCase("MyTier"))
					{
						tierModification = true;
					}
					else if(!tierName.equalsIgnoreCase("MyTier"))
					{
						tierModification = true;
					}
				}
				else
				{
					tierName = "none";
				}
				// AUTO_NAMING is set when either received name, after the "none" substitution,
				// equals the current name.
				if(BTMOffLoadConfig.getApplicationName().equals(appName) || BTMOffLoadConfig.getTierName().equals(tierName))
				{
					props.put("AUTO_NAMING", "true");
				}
			}catch(Exception e) {BTMLog.logger.debug(" Unable to process App&Tier data from BTM Agent. {} ",e);}

			// With auto naming off, the names are removed so the config write below cannot change
			// them.
			if(!BTMOffLoadConfig.isAutoNamingEnabled()) {
				props.remove("APPLICATION_NAME");
				props.remove("TIER_NAME");
			}
			else 
			{
				if(appModification)
				{
					BTMOffLoadConfig.assignApplicationName(appName);
					appAssigned = true;
				}
				if(tierModification)
				{
					BTMOffLoadConfig.assignTierName(tierName);
					tierAssigned = true;
				}

				if(appAssigned)
				{
					sb.append("APP_RENAME_OK").append("!;-;!");
				}
				if(tierAssigned)
				{
					sb.append("TIER_RENAME_OK").append("!;-;!");
				}
			}

		}
		// Checked again because removing the names can leave the table empty, and an empty table
		// is not written.
		if(props != null && props.size() > 0)
		{
			BTMOffLoadConfig.writeOffloadConfigProps(props);
		}
		sb.append(propsMap.get(prop)).append("!;-;!");
		return sb;
	}
	
	/**
	 * An interrupt is logged and the sleep ends early, but the loops keep running; only runThis
	 * stops them.
	 */
	private void sleep(long ms) {
		try {
			Thread.sleep(ms);
		}catch(Exception e) {
			BTMLog.logger.error(" Exception in Sleep method due to {}", e);
		}
	}
	
	/**
	 * Closes the socket only if it is not null and not already closed, ignoring any close error.
	 */
	private static void closeClientSocket(Socket tl) {
		try {
			if (tl != null && !tl.isClosed())
				tl.close();
		} catch (Exception e1) {
		}
	}
}
