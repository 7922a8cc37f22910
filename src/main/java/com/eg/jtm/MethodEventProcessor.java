/*
 * Traces transactions from instrumented method entry and exit events, one request identifier per
 * thread. eventStarted opens a new root RequestIdentifier for a front-end call, an async THREAD
 * call or a JMS_ENTRY message, or records a nested method start on an identifier the caller
 * already holds. The end handlers close methods on that identifier. When rootEventEnded sees the
 * root complete, it clears the thread-local state and gathers thread CPU, blocked and waited
 * times, IC values, status code and RUM injection. It then hands the root MethodInfo either to the
 * URL pattern tables (old model) or to the ThreadPoolManager queue. The two thread locals are set
 * together by initialTLValues and cleared together by removeObjectFromThreadLocal; the inheritable
 * one lets threads spawned inside a traced request find their parent.
 */
package com.eg.jtm;

import com.eg.agent.trace.RootTracer;
import com.eg.agent.trace.utils.Base64Coder;
import com.eg.agent.trace.utils.StatusCodeUtils;
import com.eg.agent.trace.utils.TraceUtils;
import com.eg.agent.ux.Measure;
import com.eg.agent.ux.MeasureUtil;
import com.eg.jtm.learning.EgThreadPoolExecutor;
import com.eg.jtm.learning.EgWorkerThread;
import com.eg.jtm.learning.LearningProperties;
import com.eg.rum.RumBtmIntegrationHelper;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Stateless holder of static handlers; all per-request state lives in the RequestIdentifier and in
 * the two thread locals below.
 */
public class MethodEventProcessor {

	/**
	 * Identifier of the request traced on the current thread; it is set only through
	 * initialTLValues and read by getInComingGUID and getRequestIdentifier.
	 */
	private static ThreadLocal<RequestIdentifier> reqIdTL = new ThreadLocal<RequestIdentifier>();
	/**
	 * Same identifier in an inheritable thread local, so a thread created while it is set starts
	 * with the parent's identifier. eventStarted reads it when the caller passes no identifier, to
	 * tell THREAD and JMS_ENTRY calls made under a traced request from fresh requests.
	 */
	private static InheritableThreadLocal<RequestIdentifier> inheritReqIdTL = new InheritableThreadLocal<RequestIdentifier> ();
	private static final String PATTERN_STRING = "PS";
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private  MethodEventProcessor()
	{
		
	}
	/**
	 * Returns the GUID of the request traced on this thread, or null when no identifier is set.
	 */
	public static String getInComingGUID()
	{
		String reqToken = null;
		
		RequestIdentifier reqIden = reqIdTL.get();
		if(reqIden != null)
		{
			reqToken= reqIden.getReqGUID();
		}
		
		return reqToken;
	}
	
	/**
	 * Reads only the plain thread local, so a child thread that merely inherited a parent
	 * identifier gets null here until it starts its own root.
	 */
	public static RequestIdentifier getRequestIdentifier()
	{
		RequestIdentifier reqIden = reqIdTL.get();
		return reqIden;
	}
	
	/**
	 * Clears both request thread locals and the pojo and sql block flags set by initialTLValues,
	 * leaving the thread with no traced request. It does not release the identifier's own data.
	 */
	static void removeObjectFromThreadLocal() {

		reqIdTL.remove();
		inheritReqIdTL.remove();
		
		// The flags are set to null rather than removed, so a later get on this thread returns
		// null until initialTLValues installs fresh ones.
		RootTracer.pojoBlockLocal.set(null);
		RootTracer.sqlBlockLocal.set(null);

	}

	/**
	 * Unlike removeObjectFromThreadLocal, first calls freeMemory on the thread's identifier when
	 * one is set, then clears the thread locals.
	 */
	static void removeFromThreadLocal()
	{
		RequestIdentifier reqIden = reqIdTL.get();
		if(reqIden != null)
		{
			reqIden.freeMemory();
		}
		removeObjectFromThreadLocal();
	}

	/**
	 * Form for callers without servlet objects: the null response, request and context skip IC
	 * capture and the RUM-BTM cookie in the front-end branch.
	 */
	public static boolean eventStarted(RequestIdentifier reqIden,Map props,String type,String className,String methodName,String methodDesc,long startTime,String urlPattern){
		
		 return eventStarted(reqIden, props, type, className, methodName, methodDesc, startTime, urlPattern, null, null, null);
		}
	
	/**
	 * Returns the description flag produced by rootMethodStart or onMethodStart, or false when no
	 * event is recorded or anything throws. A non-null reqIden means the call is a nested start on
	 * a traced request. A null reqIden means a new root may begin, chosen by whether the
	 * inheritable thread local carries a parent.
	 */
	public static boolean eventStarted(RequestIdentifier reqIden,Map props,String type,String className,String methodName,String methodDesc,long startTime,String urlPattern,Object response,Object request, Object servletContext){
		boolean eventStartedStatus = false;
		
		try{
			
			if(reqIden == null){
				RequestIdentifier reqIdentifier = inheritReqIdTL.get();
				
				// No parent either: a root starts only when urlPattern is non-null and
				// MethodInfo.isFrontEndComponent(type) holds; any other call returns false and
				// records nothing.
				if(reqIdentifier == null){
					
					if(urlPattern != null && MethodInfo.isFrontEndComponent(type)){
						String reqGUID = null;
						boolean isKeyTransaction = false;
						
						// props may carry an incoming GUID for the new identifier. The mere
						// presence of the KEY_TRANSACTION key, whatever its value, marks a key
						// transaction. With null props the GUID stays null and the request is not
						// key.
						if(props != null){
							
							if(props.containsKey("eG-GUID")){
								reqGUID = (String) props.get("eG-GUID");
							}
							
							if(props.containsKey("KEY_TRANSACTION")){
								isKeyTransaction = true;
							}
						}
						
						// The identifier is published to both thread locals, with the response
						// attached, before the root method is recorded on it.
						RequestIdentifier reqIdentifier1= new RequestIdentifier(new MethodInfo(),"Web", reqGUID, startTime, isKeyTransaction);
						
						initialTLValues(reqIdentifier1, response);
						
						boolean isDescription = reqIdentifier1.rootMethodStart(className, methodName, methodDesc, startTime, props, type, urlPattern);
						
						BTMLog.logger.debug("{}    EventStarted    {}    {}    {}    {} ",type,reqIdentifier1.getReqGUID(),(String) (props != null ? props.get("requestID") : null),className,methodName);
						
						// IC capture at request start needs the request, the servlet context and
						// configured IC measures. isReqStart true picks only measures flagged for
						// fetch on request start.
						if (request != null && servletContext != null && MeasureUtil.isICExists()) {
							getICMeasures(response, request, servletContext, reqIdentifier1, true);
						}
						
						// At start the cookie carries "-" as execution time because the request
						// has not finished; doResponseEnd sets it again with the real time at the
						// end.
						if (response != null && reqIdentifier1.isRumBtmIntegrationEnabled()) {
							doRumBtmIntegration(reqIdentifier1, response, request, "-", props);
						}
						eventStartedStatus = isDescription;
					}
				}
				else{
					
					// A parent was found through the inheritable thread local, so this call runs
					// in work spawned by a traced request. Only THREAD and JMS_ENTRY are handled;
					// any other type returns false.
					String type1 = type;
					
					if(type1.equals("THREAD")){
						
						long threadID = Thread.currentThread().getId();
						String threadName = Thread.currentThread().getName();
						
						BTMLog.logger.debug("NEW THREAD CALL found {} & ID {} . Is RequestIdentifier Object ( from inheritReqIdTL ) Presents?  {} ",threadName,threadID,(reqIdentifier != null));
						
						// getAsyncGUID returns null when no parent details exist for this thread
						// id. Otherwise element 0 is used as the parent GUID and element 1 as the
						// new request GUID.
						String details[]= reqIdentifier.getAsyncGUID(threadID);
						
						if(details != null){
							
							MethodInfo localMinfo= reqIdentifier.getRootMinfo();
							boolean keyTransactionRequest = reqIdentifier.isKeyTransactionRequest();
							
							String asyncPattern = null;
							String newReqGUID = null;
							
							// An async root starts only when the parent's root matched a URL
							// pattern. The child reuses that pattern and the parent's
							// key-transaction flag.
							if(localMinfo != null){
								asyncPattern = localMinfo.getUrlPatternsMatched();
								
								if(asyncPattern != null){
									Map rootMinfoProps = localMinfo.getProperties();
								
								   newReqGUID = details[1];
									
									String threadDetails = threadName+"["+threadID+"]";
									String parentGuid = details[0];
									// Fresh props are built from the parent's root props rather
									// than shared. Example: thread "pool-1" with id 42 is recorded
									// as "pool-1[42]".
									HashMap currentThreadProps = getCurrentThreadProps(rootMinfoProps,threadDetails, parentGuid);
									
									BTMLog.logger.debug("NEW ASYNC CALL FOUND FOR PATTERN : {} & THREAD DETAILS : {} isKeyTransaction? {} ",asyncPattern,threadDetails,keyTransactionRequest);
									
																
									// A null response is attached, so async roots take no part in
									// RUM injection or the integration cookie.
									RequestIdentifier localReqIdentifier = new RequestIdentifier(new MethodInfo(),"Thread", newReqGUID, startTime, keyTransactionRequest);
									
									initialTLValues(localReqIdentifier, null);
									
									boolean isDescription = localReqIdentifier.rootMethodStart(className, methodName, methodDesc, startTime, currentThreadProps, type, asyncPattern);
									
									BTMLog.logger.debug("{}    EventStarted    {}    {}    {}    {} ",type,localReqIdentifier.getReqGUID(),(String) currentThreadProps.get("requestID"),className,methodName);
									
									eventStartedStatus = isDescription;
								}
							}
						}
						else{
							
							BTMLog.logger.debug("Parent Details Not Found for THREAD CALL : {}  & ID {} ", threadName, threadID );
						}
					}
					
					else if( type1.equals("JMS_ENTRY") ){
						
						// A JMS entry under a traced parent starts its own root with the GUID
						// found in props and the parent's key-transaction flag. Null props return
						// false.
						boolean keyTransactionRequest = reqIdentifier.isKeyTransactionRequest();
						
						if(props != null){
							
							String reqGUID = (String) props.get("eG-GUID");
							
							// A GUID of exactly "-" means the message is not traced: false is
							// returned and no thread-local state is set.
							if(reqGUID != null && reqGUID.equals("-")){
								
								return eventStartedStatus;
							}
						
							RequestIdentifier reqIdentifier1= new RequestIdentifier(new MethodInfo(),"Web", reqGUID, startTime, keyTransactionRequest);
							
							initialTLValues(reqIdentifier1, null);
							boolean isDescription = reqIdentifier1.rootMethodStart(className, methodName, methodDesc, startTime, props, type, urlPattern);
							
							BTMLog.logger.debug("{}    EventStarted    {}    {}    {}    {} ",type,reqIdentifier1.getReqGUID(),(String) props.get("requestID"),className,methodName);
							
							eventStartedStatus = isDescription;
						}
					}	
				}
			}
			else{
				// Nested call on a request already being traced. An exception from onMethodStart
				// is swallowed here, so it leaves the result false without reaching the outer
				// handler that clears the thread locals.
				boolean isDescription = false;
				
				try {
					isDescription = reqIden.onMethodStart(className, methodName, methodDesc, startTime, props, type);
					
					BTMLog.logger.debug("{}    EventStarted    {}    {}    {}    {} ",type,reqIden.getReqGUID(),className,methodName,props);
				} catch (Exception e) {
					
				}

				
				eventStartedStatus = isDescription;
			}
			
		}catch(Exception e){
			
			// Any failure while starting a root leaves the thread untraced: the thread locals and
			// block flags are cleared, so later events on this thread see no request.
			BTMLog.logger.warn("[MethodEventProcessor - eventStarted ] Exception while recording an event start",e);
			
			eventStartedStatus = false;
			
			removeObjectFromThreadLocal();
		}

		return eventStartedStatus;

	}

	/**
	 * Ends the current SQL method through sqlMethodEnd, passing the SQL object along. A null
	 * identifier is ignored and failures are only logged.
	 */
	@SuppressWarnings("rawtypes")
	public static void sqlEventEnded(RequestIdentifier reqIden,boolean isDiscriptor,long endTime,Object sqlObj){
	
		try{
			
			if(reqIden != null){
				
				// Logged before sqlMethodEnd, so getCurrentMinfo still names the method being
				// closed.
				BTMLog.logger.debug("{}    EventEnded    {}    {}    {}", reqIden.getCurrentMinfo().getType(),reqIden.getReqGUID(),reqIden.getCurrentMinfo().getClassName(), reqIden.getCurrentMinfo().getMethodName());
				
			boolean isTopMethodAvailable = reqIden.sqlMethodEnd(isDiscriptor,endTime,sqlObj);
			}
			
		}catch(Exception exxx){
			
			BTMLog.logger.warn("[MethodEventProcessor - sqlEventEnded ] Exception {} ", exxx);
		}
	}

	/**
	 * Tries the IC sources in a fixed order: static methods, then session attributes, then request
	 * parameters. It stops as soon as the identifier reports its IC values captured, so an earlier
	 * source wins. It is called once at request start and once at end, and the opening check skips
	 * the end call when the start call filled everything.
	 */
	private static void getICMeasures(Object response, Object request, Object servletContext, RequestIdentifier reqIdentifier, boolean isReqStart) {

		if (reqIdentifier.capturedIcValues()) {
			return;
		}

		try {

			String urlSurrounded = reqIdentifier.getRootMinfo().getRawURL();


			// Reduces the captured raw URL to the request URI that every measure's URL patterns
			// are matched against.
			String rawURL = MeasureUtil.getRequestUriOnly(urlSurrounded);
			
			getStaticMeasures(response,request, servletContext, isReqStart, rawURL,reqIdentifier);

			if (reqIdentifier.capturedIcValues()) {
				return;
			}

			getSessionMeasures(response,request,servletContext, isReqStart,rawURL,reqIdentifier, urlSurrounded);

			if (reqIdentifier.capturedIcValues()) {
				return;
			}
			
			// Request-parameter measures have no start or end flag, so they are read on both calls
			// unless the values are already captured.
			getRequestParamMeasures(request,reqIdentifier,rawURL);


		} catch (Exception reqIde) {
			BTMLog.logger.warn("[IC_for_APM] Exception occured while processing IC Measures !!!.. {} ", reqIde);
		}

	}

	/**
	 * For each request-parameter measure, reads the named parameter when the URL matches one of
	 * its patterns, and stores it as username or business context. A field type 1 measure is
	 * skipped once a username exists, and a field type 2 measure once a business context exists.
	 * The loop ends when both are set.
	 */
	@SuppressWarnings("rawtypes")
	private static void getRequestParamMeasures(Object httpServletRequest, RequestIdentifier reqIdentifier,String rawURL) {

		Hashtable reqParamMeasureTable = MeasureUtil.getRequestParamMeasureTable();

		Enumeration reqParamMeasureEnum = reqParamMeasureTable.elements();

		while (reqParamMeasureEnum.hasMoreElements()) {

			Measure reqParamApmICMeasure = (Measure) reqParamMeasureEnum.nextElement();
			
			if(reqParamApmICMeasure == null)
			{
				continue;
			}
			
			int fieldType = reqParamApmICMeasure.getFieldType();

			// Re-read for each measure, because the previous measure may just have filled a value.
			boolean usernameValue = reqIdentifier.capturedIcUsernameValue();
			boolean bizContextValue = reqIdentifier.capturedIcBusinessContextValue();

			if (usernameValue && bizContextValue) {
				break;
			}
			
			if( (fieldType == 1 && usernameValue) || 
							(fieldType == 2 && bizContextValue )){
					continue;
					}
					
				String paramName = reqParamApmICMeasure.getSessionKey();
				String  measureId = reqParamApmICMeasure.getId();

				ArrayList measureUrlPatterns = reqParamApmICMeasure.getUrlPatterns();

				// Only the first matching pattern of a measure counts: the break after it leaves
				// the pattern loop whether or not a value was found.
				for (int i = 0 ; i < measureUrlPatterns.size(); i++) {

					String urlPattern = (String) measureUrlPatterns.get(i);
					
					if(rawURL != null && urlPattern != null && BTMUtils.patternMatch(rawURL,urlPattern)){
						
						BTMLog.logger.info("[IC_for_APM] Started to process HTTP Request parameter measure for the URL Pattern : {} & Parameter Name : {} [Measure id = {}] ",urlPattern, paramName,measureId);
						Object paramValue = getRequestParameter(httpServletRequest,paramName);
						BTMLog.logger.info("[IC_for_APM] Result of HTTP Request parameter measure for the URL Pattern : {} & Parameter Name : {} result = {} ",urlPattern, paramName,paramValue);

						if (paramValue != null ) {
							
							String actualValueStr = paramValue.toString();
							
							// The target slot follows isUserNameField; fieldType only decides the
							// skipping above.
							if(reqParamApmICMeasure.isUserNameField())
							{
								reqIdentifier.setIcUsername(actualValueStr);
								BTMLog.logger.debug("[IC_for_APM] Processed Request Parameter measure for the [Measure id = {}] Result : {} ",measureId, actualValueStr);
								break;
							}
							else
							{
							reqIdentifier.setIcBusinessContext(actualValueStr);
							BTMLog.logger.debug("[IC_for_APM] Processed Request Parameter measure for the [Measure id = {}] Result : {} ",measureId, actualValueStr);
							}

						}
						break;
					}
				}
			}
		}


	/**
	 * Calls getParameter(String) reflectively, so the request may be any object with a public
	 * getParameter(String). Returns null when the method is missing, the call fails or the
	 * parameter is absent.
	 */
	@SuppressWarnings("rawtypes")
	private static Object getRequestParameter(Object obj, String paramName) {
		
		Method paramMethod = null;
		Object retVal = null;
		try {

			paramMethod = obj.getClass().getMethod("getParameter", String.class); 

			paramMethod.setAccessible(true);
			retVal = paramMethod.invoke(obj, new String(paramName));

		} catch (Exception exx) {

			BTMLog.logger.warn("[IC_for_APM] Exception occured while processing getRequestParameter !!!.. {} ", exx);
			
			retVal = null;

		}

		return retVal;
	}


	/**
	 * For each static-method measure whose URL pattern matches, invokes the method only when the
	 * measure's fetch-on-start flag agrees with the phase. Returns early when the table is null or
	 * both IC values are set; exceptions are logged.
	 */
	@SuppressWarnings("rawtypes")
	private static void getStaticMeasures(Object response, Object request, Object servletContext, boolean isReqStart, String rawURL, RequestIdentifier currentReqIndentifier) {

		try {

			Hashtable staticMethodMeasureTable = MeasureUtil.getStaticMethodMeasures();

			if (staticMethodMeasureTable == null) {
				return;
			}

			Enumeration measureEnum = staticMethodMeasureTable.elements();
			
			while (measureEnum.hasMoreElements()) {

				Measure staticMethodApmICMeasure = (Measure) measureEnum.nextElement();
				
				if(staticMethodApmICMeasure == null)
				{
					continue;
				}
				
				int fieldType = staticMethodApmICMeasure.getFieldType();
				

				boolean usernameValue = currentReqIndentifier.capturedIcUsernameValue();

				boolean bizContextValue = currentReqIndentifier.capturedIcBusinessContextValue();

				// Once both username and business context are captured, no further static measure
				// can add anything.
				if (usernameValue && bizContextValue) {
					return;
				}
				
				if( (fieldType == 1 && usernameValue) || 
								(fieldType == 2 && bizContextValue )){
						continue;
						}
						
				ArrayList measureUrlPatterns = staticMethodApmICMeasure.getUrlPatterns();

				for (int i = 0; i < measureUrlPatterns.size(); i++) {

					String measureUrlPattern = (String) measureUrlPatterns.get(i);
					
					if(rawURL != null && measureUrlPattern != null && BTMUtils.patternMatch(rawURL,measureUrlPattern)){
						
						boolean isReqStartMeasure = staticMethodApmICMeasure.isFetchOnReqStart();
						String measureId = staticMethodApmICMeasure.getId();
						
						// Example: at request start, a matching measure whose isFetchOnReqStart is
						// false is not invoked; it runs at request end instead. In both phases the
						// first matching pattern ends the pattern loop.
						if (isReqStart && isReqStartMeasure) {
							
							BTMLog.logger.info("[IC_for_APM] Started to process IC static measure in the Start of the transaction [Measure id = {}]",measureId);

							getStaticMethodValue(request, servletContext, staticMethodApmICMeasure, currentReqIndentifier);
							BTMLog.logger.info("[IC_for_APM] Processed the IC static Measure in the Start of the transaction [Measure id = {}]",measureId);
						
						} 
						else if (!isReqStart && !isReqStartMeasure) {
							
							BTMLog.logger.info("[IC_for_APM] Started to process IC static measure in the End of the transaction [Measure id = {}]",measureId);

							getStaticMethodValue(request, servletContext, staticMethodApmICMeasure, currentReqIndentifier);
							BTMLog.logger.info("[IC_for_APM] Processed the IC static Measure in the End of the transaction [Measure id = {}]",measureId);

						}
						break;
					}
				}
			}

		} catch (Exception si) {

			BTMLog.logger.warn("Exception while processing Static method measure..{}" ,si);
		}

	}

	/**
	 * Reads session-attribute measures only while the response is not yet committed; a null
	 * response counts as not committed. Phase and skip rules are the same as in getStaticMeasures.
	 */
	@SuppressWarnings("rawtypes")
	private static void getSessionMeasures(Object response, Object request, Object servletContext, boolean isReqStart, String rawURL, RequestIdentifier currentRespIndentifier, String urlSurrounded) {

		try {

			Hashtable sessionMeasureTable = MeasureUtil.getSessionMeasures();

			// An empty table returns at once, before any reflective call on the response.
			if (sessionMeasureTable == null || sessionMeasureTable.size() <=0) {
				return;
			}

			boolean flag = false;

			if (response != null) {

				// getMethod throws instead of returning null when isCommitted is absent. The outer
				// catch then skips every session measure for this call.
				Method httpRespMethod = (response.getClass()).getMethod("isCommitted");

				if(httpRespMethod != null)
				{
					httpRespMethod.setAccessible(true);
	
					Object obj = httpRespMethod.invoke(response, TraceUtils.ARGS);
	
					if (obj != null) {
						flag = ((Boolean) obj).booleanValue();
					}
				}
			}
			
			// A committed response ends here, so session lookups happen only before the response
			// is committed.
			if(!flag)
			{
				Enumeration sessionMeasureEnum = sessionMeasureTable.elements();

				while (sessionMeasureEnum.hasMoreElements()) {
				

					Measure sessionApmICMeasure = (Measure) sessionMeasureEnum.nextElement();
					
					if(sessionApmICMeasure == null)
					{
						continue;
					}
					
					int fieldType = sessionApmICMeasure.getFieldType();
					

					boolean usernameValue = currentRespIndentifier.capturedIcUsernameValue();

					boolean bizContextValue = currentRespIndentifier.capturedIcBusinessContextValue();

					if (usernameValue && bizContextValue) {
						return;
					}
					
					if( (fieldType == 1 && usernameValue) || 
									(fieldType == 2 && bizContextValue )){
							continue;
							}
							
					ArrayList urlPatterns = sessionApmICMeasure.getUrlPatterns();

					for (int i = 0; i < urlPatterns.size(); i++) {

						String urlPattern = (String) urlPatterns.get(i);
						
						if(rawURL != null && urlPattern != null && BTMUtils.patternMatch(rawURL,urlPattern)){
							
							boolean isReqStartMeasure = sessionApmICMeasure.isFetchOnReqStart();
							String measureId = sessionApmICMeasure.getId();
							
							if (isReqStart && isReqStartMeasure) {
								
								BTMLog.logger.info("[IC_for_APM] Started to process IC Session Measure in the Start of the transaction [Measure id = {}]",measureId);

								getSesssionAttributeValue(response, request, sessionApmICMeasure, currentRespIndentifier);
								
								BTMLog.logger.info("[IC_for_APM] Processed the IC Session Measure in the Start of the transaction [Measure id = {}]",measureId);

							} 
							else if (!isReqStart && !isReqStartMeasure) {
								
								BTMLog.logger.info("[IC_for_APM] Started to process IC Session Measure in the End of the transaction [Measure id = {}]",measureId);

								getSesssionAttributeValue(response, request, sessionApmICMeasure, currentRespIndentifier);
								BTMLog.logger.info("[IC_for_APM] Processed the IC Session Measure in the End of the transaction [Measure id = {}]",measureId);
							}
							break;
						}
					}
				}
			}

		} catch (Exception se) {
			BTMLog.logger.warn("Exception while processing Session Attribute measure.. {}" ,se);

		}
	}

	/**
	 * Fetches the request's session through getSession with false, which in the servlet API
	 * returns only an existing session. It then reads the measure's key with getAttribute and
	 * stores the value's toString as username or business context. With no session or no
	 * attribute, nothing is set.
	 */
	@SuppressWarnings("rawtypes")
	private static void getSesssionAttributeValue(Object httpServletResponse, Object httpServletRequest, Measure sessionAttributeMeasure, RequestIdentifier currentRespIndentifier) {

		try {
			
			BTMLog.logger.info("[IC_for_APM] Started to get the Session value [Measure id = {}]",sessionAttributeMeasure.getId());
			
			String attrbuteName = sessionAttributeMeasure.getSessionKey();

			Object sessionvalue = null;
			String sessionvalueStr = null;

			if (httpServletRequest != null) {
				
				Class localsessionClass = null;
				Object sessionObject = null;

				// The method is looked up through MeasureUtil with the boolean signature; a null
				// result leaves the session unset and skips the attribute read.
				Method getSessionAttrMethod = MeasureUtil.getMethodFromClass(httpServletRequest.getClass(), "getSession", new Class[] { boolean.class }, true);

				if (getSessionAttrMethod != null) {

					getSessionAttrMethod.setAccessible(true);

					Object obj = getSessionAttrMethod.invoke(httpServletRequest, Boolean.FALSE);

					if (obj != null) {
						
						sessionObject = obj;
						localsessionClass = obj.getClass();

					}
				}

				if (localsessionClass != null) {

					Method attributeMethod = MeasureUtil.getMethodFromClass(localsessionClass,"getAttribute", new Class[] { String.class }, true);

					if (attributeMethod != null) {

						attributeMethod.setAccessible(true);

						// The attribute name comes from the measure's session key; any non-null
						// value is accepted and turned into a string.
						Object attrValue = attributeMethod.invoke(sessionObject,attrbuteName);

						if (attrValue != null) {
							sessionvalue = attrValue;
							
							sessionvalueStr = sessionvalue.toString();
							boolean isUserNameField = sessionAttributeMeasure.isUserNameField();

							if(sessionvalueStr != null)
							{
								if(isUserNameField)
								{
									currentRespIndentifier.setIcUsername(sessionvalueStr);
								}
								else
								{
									currentRespIndentifier.setIcBusinessContext(sessionvalueStr);
								}
							}
						}

					}

				}
				
				// Logs null as the value when no session or attribute was found.
				BTMLog.logger.debug("[IC_for_APM] Set the Session value for the Measure [Measure id= {}] ; Value = {}",sessionAttributeMeasure.getId(), sessionvalueStr);
			}
		}


		catch (Exception sessionException) {

			
			BTMLog.logger.warn("[IC_for_APM] Exception while getting Session values.. {} ", sessionException);


		}

	}

	/**
	 * Loads the configured class through the thread's context class loader and finds the named
	 * method. It calls that method with no receiver and stores the toString of the result as
	 * username or business context. Any failure is logged, and the identifier is left as it was.
	 */
	private static void getStaticMethodValue(Object httpServletRequest, Object servletContext, Measure staticMethodMeasure, RequestIdentifier reqIdentifier) {

		try {

			BTMLog.logger.info("[IC_for_APM] Started to get the Static method return value [Measure id = {}]",staticMethodMeasure.getId());
			
			String measureId = staticMethodMeasure.getId();
			
			// The default signature takes no parameters. A measure flagged isInputRequestObj
			// instead expects one Object parameter and receives the request.
			Class parameterTypes[] =   new Class[0];

			Object [] objects = new Object[0];
			
			if (staticMethodMeasure.isInputRequestObj()) {
				parameterTypes = new Class[] {Object.class };
				objects = new Object[] { httpServletRequest };
			}

			ClassLoader classLoader = null;
			// The context class loader is used only when a servlet context is given; otherwise
			// classLoader stays null and no class is loaded.
			if (servletContext != null) {
				try {
					
					ClassLoader currentContext = Thread.currentThread().getContextClassLoader();
					classLoader = currentContext;

				} catch (Exception classloaderException) {

					classLoader = null;

					BTMLog.logger.warn("[IC_for_APM] Exception occured while getting the Classloader, so it is set to null!!...{}",classloaderException);

				}
			}

			Class clazz = null;
			try {
				if (classLoader != null) {
					clazz = classLoader.loadClass(staticMethodMeasure.getClassName());
				}
			} catch (Exception clazzException) {
			
				BTMLog.logger.warn("[IC_for_APM] Couldn't able to load the configured class.. [Measure id = {}] & exception is {} ",measureId,clazzException);
				
			}
			
			Method staticMethod = MeasureUtil.getMethodFromClass(clazz,staticMethodMeasure.getMethodName(), parameterTypes, false);
		
			
			Object staticReturnedValue = null;

			if (staticMethod != null ) {

				try {
					
					staticMethod.setAccessible(true);

					// Class.toString on the void primitive yields "void", which the comparison
					// below relies on.
					String returnValueType = staticMethod.getReturnType().toString(); 
					
					if("void".equalsIgnoreCase(returnValueType))
					{
						BTMLog.logger.warn("[IC_For_APM] Invalid Measure; Method return type is VOID type [Measure id = {}]",measureId);
						// A void method can return no value, so the measure is removed through
						// MeasureUtil instead of being invoked.
						MeasureUtil.removeRuntimeInvalidMeasure(measureId,measureId, 2 );
					}
					else
					{
						// Invoking with a null target works only for static methods; an instance
						// method throws here, and the exception is logged.
						staticReturnedValue = staticMethod.invoke(null, objects);
					}
					
				} catch (Exception ste) {

										
					BTMLog.logger.warn("[IC_for_APM] Couldn't possible to invoke the declared Method for the [Measure id = {}] & exception is {}",measureId,ste);

				}
			}

			
			String staticValueStr = null;
			
			if (staticReturnedValue != null ) {
				
				
				try
				{
				    staticValueStr = staticReturnedValue.toString();
				}
				catch(Exception typeException)
	    	  	{
					staticValueStr  = null;				     
				    
					BTMLog.logger.warn("[IC_for_APM] Exception occured while performing type conversion for the [Measure id = {}] & exception is {}",measureId,typeException);
	    	  	}
				
				
				
				boolean isUserNameField = staticMethodMeasure.isUserNameField();

				if(staticValueStr != null)
				{
					if(isUserNameField)
					{
						reqIdentifier.setIcUsername(staticValueStr);
					}
					else
					{
						reqIdentifier.setIcBusinessContext(staticValueStr);
					}
				}
			}
			
			BTMLog.logger.debug("[IC_for_APM] Static Value for the configured method [Measure id = {}]  , Value =  {}",measureId,staticValueStr);

		} catch (Exception me) {

			
			BTMLog.logger.warn("[IC_for_APM] Exception while getting getStaticMeasure values : {} ", me);

		}

	}

	/**
	 * Writes the script through whichever output the identifier recorded: the writer if one was
	 * obtained, otherwise the output stream. Mixing the two on one servlet response throws
	 * IllegalStateException, so only the recorded one is used. With neither recorded, nothing is
	 * written.
	 */
	private static void injectRumScript(Object responseObject, RequestIdentifier requestIndentifier, String rumScript, String requestUri) {

		try {

			if (requestIndentifier.getWriterObj() != null) {
				
				writeRumScript(responseObject, rumScript, "getWriter", "println", new Class[] { String.class }, false);
				
			} else if (requestIndentifier.getOutputStreamObject() != null) {
				
				writeRumScript(responseObject, rumScript, "getOutputStream", "write", new Class[] { byte[].class }, true);
			}
			

		} catch (Exception e) {

			BTMLog.logger.warn("[MethodEventProcessor] [injectRumScript] Exception occured {} ", e);

		}

	}



	/**
	 * Obtains the writer or stream by calling the named getter on the response reflectively, then
	 * invokes the write method on it. Failures are logged and otherwise ignored.
	 */
	private static void writeRumScript(Object httpServletResponse, String script, String getterMethod, String writerMethod, Class[] paramType, boolean isBytes) {

		try {

			Method writerObjMethod = httpServletResponse.getClass().getMethod(getterMethod);

			writerObjMethod.setAccessible(true);
			Object localWriterObj = writerObjMethod.invoke(httpServletResponse, TraceUtils.ARGS);

			Method printWriteMethod = null;
			Method resetMethod = null;
			Object retObj = null;

			Object[] writerMethodArgs = null;

			if (isBytes) {
								
				// In byte mode the script is encoded with String.getBytes(), which uses the
				// platform default charset, and passed to OutputStream.write(byte[]); paramType is
				// not consulted here.
				printWriteMethod = OutputStream.class.getMethod(writerMethod, byte[].class);
				writerMethodArgs = new Object[] { script.getBytes() };
								
			} else {
				
				// Looking the method up on PrintWriter or OutputStream, rather than on the runtime
				// class, yields the public declared method, which invoke dispatches to the actual
				// writer object.
				printWriteMethod = PrintWriter.class.getMethod(writerMethod, paramType);
				writerMethodArgs = new Object[] { script };
				
			}

			printWriteMethod.setAccessible(true);
			retObj = printWriteMethod.invoke(localWriterObj, writerMethodArgs);

			BTMLog.logger.info("[MethodEventProcessor][writeRumScript] eGRum Script Injection Success using {} ", getterMethod);

			
		} catch (Exception ee) {

			BTMLog.logger.warn("[MethodEventProcessor][writeRumScript] Exception occured  when using {} {} ",getterMethod, ee);

		}
	}


	/**
	 * Sums thread CPU, blocked and waited times, then trims the CPU share so the sum does not
	 * exceed the root's execution time. It writes all three into the root props and returns the
	 * adjusted CPU time. A negative CPU reading is left out of the sum, and waited time is added
	 * only with a non-negative blocked time.
	 */
	static long getDiagnosisData(RequestIdentifier reqIdentifier, MethodInfo rootMinfo)
	{
		long cpuTime = reqIdentifier.getThreadCPUTime();
		long blockedTime = reqIdentifier.getThreadBlockedTime();
		long waitedTime = reqIdentifier.getThreadWaitedTime();


		long threadDiagnosisTime = 0;

		if(cpuTime >= 0)
		{
			threadDiagnosisTime = threadDiagnosisTime + cpuTime;
		}

		if(blockedTime >= 0)
		{
			threadDiagnosisTime = threadDiagnosisTime + blockedTime + waitedTime;
		}

		long exeTime = rootMinfo.getExecutionTime();

		if(threadDiagnosisTime > exeTime)
		{
			BTMLog.logger.info("Thread diagnosis time is higher than response time !!!! for the GUID {} ",reqIdentifier.getReqGUID());

			// Example: cpu 80, blocked 30, waited 10 and execution 100 give a total of 120 and an
			// extra of 20, so cpu becomes 60. With cpu 15 the trim is skipped and the total stays
			// above execution time.
			long extraTime	= threadDiagnosisTime - exeTime;
			// trim the surplus from the CPU time so the totals do not exceed the response time
			if(cpuTime >= extraTime)
			{
				cpuTime	= cpuTime - extraTime;
			}
		}

		Map props				= rootMinfo.getProperties();
		// The stored cpuTime is the trimmed value, while blocked and waited times are stored as
		// read.
		props.put("cpuTime", cpuTime);
		props.put("blockedTime", blockedTime);
		props.put("waitedTime", waitedTime);

		return cpuTime;
	}

	/**
	 * Ends a method on the identifier. Only when that ends the root and the root reports
	 * completion does it finish the request: thread-local cleanup, end time, diagnosis data,
	 * end-phase IC values, response-end work and publishing of the root MethodInfo. Any exception
	 * is logged and the identifier's memory freed.
	 */
	public static void rootEventEnded(RequestIdentifier reqIdentifier, boolean isDiscriptor,long endTime,Object response,Object request,Object servletContext){
		
		try{
			
			if(reqIdentifier == null){
				
				return;
			}
			
			BTMLog.logger.debug("{}    EventEnded    {}    {}    {}", reqIdentifier.getCurrentMinfo().getType(),reqIdentifier.getReqGUID(),reqIdentifier.getCurrentMinfo().getClassName(), reqIdentifier.getCurrentMinfo().getMethodName());

			// onMethodEnd returns false while the ended method is not the root, so most calls stop
			// here.
			boolean isRootMethodEnded = reqIdentifier.onMethodEnd(isDiscriptor, endTime);
			
			if(!isRootMethodEnded){
				return;
			}
			
			MethodInfo rootMinfo		= reqIdentifier.getRootMinfo();
			
			boolean reqEnd			= rootMinfo.isCompleted();
			
			// Both checks are needed: the ended method must be the root, and the root's MethodInfo
			// must report itself completed.
			if(reqEnd == false){
				
				return;
			}
			
			// Cleared before the remaining work, so later events on this thread no longer see the
			// request. The identifier stays usable through the local reference.
			removeObjectFromThreadLocal();
			

			
			reqIdentifier.recordEndTime();
			
			long calCPUTime = getDiagnosisData(reqIdentifier,rootMinfo);
				
			// Read again from the identifier, so these are the untrimmed values; only the CPU time
			// returned above is adjusted.
			long blockedTime			= reqIdentifier.getThreadBlockedTime();
			long waitedTime			= reqIdentifier.getThreadWaitedTime();
			
			Map props= rootMinfo.getProperties();
				
			String matchedPatterns	= rootMinfo.getUrlPatternsMatched();

			if(request != null)
			{
				// Needs the servlet request, which is also required for end-phase IC capture and
				// the CPC pattern update below.
				TraceUtils.updateSessionID(request, rootMinfo,reqIdentifier.getReqGUID() ,  reqIdentifier.getRequestURL());
				
				if(servletContext != null && MeasureUtil.isICExists())
				{
					getICMeasures(response, request, servletContext, reqIdentifier,false);
				}
				
				// updateCPCPattern may replace the matched patterns; the result goes to
				// calculateMinfo and, in the new model, into props under PS.
				matchedPatterns		= TraceUtils.updateCPCPattern(request, props, matchedPatterns, reqIdentifier.getReqGUID());

			}
				
				
			String requestType		= reqIdentifier.getRequestType();
			boolean isFirstReq		= reqIdentifier.isFirstNodeRequest();
			long executionTime		= rootMinfo.getExecutionTime();
			
			reqIdentifier.onEnd();
			
			
			// Without a response object there is no RUM injection, no status capture and no
			// integration cookie.
			if(response != null)
			{
				doResponseEnd(request,response, reqIdentifier, isDiscriptor, requestType, isFirstReq, executionTime,props);
			}

			// IC data gathered at start and end is merged into props before calculateMinfo runs.
			HashMap icData = reqIdentifier.getIcMeasureData();

			if (icData != null) {

				addICDetails(icData,props);
			}
					
			rootMinfo.calculateMinfo(reqIdentifier, true, matchedPatterns);

			boolean statusCode404Found = reqIdentifier.is404Code();
			
			if(!statusCode404Found){
				
				// Container discovery details are gathered from non-404 requests until TraceUtils
				// reports them sent.
				if(!TraceUtils.isDiscoveryDetailsSent()){
					TraceUtils.getContainerDetails(request,props);
				}
				
				boolean isKeyTransaction		= reqIdentifier.isKeyTransactionRequest();
				
				// Old model: results go straight into the URL pattern tables, and an unseen
				// pattern of a non-key request is first added to autoPatternTable, followed by
				// updateTables4Auto. New model: the flags are copied into props and the root
				// MethodInfo is queued on the ThreadPoolManager.
				if(PropsManager.isOldModel()){
					
					if(!isKeyTransaction)
					{
						String pattern		= rootMinfo.getUrlPatternsMatched();
						Object apExtObj		= PropsManager.autoPatternTable.get(pattern);
						
						if(apExtObj == null){
							PropsManager.autoPatternTable.put(pattern, pattern);
							UPDManager.updateTables4Auto();
							
						}
					}
					
					// Error or slow takes precedence over stalled; any other request counts toward
					// the all-URL details.
					if(rootMinfo.isErrorURL() || rootMinfo.isSlowURL()){
						addToUPD(rootMinfo, isFirstReq, isKeyTransaction, requestType, calCPUTime, blockedTime, waitedTime);
					}
					else if(rootMinfo.isStalled()){
						addStalledURLDetails(rootMinfo, isFirstReq, isKeyTransaction, requestType, calCPUTime, blockedTime, waitedTime);
						
					}else{
						updateAllUrlDetails(rootMinfo, isFirstReq, isKeyTransaction, requestType, calCPUTime, blockedTime, waitedTime);
					}
							
				}else{
					
					props.put("firstNode",isFirstReq);
					props.put("keyTransaction",isKeyTransaction);
					props.put("requestType",requestType);
					
					props.put("isStalled",rootMinfo.isStalled());
					props.put("isSlowURL",rootMinfo.isSlowURL());
					props.put("isErrorURL",rootMinfo.isErrorURL());
					props.put("isSQLPresent",rootMinfo.isSQLPresent());
					props.put("PS",matchedPatterns);
					
					ThreadPoolManager tpManager	 = ThreadPoolManager.getThreadPoolManager();
					tpManager.submitTask(rootMinfo);
					
					BTMLog.logger.info("REQUEST END !!! Details = GUID :{}, TYPE :{}, URL :{} , PATTERN :{} , EXE.TIME :{} ms " ,reqIdentifier.getReqGUID(),requestType,props.get("requestID"),matchedPatterns,executionTime);

					int metricQueueSize = tpManager.getQueueSize();
					BTMLog.logger.debug("eG Java BTM metrics are added into the queue & current queue size is {} ", metricQueueSize);
				}
				
				// In learning mode the method-count and fast-method maps go to a worker thread;
				// createWorkerThread ignores them when both are empty.
				if(LearningProperties.isLearningMode()){
					
					HashMap methodCountMap= reqIdentifier.getMethodCountMap();
					HashMap fastMethodMap = reqIdentifier.getFastMethodMap();
					createWorkerThread(methodCountMap, fastMethodMap);
				}
				
				reqIdentifier.freeMemory();
			}
			else{
				// A 404 request is only counted and logged by its requestID; it is neither
				// published nor used for discovery.
				String currentpattern	=(String)props.get("requestID");
				BTMLog.logger.warn("Status code 404 Found for the URL : {}  & GUID : {} ",currentpattern,reqIdentifier.getReqGUID());
				
				StatusCodeUtils.update404Counter(1.0, 0.0);
				reqIdentifier.freeMemory();
			}
			
			}catch(Exception e){
				
				// reqIdentifier is non-null here, because the null case returns before anything in
				// the try can throw.
				BTMLog.logger.warn("[MethodEventProcessor - rootEventEnded ] Exception {} ", e);
				
				reqIdentifier.freeMemory();
			}
		
	}
	
	/**
	 * Injects the configured RUM script at most once per request. Past the first two checks, every
	 * path sets the already-injected flag, so the decision is made only once. Injection needs RUM
	 * enabled, the identifier marked for injection, a non-empty script, no exception, no AJAX
	 * request, a known request URI, an HTML content type and an injectable tag.
	 */
	public static void doRUMInjection(RequestIdentifier reqIdentifier, boolean isDiscriptor)
	{
		
			Object responseObject						=  reqIdentifier.getResponseObject();
			
			// No response object is stored for async and JMS roots; here the flag is left unset.
			if(responseObject == null)
				return;
			
			if(reqIdentifier.isAlreadyRumScriptInjected())
			{
				return;
			}
			
			String requestUri			= (String) reqIdentifier.getRootMinfo().getProperties().get("RequestURI");
			
			boolean isRumEnabled		= RumPropsManager.isRumEnabled();
			
			if(!isRumEnabled || !reqIdentifier.isInjectRumScript() )
			{
				reqIdentifier.setAlreadyRumScriptInjected();
				return;
			}
			
			String rumScript = RumPropsManager.getRumScript();
			
			int scriptLength = rumScript.length();
			
			// An empty script is treated like disabled RUM for this request.
			if(scriptLength <= 0 )
			{
				BTMLog.logger.info("Specified RUM script is {}, So it will not be injected for the URL : {}",rumScript,requestUri);
				reqIdentifier.setAlreadyRumScriptInjected();
				return;
			}
			
			// isDiscriptor true marks an exception, per the log below; such responses and AJAX
			// calls get no script.
			if(isDiscriptor || reqIdentifier.isAjaxRequest())
			{
				BTMLog.logger.info("RUM script will not be injected for the URL : {} either EXCEPTION or AJAX call ",requestUri);
				reqIdentifier.setAlreadyRumScriptInjected();
				return;
			}
			
			if(requestUri == null)
			{
				reqIdentifier.setAlreadyRumScriptInjected();
				return;
			}
			
			if(reqIdentifier.getContentType() == RequestIdentifier.ContentType.TEXT_HTML){
				
				// Tags record whether the HTML response showed a doctype, html or body tag, per
				// the log below; without one the script is not written.
				if(reqIdentifier.getTags().isInject()){
					
					BTMLog.logger.info("Tag Found : {} presents for the URL : {}  is eligible for RUM Injection & contentType :  {} ",reqIdentifier.getTags(),requestUri,reqIdentifier.getContentTypeString());
				
					// With RUM-BTM integration enabled, a small script setting four window
					// variables is put before the RUM script: request GUID, execution time, JVM
					// GUID and an encoded session token.
					if (reqIdentifier.isRumBtmIntegrationEnabled()) {

						MethodInfo rootMinfo = reqIdentifier.getRootMinfo();
						long exeTime = rootMinfo.getExecutionTime();
						String reqGUID = reqIdentifier.getReqGUID();
						String jvmGUID = PropsManager.getJvmGUID();
						String sessionID = (String) rootMinfo.getProperties().get("SESSIONID");
						String userName ="-";
						
	 					// The username comes from IC data when captured; a missing key or null
	 					// value becomes "-".
	 					HashMap icData = reqIdentifier.getIcMeasureData();
						
	 					if(icData != null && icData.containsKey("Username"))
	 					{
						userName = (String) icData.get("Username");
	 					}
	 					
						if (userName == null) {

							userName = "-";
						}

						// Dummy UID
						
						String dummyID = reqIdentifier.getDummyUID();

						// Example: session ID "ABCDEFGHIJ" with dummy ID "xyz" becomes
						// "ABCDEFGxyzHIJ". IDs of seven characters or fewer, null or "-" are left
						// unchanged.
						if (sessionID != null && sessionID.length() > 7 && !sessionID.equals("-")) {
							
							String initalSessPart = sessionID.substring(0, 7);
							
							String remSessPart = sessionID.substring(7);
							
							sessionID = new StringBuilder(initalSessPart).append(dummyID).append(remSessPart).toString();
						} 
						else 
						{
							BTMLog.logger.info("[MethodEventProcessor] SessionID length should be greater than 7. SesssionID: {} ", sessionID);
						}

						// The token joins session ID and username with "#|#" and is encoded with
						// Base64Coder. The GUIDs are escaped with escapeJsString, and the
						// execution time is a number.
						String token = sessionID + "#|#" + userName;
						
						String encodeToken = Base64Coder.encodeString(token);

						StringBuilder builder = new StringBuilder();
						builder.append("<script> ");
						builder.append("window['").append("eg_btm_guid").append("']");
						builder.append("=");
						builder.append("'").append(escapeJsString(reqGUID)).append("'").append(";");
						
						builder.append("window['").append("eg_btm_exe_time").append("']");
						builder.append("=");
						builder.append("'").append(exeTime).append("'").append(";");
						
						builder.append("window['").append("eg_btm_node_guid").append("']");
						builder.append("=");
						builder.append("'").append(escapeJsString(jvmGUID)).append("'").append(";");

						builder.append("window['").append("eg_btm_session_id").append("']");
						builder.append("=");
						builder.append("'").append(encodeToken).append("'").append(";");
						
						builder.append("</script> ");

						String integrationScript = builder.toString();

						rumScript = integrationScript + rumScript;
					}
					
					injectRumScript(responseObject, reqIdentifier, rumScript, requestUri);
					
				}else{
					BTMLog.logger.info("Due to the absense of tags - <!doctype..> or <html> or <body> - RUM Injection not happens for the URL : {} & contentType  : {} TAG Status : {} ",requestUri,reqIdentifier.getContentTypeString(),reqIdentifier.getTags());
				}
			}else{
				
				BTMLog.logger.info("URL :{} is Not eligible for RUM Injection. Response content type is {} {} ",requestUri,reqIdentifier.getContentTypeString(),reqIdentifier.getContentType());
			}
			
			// Reached after an injection attempt or an ineligible response, so the checks above
			// run once per request.
			reqIdentifier.setAlreadyRumScriptInjected();

		
	}
	private static String escapeJsString(String value)
	{
		if(value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if(c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '/' || c == '\u2028' || c == '\u2029')
			{
				sb.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Response-end steps in order: RUM injection unless already done, HTTP status capture when
	 * configuration or a status-code test enables it, then the integration cookie with the final
	 * execution time.
	 */
	private static final void doResponseEnd(Object request,Object response, RequestIdentifier reqIdentifier,  boolean isDiscriptor, String requestType, boolean isFirstReq, long executionTime, Map props){
		
		if(!reqIdentifier.isAlreadyRumScriptInjected())
		{
			doRUMInjection(reqIdentifier, isDiscriptor);
		}
		
		if(PropsManager.captureHttpStatusCode() || OtherAPMTestConfiguration.isStatusCodeTestRunning())
		{
			captureStatusCode(reqIdentifier, props, response);
		}
		
		if (reqIdentifier.isRumBtmIntegrationEnabled()) 
		{
			doRumBtmIntegration(reqIdentifier, response, request, String.valueOf(executionTime),props);
		}
	}
	
	/**
	 * Stores STATUS in props only when the context's status-table check passes and the response
	 * yields a code. When that check passes, props must hold a Boolean under
	 * REDIRECTED_ERROR_PAGE, since it is unboxed.
	 */
	private static void captureStatusCode(RequestIdentifier reqIdentifier, Map props,Object response)
	{
			String context				= (String) props.get("CONTEXT");
			
			if(TraceUtils.getStatusTable(context))
			{
				Object objValue		= TraceUtils.getResponseDetails(response);
				
				boolean redirectedErrorPage		= (Boolean) props.get("REDIRECTED_ERROR_PAGE");
				
				if(objValue != null)
				{
					int statusCode = (Integer)objValue;
					
					// For an error URL, a 200 becomes 500 when a front-end exception was seen. For
					// other URLs, a redirected error page forces 200; otherwise a code inside
					// StatusCodeErrorRange marks the URL as an error.
					if(reqIdentifier.getRootMinfo().isErrorURL())
					{
						if(reqIdentifier.isFrontExceptionAvailable())
						{
							if(statusCode == 200)
							{
								statusCode = 500;
							}
						}
					}
					else
					{
						if(redirectedErrorPage)
						{
							statusCode = 200;
						}
						else
						{
							if(StatusCodeErrorRange.checkRange(statusCode))
							{
								reqIdentifier.getRootMinfo().setErrorURL(true);
							}
						}
					}
					
					props.put("STATUS", statusCode);
				}
			}
	}

	/**
	 * Ends the current method and does nothing more; unlike rootEventEnded, it runs none of the
	 * request-finishing steps. The log reads the current MethodInfo first, so it names the method
	 * being closed.
	 */
	public static void eventEnded(RequestIdentifier reqIdentifier,boolean isDiscriptor,long endTime){

		try{
			
			if(reqIdentifier != null){
				
				BTMLog.logger.debug("{}    EventEnded    {}    {}    {} ",reqIdentifier.getCurrentMinfo().getType(), reqIdentifier.getReqGUID(),reqIdentifier.getCurrentMinfo().getClassName(), reqIdentifier.getCurrentMinfo().getMethodName());

				reqIdentifier.onMethodEnd(isDiscriptor, endTime);
			}
			
		}
		catch(Exception e){
			
			BTMLog.logger.warn("[MethodEventProcessor - eventEnded ] Exception ",e);
		}
		
	}
	
	/**
	 * Same as the three-argument form, then records the query of the prepared or callable
	 * statement object on the identifier.
	 */
	@SuppressWarnings("rawtypes")
	public static void eventEnded(RequestIdentifier reqIdentifier, boolean isDiscriptor,long endTime,Object preparedStmtObj,String query){
		
		
		try{
		
		if(reqIdentifier != null){

			BTMLog.logger.debug("{}    EventEnded    {}    {}    {}", reqIdentifier.getCurrentMinfo().getType(),reqIdentifier.getReqGUID(),reqIdentifier.getCurrentMinfo().getClassName(), reqIdentifier.getCurrentMinfo().getMethodName());
			reqIdentifier.onMethodEnd(isDiscriptor, endTime);

			reqIdentifier.addPrepareOrCallableStmtQuery(preparedStmtObj, query);
		}
		
		}catch(Exception e){
			
			BTMLog.logger.warn("[MethodEventProcessor - eventEnded ] Exception {} ",e);
		}
	}

	/**
	 * Copies the captured username and business context from IC data into props. A username with a
	 * session ID other than "-" also links user and session: through BTMDiscovery in the old
	 * model, or as a two-element array under sessionUserMapping otherwise.
	 */
	private static void addICDetails(HashMap icData,Map props) {

		
		if(icData == null)
		{
			return;
		}
		
		String usernameValue = null;
		
		try
		{
			usernameValue = (String) icData.get("Username");
			
			if(usernameValue != null)
			{
				String sessionID = (String) props.get("SESSIONID");

				if(!sessionID.equals("-"))
				{
					if(PropsManager.isOldModel())
					{
						BTMDiscovery.addUserSessionDetails(usernameValue, sessionID);
					}
					else
					{
						String details [] = {usernameValue, sessionID};
						props.put("sessionUserMapping", details);
					}
				}
				props.put("Username", usernameValue);
			}
			
			String businessContext = (String) icData.get("BusinessContext");
			
			if(businessContext != null)
			{
				props.put("BusinessContext", businessContext);
			}
			
		}
		catch(Exception icException)
		{
			BTMLog.logger.warn("[IC_For_APM] Error while setting IC values... {} ",icException);
		}
		
	}
	
	/**
	 * Hands the two maps to an EgWorkerThread on the shared learning executor. It does nothing
	 * when both are null or both empty; one null and one non-empty map still submits.
	 */
	public static void createWorkerThread(HashMap coherenceCutoffsTable, HashMap overCutoffMethods)
	{
		if(coherenceCutoffsTable == null && overCutoffMethods == null)
		{
			return;
		}
		
		int size1		= 0;
		int size2		= 0;
		
		if(coherenceCutoffsTable != null)
		{
			size1	= coherenceCutoffsTable.size();
		}
		
		if(overCutoffMethods != null)
		{
			size2	= overCutoffMethods.size();
		}
		
		if(size1 == 0 && size2 == 0)
		{
			return;
		}
		
		EgWorkerThread obj	= new EgWorkerThread(coherenceCutoffsTable, overCutoffMethods);
		
		EgThreadPoolExecutor.getExecutor().execute(obj);
		
	}
		
	/**
	 * Ends a POJO method like eventEnded, but without the debug log.
	 */
	public static void pojoEventEnded(RequestIdentifier reqIden ,boolean isDiscriptor,long endTime){
		
		try{
			
			if(reqIden != null){
				reqIden.onMethodEnd(isDiscriptor, endTime);
			}
			
		}catch(Exception e){
			
			BTMLog.logger.warn("[MethodEventProcessor - pojoEventEnded ] Exception {} ",e);
		}

		
	}
	
	/**
	 * Adds the request to its pattern's URLPatternData in the key or non-key table; a pattern
	 * missing from the table is ignored. On any exception the MethodInfo's URL tree is cleared.
	 */
	private static void updateAllUrlDetails(MethodInfo minfo,boolean isFirstReq,boolean isKeyTransaction,String requestType,long calCPUTime ,long blockedTime,long blockedCount)
	{
		try 
		{
		    long exeTime	= minfo.getExecutionTime();
			
			BTMLog.logger.info(" URL {} : {} ms & matched patterns : {} ",minfo.getProperties().get("requestID"),exeTime,minfo.getUrlPatternsMatched());
		
		    String 	pattern		= minfo.getUrlPatternsMatched();
		
			Hashtable 	updWC		= UPDManager.getUPDTblWC(isKeyTransaction);
			Object			updTblWCObj	= updWC.get(pattern);
		
			if(updTblWCObj != null)
			{
			
				URLPatternData apmUPDWC	=(URLPatternData) updTblWCObj;
			    apmUPDWC.updateAllUrlCount(minfo, isFirstReq, requestType, calCPUTime, blockedTime, blockedCount);
			}
			
		}catch (Exception e) 
		{
			if(minfo != null)
				minfo.clearURLTree();
		}
		
	}
	
	/**
	 * Records an error or slow request through addURLInfo on the pattern's entry, with the same
	 * lookup and failure handling as updateAllUrlDetails.
	 */
	private static void addToUPD(MethodInfo minfo, boolean isFirstReq, boolean isKeyTransaction, String requestType, long blockedTime, long waitedTime, long executionTime) {
		
		try{
			
			BTMLog.logger.info(" URL {} : {} ms & matched patterns : {} ",minfo.getProperties().get("requestID"),minfo.getExecutionTime(),minfo.getUrlPatternsMatched());
			
			String 		pattern				= minfo.getUrlPatternsMatched();
		
			Hashtable 	updTblWC			= UPDManager.getUPDTblWC(isKeyTransaction);
			Object			 updTblWCObj		= updTblWC.get(pattern);
		
			if(updTblWCObj != null)
			{
			
				URLPatternData apmUPDWC	= (URLPatternData) updTblWCObj;
				apmUPDWC.addURLInfo(minfo, isFirstReq, requestType, blockedTime, waitedTime, executionTime);
			}
		
		
		}catch(Exception e){


			if(minfo != null)
				minfo.clearURLTree();
		}

	}
	
	/**
	 * Records a stalled request through addStalledURLInfo on the pattern's entry, with the same
	 * lookup and failure handling as updateAllUrlDetails.
	 */
	private static void addStalledURLDetails(MethodInfo minfo, boolean isFirstReq,  boolean isKeyTransaction, String requestType, long blockedTime,long waitedTime,long executionTime){
		 
		 
		try {
			
			BTMLog.logger.info(" Stalled URL {} : {} ms & matched patterns : {} ",minfo.getProperties().get("requestID"),minfo.getExecutionTime(),minfo.getUrlPatternsMatched());
			
			String pattern							= minfo.getUrlPatternsMatched();
			Hashtable updTblWC						= UPDManager.getUPDTblWC(isKeyTransaction);
			Object updTblWCObj					= updTblWC.get(pattern);
		
			if(updTblWCObj != null)
			{
			
				URLPatternData apmUPDWC		= (URLPatternData) updTblWCObj;
				apmUPDWC.addStalledURLInfo(minfo, isFirstReq, requestType, blockedTime, waitedTime, executionTime);
			}
			
		}catch (Exception e) {
			
			
			if(minfo != null)
				minfo.clearURLTree();
		}

	}
	
	/**
	 * Reports a stalled request, taking request type and key flag from the identifier. In the old
	 * model it writes to the pattern table and then starts the learning worker without checking
	 * learning mode. Otherwise it fills the same flag props as rootEventEnded and queues the
	 * MethodInfo.
	 */
	public static void addStalledURLDetails(MethodInfo minfo, boolean isFirstReq, RequestIdentifier currentIdentifier, long blockedTime,long waitedTime,long executionTime){
		 

		if(PropsManager.isOldModel())
		{
			try {
				
				BTMLog.logger.info(" Stalled URL {} : {} ms & matched patterns : {} ",minfo.getProperties().get("requestID"),minfo.getExecutionTime(),minfo.getUrlPatternsMatched());
				
				String requestType						= currentIdentifier.getRequestType();
				boolean isKeyTransaction				= currentIdentifier.isKeyTransactionRequest();
				
				String pattern							= minfo.getUrlPatternsMatched();
				Hashtable updTblWC						= UPDManager.getUPDTblWC(isKeyTransaction);
				Object updTblWCObj						= updTblWC.get(pattern);
			
				if(updTblWCObj != null)
				{
				
					URLPatternData apmUPDWC				= (URLPatternData) updTblWCObj;
					apmUPDWC.addStalledURLInfo(minfo, isFirstReq, requestType, blockedTime, waitedTime, executionTime);
				}
				
			}catch (Exception e) {
				
				
				if(minfo != null)
					minfo.clearURLTree();
			}

			createWorkerThread(currentIdentifier.getMethodCountMap(), currentIdentifier.getFastMethodMap());
		}
		else
		{
			
			
			Map props = minfo.getProperties();
			
			String requestType						= currentIdentifier.getRequestType();
			boolean isKeyTransaction				= currentIdentifier.isKeyTransactionRequest();
			
			props.put("firstNode",isFirstReq);
			props.put("keyTransaction",isKeyTransaction);
			props.put("requestType",requestType);
			
			props.put("isStalled",minfo.isStalled());
			props.put("isSlowURL",minfo.isSlowURL());
			props.put("isErrorURL",minfo.isErrorURL());
			props.put("isSQLPresent",minfo.isSQLPresent());
			// Stores the pattern matched on the MethodInfo itself, whereas rootEventEnded stores
			// the possibly CPC-updated list.
			props.put("PS",minfo.getUrlPatternsMatched());
			
			BTMLog.logger.info(" Stalled URL {} : {} ms & matched patterns : {} ",minfo.getProperties().get("requestID"),minfo.getExecutionTime(),minfo.getUrlPatternsMatched());
			
			ThreadPoolManager threadMngr	 = ThreadPoolManager.getThreadPoolManager();
			threadMngr.submitTask(minfo);
			int metricQueueSize = threadMngr.getQueueSize();
			BTMLog.logger.debug(" Added Stalled Minfo into the queue. Queue size is : {} ", metricQueueSize);
		}

	}

	/**
	 * Builds props for an async child root by copying eleven request keys from the parent's root
	 * props, with "-" for each missing key. It adds THREAD (name[id]) and Thread_GUID (the parent
	 * GUID); other parent keys are not carried over.
	 */
	private static HashMap getCurrentThreadProps( Map threadProps, String threadDetails, String parentGuid) {

		
 		HashMap threadPropsMap = new HashMap();
		
 		String requestID		= (String) threadProps.get("requestID");
 		String requestURL		= (String) threadProps.get("RequestURI");
 		String context			= (String) threadProps.get("CONTEXT");
 		String remoteHost		= (String) threadProps.get("remoteHost");
 		String queryString		= (String) threadProps.get("QUERYSTRING");
 		String sessionID		= (String) threadProps.get("SESSIONID");
 		String referer			= (String)threadProps.get("REFERER");
 		String deviceName		= (String)threadProps.get("DEVICE");
 		String osName			= (String)threadProps.get("OS");
 		String browser			= (String) threadProps.get("BROWSER");
 		String utc				= (String) threadProps.get("UTC");

 		if(requestID == null)
 			requestID	= "-";
 		
 		if(requestURL == null)
 			requestURL	= "-";
 		
 		if(context == null)
 			context	= "-";
 		
 		if(remoteHost == null)
 			remoteHost	= "-";
 		
 		if(queryString == null)
 			queryString	= "-";
 		
 		if(sessionID == null)
 			sessionID	= "-";
 		
 		if(referer==null)
 			referer="-";

 		if(deviceName==null)
 			deviceName="-";
 		
 		if(osName==null)
 			osName="-";
 		
 		if(browser==null)
 			browser="-";
 		
 		if(utc==null)
 			utc="-";
 		
 		threadPropsMap.put("requestID", requestID);
 		threadPropsMap.put("RequestURI", requestURL);
 		threadPropsMap.put("CONTEXT", context);
 		threadPropsMap.put("remoteHost", remoteHost);
 		threadPropsMap.put("QUERYSTRING", queryString);
 		threadPropsMap.put("SESSIONID", sessionID);
 		threadPropsMap.put("REFERER", referer);
 		threadPropsMap.put("DEVICE", deviceName);
 		threadPropsMap.put("OS", osName);
 		threadPropsMap.put("BROWSER", browser);
 		threadPropsMap.put("UTC", utc);
 		threadPropsMap.put("THREAD", threadDetails);
 		threadPropsMap.put("Thread_GUID", parentGuid);
 		

		return threadPropsMap;
	}

	/**
	 * Publishes a new root identifier in both thread locals and attaches the response, which is
	 * null for async and JMS roots. It resets the block flags: in monitoring mode 2 the pojo flag
	 * is null, otherwise a fresh false flag, and the sql flag is a fresh false flag.
	 * removeObjectFromThreadLocal undoes all of it.
	 */
	private static void initialTLValues(RequestIdentifier reqIden,Object response)
	{
		reqIdTL.set(reqIden);
		inheritReqIdTL.set(reqIden);
		reqIden.setResponseObject(response);
		
		if(PropsManager.getMonitoringMode() == 2)
		{
			RootTracer.pojoBlockLocal.set(null);
		}
		else
		{
			BTMPojoBoolean rootFlag = new BTMPojoBoolean();
			rootFlag.setPojoFlag(false);
			RootTracer.pojoBlockLocal.set(rootFlag);
		}
		
		BTMSqlBoolean rootSqlFlag = new BTMSqlBoolean();
		rootSqlFlag.setSqlFlag(false);
		RootTracer.sqlBlockLocal.set(rootSqlFlag);
		
	}
	
	/**
	 * Sets the integration cookie from the request GUID, request URI, AJAX flag, session ID,
	 * username and dummy UID. exeTime is "-" at request start and the execution time as a string
	 * at the end.
	 */
	private static void doRumBtmIntegration(RequestIdentifier reqIndentifier,Object response,Object request, String exeTime,Map props)
	{
		String requestGUID			= reqIndentifier.getReqGUID();
		String requestUri			= MeasureUtil.getRequestUriOnly(reqIndentifier.getRootMinfo().getRawURL());
		boolean ajaxFlag			= reqIndentifier.isAjaxRequest();
		String sessionID 			= (String) props.get("SESSIONID");
		
		String userName				= "-";
		
		 HashMap icData = reqIndentifier.getIcMeasureData();
		 
		if(icData != null)
		{
			// A username is taken only when IC data holds the key; a stored null still falls back
			// to "-".
			if(icData.containsKey("Username"))
	 		{
				  userName = (String) icData.get("Username");
				  
				  if(userName == null)
				  {
					  userName 	= "-";
				  }
	 		}
			
		}
		
			
		RumBtmIntegrationHelper.setIntegrationCookie(response,request,requestGUID,exeTime,
				requestUri,ajaxFlag,sessionID,userName,reqIndentifier.getDummyUID());
		
	}
	
}
