package com.eg.agent.trace;

import com.eg.agent.Utilities;
import com.eg.agent.trace.utils.DataBaseUtils;
import com.eg.agent.trace.utils.ExceptionUtils;
import com.eg.agent.trace.utils.HtmlTagChecker;
import com.eg.agent.trace.utils.TraceUtils;
import com.eg.jtm.BTMDiscovery;
import com.eg.jtm.BTMLog;
import com.eg.jtm.BTMPojoBoolean;
import com.eg.jtm.BTMSqlBoolean;
import com.eg.jtm.BTMUtils;
import com.eg.jtm.MethodEventProcessor;
import com.eg.jtm.MethodInfo;
import com.eg.jtm.PropsManager;
import com.eg.jtm.RequestIdentifier;
import com.eg.jtm.RumPropsManager;
import com.eg.jtm.UPDManager;
import com.eg.org.objectweb.asm.Opcodes;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import sun.rmi.transport.StreamRemoteCall;
import sun.rmi.transport.tcp.TCPEndpoint;

/**
 * Static hooks run at the beginning and end of instrumented methods. Each public hook catches
 * Throwable and only logs it, so nothing propagates into the instrumented code. Most begin hooks
 * return false without recording when there is no RequestIdentifier on this thread or its pointcut
 * limit is reached. End hooks act only when the matching begin returned true, and pass errorType
 * ATHROW on as the error flag.
 */
public class RootTracer {
	private RootTracer() {}

	/**
	 * Each overload wraps the value in a one-element list, autoboxing primitives, and hands it to
	 * TraceUtils.setMeasureValue. Nothing happens without a request, or once capturedIcValues
	 * reports true for it; later calls in that request then return at once.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static final void measureMethodBegin(Object measureValue, String componentId, String measureValueSig) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			if (requestIdentifier.capturedIcValues()) {
				return;
			}

			List measurements = new ArrayList();
			measurements.add(measureValue);
			BTMLog.logger.info("[IC_for_APM] Going to set value of type Object; [Measure id = {}] : Value = {}", componentId, measureValue);
			TraceUtils.setMeasureValue(measurements, componentId, measureValueSig, requestIdentifier);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [measureMethodBegin - Object] - {} ", e);
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public static final void measureMethodBegin(String measureValue, String componentId, String measureValueSig) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			if (requestIdentifier.capturedIcValues()) {
				return;
			}
			List measurements = new ArrayList();
			measurements.add(measureValue);
			BTMLog.logger.info("[IC_for_APM] Going to set value of type String; [Measure id = {}] : Value = {}", componentId, measureValue);
			TraceUtils.setMeasureValue(measurements, componentId, measureValueSig, requestIdentifier);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [measureMethodBegin - String] - {} ", e);
		}
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static final void measureMethodBegin(boolean measureValue, String componentId, String measureValueSig) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			if (requestIdentifier.capturedIcValues()) {
				return;
			}
			List measurements = new ArrayList();
			measurements.add(measureValue);
			BTMLog.logger.info("[IC_for_APM] Going to set value of type Boolean; [Measure id = {}] : Value = {}", componentId, measureValue);
			TraceUtils.setMeasureValue(measurements, componentId, measureValueSig, requestIdentifier);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [measureMethodBegin - boolean] - {} ", e);
		}
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static final void measureMethodBegin(byte measureValue, String componentId, String measureValueSig) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			if (requestIdentifier.capturedIcValues()) {
				return;
			}
			List measurements = new ArrayList();
			measurements.add(measureValue);
			BTMLog.logger.info("[IC_for_APM] Going to set value of type Byte; [Measure id = {}] : Value = {}", componentId, measureValue);
			TraceUtils.setMeasureValue(measurements, componentId, measureValueSig, requestIdentifier);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [measureMethodBegin - byte] - {} ", e);
		}
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static final void measureMethodBegin(byte[] measureValue, String componentId, String measureValueSig) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			if (requestIdentifier.capturedIcValues()) {
				return;
			}
			List measurements = new ArrayList();
			measurements.add(measureValue);
			BTMLog.logger.info("[IC_for_APM] Going to set value of type Byte Array; [Measure id = {}] : Value = {}", componentId, measureValue);
			TraceUtils.setMeasureValue(measurements, componentId, measureValueSig, requestIdentifier);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [measureMethodBegin - byte[]] - {} ", e);
		}
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static final void measureMethodBegin(char measureValue, String componentId, String measureValueSig) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			if (requestIdentifier.capturedIcValues()) {
				return;
			}
			List measurements = new ArrayList();
			measurements.add(measureValue);
			BTMLog.logger.info("[IC_for_APM] Going to set value of type Char; [Measure id = {}] : Value = {}", componentId, measureValue);
			TraceUtils.setMeasureValue(measurements, componentId, measureValueSig, requestIdentifier);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [measureMethodBegin - char] - {} ", e);
		}
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static final void measureMethodBegin(int measureValue, String componentId, String measureValueSig) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			if (requestIdentifier.capturedIcValues()) {
				return;
			}
			List measurements = new ArrayList();
			measurements.add(measureValue);
			BTMLog.logger.info("[IC_for_APM] Going to set value of type Int; [Measure id = {}] : Value = {}", componentId, measureValue);
			TraceUtils.setMeasureValue(measurements, componentId, measureValueSig, requestIdentifier);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [measureMethodBegin - int] - {} ", e);
		}
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static final void measureMethodBegin(long measureValue, String componentId, String measureValueSig) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			if (requestIdentifier.capturedIcValues()) {
				return;
			}
			List measurements = new ArrayList();
			measurements.add(measureValue);
			BTMLog.logger.info("[IC_for_APM] Going to set value of type Long; [Measure id = {}] : Value = {}", componentId, measureValue);
			TraceUtils.setMeasureValue(measurements, componentId, measureValueSig, requestIdentifier);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [measureMethodBegin - long] - {} ", e);
		}
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static final void measureMethodBegin(short measureValue, String componentId, String measureValueSig) {		
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			if (requestIdentifier.capturedIcValues()) {
				return;
			}
			List measurements = new ArrayList();
			measurements.add(measureValue);
			BTMLog.logger.info("[IC_for_APM] Going to set value of type Short; [Measure id = {}] : Value = {}", componentId, measureValue);
			TraceUtils.setMeasureValue(measurements, componentId, measureValueSig, requestIdentifier);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [measureMethodBegin - short] - {} ", e);
		}
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static final void measureMethodBegin(double measureValue, String componentId, String measureValueSig) {
		try {		
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			if (requestIdentifier.capturedIcValues()) {
				return;
			}
			List measurements = new ArrayList();
			measurements.add(measureValue);
			BTMLog.logger.info("[IC_for_APM] Going to set value of type Double; [Measure id = {}] : Value = {}", componentId, measureValue);
			TraceUtils.setMeasureValue(measurements, componentId, measureValueSig, requestIdentifier);		
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [measureMethodBegin - double] - {} ", e);
		}
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static final void measureMethodBegin(float measureValue, String componentId, String measureValueSig) {
		try {		
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			if (requestIdentifier.capturedIcValues()) {
				return;
			}
			List measurements = new ArrayList();
			measurements.add(measureValue);
			BTMLog.logger.info("[IC_for_APM] Going to set value of type Float; [Measure id = {}] : Value = {}", componentId, measureValue);
			TraceUtils.setMeasureValue(measurements, componentId, measureValueSig, requestIdentifier);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [measureMethodBegin - float] - {} ", e);
		}
	}
	
	/**
	 * Method executed at the end of methods of classes
	 *  
	 * -- javax/servlet/jsp/JspWriter : getOut 
	 * 
	 * This method associates java/io/Writer objects with RequestIdentifier objects.
	 * jspWriterWriteEnd method based on this association takes decisions.
	 * 
	 * 
	 * @param o1 : writer object to associate with the request
	 * @param o2 : second argument, not used
	 * @param signature 
	 * @param methodName
	 * @param className
	 * 
	 */

	@SuppressWarnings("rawtypes")
	public static final void getOutEnd(Object o1, Object o2, String signature, String className, String methodName) {
		// A null writer leaves any existing association unchanged.
		try {
			if (o1 == null) {
				return;
			}
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			
			// A writer and an output stream are never associated at the same time: obtaining one
			// clears the other. Only the most recently obtained channel of this request is scanned
			// for HTML tags.
			requestIdentifier.setWriterObj(o1);
			requestIdentifier.setOutputStreamObject(null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][getOutEnd] - {} ", e);
		}
	}
	
	/**
	 * Method executed at the end of methods of classes
	 *  
	 * -- com/servlet/jsp/JspWriter : write 
	 * 
	 * This method checks the html tag. 
	 * 
	 * 
	 * 
	 * @param jObj : javax/servlet/jsp/JspWriter object
	 * @param strValue : String 
	 * @param signature 
	 * @param methodName
	 * @param className
	 * 
	 */

	@SuppressWarnings("rawtypes")
	public static final void jspWriterWriteEnd(Object jObj, String strValue, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			// This is an identity comparison. Only writes on the exact object that was registered
			// are scanned; a wrapper around it does not match.
			if (requestIdentifier == null || requestIdentifier.getWriterObj() != jObj) {
				return;
			}
			
			//checks whether the taglib found or not
			if (requestIdentifier.getTags().isTagFound()) {
				// Once the tag is found, every later write for this request returns here without
				// scanning.
				return;
			}
			
			HtmlTagChecker.checkTag(requestIdentifier, strValue);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][jspWriterWriteEnd] - {} ", e);
		}
	}
	
	/**
	 * Method executed at the end of methods of classes
	 *  
	 * -- javax/servlet/ServletResponse : getWriter 
	 * 
	 * This method associates java/io/Writer objects with RequestIdentifier objects. 
	 * intWriterEnd and printWriterEnd methods based on this association take decisions. 
	 * 
	 * 
	 * @param writerObj : java/io/Writer object
	 * @param signature 
	 * @param methodName
	 * @param className
	 * 
	 */

	@SuppressWarnings("rawtypes")
	public static final void getWriterMethodEnd(Object writerObj, String signature, String className, String methodName) {
		try {
			if (writerObj == null) {
				return;
			}
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			requestIdentifier.setWriterObj(writerObj);
			requestIdentifier.setOutputStreamObject(null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][getWriterMethodEnd] - {} ", e);
		}
	}
	
	/**
	 * Method executed at the end of methods of classes
	 *  
	 * -- java/io/Writer : write(int)
	 * 
	 * This method checks the html tag. 
	 * 
	 * 
	 * 
	 * @param jObj : java/io/Write object
	 * @param chValue : Character
	 * @param signature 
	 * @param methodName
	 * @param className
	 * 
	 */

	@SuppressWarnings("rawtypes")
	public static final void intWriterEnd(Object jObj, int chValue, String signature, String className, String methodName) {
		try {
			
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null || requestIdentifier.getWriterObj() != jObj) {
				return;
			}
			
			//checks whether the taglib found or not
			if (requestIdentifier.getTags().isTagFound()) {
				return;
			}
			
			// Until a builder exists, only '<' starts one; once it exists every character is
			// appended. So writing '<', 'p', '>' one char at a time leaves "<p>" to be checked.
			if (requestIdentifier.getTemplateBuilder() == null && chValue != '<') {
				return;
			}
			char ch = (char) chValue;
			
			if (requestIdentifier.getTemplateBuilder() == null) {
				//Potential Html tag to be a template
				//We create a new template builder and point it to the potential tag
				//Further building the template from subsequent writes will happen on this tag
				requestIdentifier.createNewTemplateBuilder(String.valueOf(ch));
			} else {
				//We are already building Html Template, at this point we can have another new line 
				//or the template which has just been built is nothing but Html tag.
				requestIdentifier.getTemplateBuilder().append(String.valueOf(ch));
				if (chValue == '>') {
					//Current chValue is '>' and we have substantial word to decide this tag as html tag.
					HtmlTagChecker.checkTag(requestIdentifier, requestIdentifier.getTemplateBuilder().toString());
					// The builder is reset to empty rather than null, so the next kept character
					// is appended instead of starting a new builder.
					requestIdentifier.createNewTemplateBuilder("");
					return;
				}
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][intWriterEnd] - {} ", e);
		}
	}
	
	/**
	 * Method executed at the end of methods of classes
	 *  
	 * -- java/io/Writer : write(char[]) or write(String)
	 * 
	 * This method checks the html tag. 
	 * 
	 * 
	 * 
	 * @param jObj : java/io/Write object
	 * @param strValue : String or char[]
	 * @param signature 
	 * @param methodName
	 * @param className
	 * 
	 */

	@SuppressWarnings("rawtypes")
	public static final void printWriterEnd(Object jObj, Object strValue, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null || requestIdentifier.getWriterObj() != jObj) {
				return;
			}
			//checks whether the taglib found or not
			if (requestIdentifier.getTags().isTagFound()) {
				return;
			}
			
			String strData = null;
			
			// Any non-String is cast to char[]. A null or a different type throws, and the outer
			// catch only logs it.
			if (strValue instanceof String) {
				strData = strValue.toString();
				
			} else {
				char[] charValue = (char[]) strValue;
				strData = new String(charValue);
			}
			
			HtmlTagChecker.checkTag(requestIdentifier, strData);
			 
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][printWriterEnd] - {} ", e);
		}
	}
	
	/**
	 * Method executed at the end of methods of classes
	 *  
	 * -- javax/servlet/ServletResponse : getOutputStream
	 * 
	 * This method associates output stream objects with RequestIdentifier objects. 
	 * outputStreamWriterEnd based on this association take decisions.
	 * 
	 * 
	 * @param outObj : output stream object
	 * @param signature 
	 * @param methodName
	 * @param className
	 * 
	 */

	@SuppressWarnings("rawtypes")
	public static final void getOutputStreamMethodEnd(Object outObj, String signature, String className, String methodName) {
		try {
			if (outObj == null) {
				return;
			}
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			// This mirrors getWriterMethodEnd: clearing the writer makes the writer hooks stop
			// matching.
			requestIdentifier.setOutputStreamObject(outObj);
			requestIdentifier.setWriterObj(null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][getOutputStreamMethodEnd] - {} ", e);
		}
	}
	
	/**
	 * Method executed at the end of methods of classes
	 *  
	 * -- javax/servlet/ServletOutputStream : write(byte[])
	 * 
	 * This method checks the html tag. 
	 * 
	 * 
	 * 
	 * @param outPutStrObj : output stream object
	 * @param objValue : byte[] written
	 * @param signature 
	 * @param methodName
	 * @param className
	 * 
	 */

	@SuppressWarnings("rawtypes")
	public static final void outputStreamWriterEnd(Object outPutStrObj, Object objValue, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null || requestIdentifier.getOutputStreamObject() != outPutStrObj) {
				return;
			}
			
			//checks whether the taglib found or not
			if (requestIdentifier.getTags().isTagFound()) {
				return;
			}
			byte[] byteValue = null;
			String strData = null;
			
			// Failures here, including ones inside checkTag, set the request's tags to PARSE_ERROR
			// instead of only logging. new String(byte[]) decodes with the platform default
			// charset.
			try {
				byteValue = (byte[]) objValue;
				strData = new String(byteValue);
				HtmlTagChecker.checkTag(requestIdentifier, strData);
			} catch (Exception e) {
				BTMLog.logger.warn("Exception occurred while converting byte[] to String, So assiging PARSE_ERROR ",e);
				requestIdentifier.setTags(HtmlTagChecker.TAGS.PARSE_ERROR);
				return;
			}
			
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][outputStreamWriterEnd] - {} ", e);
		}
	}
	
	/**
	 * Method executed at the end of methods of classes
	 *  
	 * -- javax/servlet/ServletOutputStream : print(String)
	 * 
	 * This method checks the html tag. 
	 * 
	 * 
	 * 
	 * @param outPutStrObj : output stream object
	 * @param chValue : String printed
	 * @param signature 
	 * @param methodName
	 * @param className
	 * 
	 */

	@SuppressWarnings("rawtypes")
	public static final void outputStreamPrintMethodEnd(Object outPutStrObj, String chValue, String signature, String className, String methodName) {
		try {
			
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null || requestIdentifier.getOutputStreamObject() != outPutStrObj) {
				return;
			}
			
			//checks whether the taglib found or not
			if (requestIdentifier.getTags().isTagFound()) {
				return;
			}
			HtmlTagChecker.checkTag(requestIdentifier, chValue);
			
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][outputStreamPrintMethodEnd] - {} ", e);
		}
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * -- javax/servlet/ServletContext : getRequestDispatcher,  getNamedDispatcher 
	 * 
	 * Marks the current request as forwarded.
	 * 
	 * @param selfObj
	 * @param signature 
	 * @param methodName
	 * @param className
	 * 
	 */
	public static final boolean requestDispatcherMethodBegin(Object selfObj, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			// Returns true only when a request is in progress on this thread.
			requestIdentifier.setRequestForwarded(true);
			return true;
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][requestDispatcherMethodBegin] - {} ", e);
			return false;
		}		
	}
	
	@SuppressWarnings("rawtypes")
	private static HashMap getRequestMap(Object req, Object resp, RequestIdentifier rid) {
		HashMap requestMap = new HashMap();
		// Request details are built only when no request identifier exists yet; a nested servlet
		// or JSP call gets an empty map.
		if (rid == null) {
			requestMap = TraceUtils.requestDetails(req, resp);
		}
		return requestMap;
	}

	/**
	 * RootTracer:initMethodEnd 
	 * @param self
	 * @param paramObj
	 * @param paramType
	 * @param signature
	 * @param className
	 */
	public static final void initMethodEnd(Object self, Object paramObj, String paramType, String signature, String className) {
		try {
			TraceUtils.containerNameDiscovery(self, paramObj);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][initMethodEnd] - {} ", e);
		}
	}

	/**
	 * Method executed at begining of methods of classes
	 *  
	 * -- javax/servlet/http/HttpServlet : service(ServletRequest, ServletResponse) & doGet
	 *                                   : doPost, doDelete, doHead, doOptions, doPut, doTrace
	 *                                   : javax/servlet/jsp/HttpJspPage : _jspService
	 * 
	 * This method initiates calls in requestIdentifier.
	 * 
	 * 
	 * @param condition
	 * @param reqObj : javax/servlet/ServletRequest object
	 * @param respObj : javax/servlet/ServletResponse
	 * @param paramType : when not empty, RUM injection is started for the response
	 * @param methodType
	 * @param signature 
	 * @param methodName
	 * @param className
	 * 
	 */
	public static final boolean topComponentMethodBegin(Object condition, Object reqObj, Object respObj, String signature, String className, String methodName, String paramType, String methodType) {
		boolean didStartEvent = false;
		try {
			if (!PropsManager.isTalkingToAgent()) {
				// If agent is not attached to BCI or was not able to establish connection with Appmanager then just return
				return false;
			}
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			
			@SuppressWarnings({"rawtypes"})
			Map requestMap = getRequestMap(reqObj, respObj, requestIdentifier);
			String matchWord = null;
			// MATCH is taken out so it reaches eventStarted as its own argument rather than as a
			// request detail.
			if (requestMap != null && requestMap.containsKey("MATCH")) {
				// removing the match words from the request map
				// if request map does not have this word then null will be returned
				matchWord = (String) requestMap.remove("MATCH");
			}
			didStartEvent = MethodEventProcessor.eventStarted(requestIdentifier, requestMap, methodType, signature, className, methodName, BTMUtils.getTimeStamp(),
					matchWord, respObj, reqObj, condition);
			
			// paramType must be non-null. A null makes length() throw after didStartEvent was set,
			// so the begin is still reported but RUM injection is skipped.
			if (paramType.length() > 0 && didStartEvent && RumPropsManager.isRumEnabled()) {
				// To Avoid multiple times call
				TraceUtils.autoRumInjectionBegin(respObj, signature, paramType);
			}

		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][topComponentMethodBegin] - {} ", e);
		}
		return didStartEvent;
	}

	/**
	 * Method executed at the end of methods of classes
	 *  
	 * -- javax/servlet/http/HttpServlet : service(ServletRequest, ServletResponse) & doGet
	 *                                   : doPost, doDelete, doHead, doOptions, doPut, doTrace
	 *                                   : javax/servlet/jsp/HttpJspPage : _jspService
	 * 
	 * This method ends the recording of calls of node.
	 * 
	 * 
	 * 
	 * @param condition
	 * @param reqObj : javax/servlet/ServletRequest object
	 * @param respObj : javax/servlet/ServletResponse
	 * @param paramType
	 * @param signature 
	 * @param methodName
	 * @param className
	 * @param isStarted
	 * @param errorType
	 * 
	 */
	public static final void topComponentMethodEnd (Object condition, Object reqObj, Object respObj, String signature, String className, String methodName, String paramType, boolean isStarted, int errorType) {
		try {
			// This runs only when the begin returned true. RUM injection is finished before
			// rootEventEnded closes the root event.
			if (isStarted) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				
				TraceUtils.autoRumInjectionEnd(requestIdentifier, condition, respObj, paramType, signature, className, methodName, errorType);
				
				// Only errorType ATHROW is passed on as true; every other value ends the root with
				// false.
				MethodEventProcessor.rootEventEnded(requestIdentifier, errorType == Opcodes.ATHROW, BTMUtils.getTimeStamp(), respObj, reqObj, condition);
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][topComponentMethodEnd] - {} ", e);
		}
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * -- javax/servlet/ServletResponse : Flush , flushBuffer
	 *                                  : sendError
	 * 
	 * This method updates status info in requestIdentifier
	 * 
	 * 
	 * @param respObj : javax/servlet/ServletResponse
	 * @param statusCode : int
	 * @param statusMessage : String
	 * @param signature 
	 * @param methodName
	 * @param className
	 * @param methodType
	 *
	 */
	@SuppressWarnings({ "rawtypes" })
	public static final boolean responseMethodBegin(Object respObj, int statusCode, Object statusMessage, String signature, String className, String methodName, String methodType) {
		// Always returns false, so no event is opened for an end hook to close. It only records
		// the status code, and the message when it is non-null.
		try {
			RequestIdentifier rid = MethodEventProcessor.getRequestIdentifier();
			if (rid == null) {
				return false;
			}

			rid.setStatusCode(statusCode);
			if (statusMessage != null) {
				rid.setStatusMessage(statusMessage.toString());
			}

			BTMLog.logger.debug("[RootTracer - responseMethodBegin] - {} : {} Status Code : {} Status Message : {} : {} : {} : {} : {}", rid.getReqGUID(), respObj, statusCode,
					statusMessage, signature, className, methodName, methodType);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][responseMethodBegin] - {} ", e);
		}
		return false;
	}

	/**
	 * Method executed at begining of methods of classes
	 *  
	 * -- com/sun/faces/application/ViewHandlerImpl$InternalResponseWrapperChild : setStatus, sendError, sendRedirect, setLocale
	 * 
	 * This method starts the recording of calls of jsf related classes.
	 * 
	 * @param className 
	 * @param methodName
	 * @param methodDesc
	 * @param methodType 
	 * 
	 */
	public static final boolean renderMethodBegin (String className, String methodName, String methodDesc, String methodType) {
		try {
			 RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, null, methodType, className, methodName, methodDesc, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][renderMethodBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * Method executed at the end of methods of classes
	 * 
	 * -- com/sun/faces/application/ViewHandlerImpl$InternalResponseWrapperChild : setStatus, sendError, sendRedirect, setLocale
	 * 
	 * This method ends the recording of calls of jsf related classes.
	 * 
	 * @param className 
	 * @param methodName
	 * @param methodDesc
	 * @param didStartEvent
	 * @param errorType
	 *       
	 * 
	 */
	public static final void methodEnd (String className, String methodName, String methodDesc, boolean didStartEvent, int errorType) {

		try {
			if (didStartEvent) {
				MethodEventProcessor.eventEnded(MethodEventProcessor.getRequestIdentifier(), errorType == Opcodes.ATHROW, BTMUtils.getTimeStamp());
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][methodEnd] - {} ", e);
		}
	}

	/**
	 * Method executed at begining of mail methods
	 * 
	 * This method records an EMAIL event with the mail server address.
	 * 
	 * 
	 * @param mailObj : mail transport object
	 * @param signature 
	 * @param methodName
	 * @param className
	 * 
	 */
	public static final boolean mailMethodBegin(Object mailObj, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			String emailServerAddress = null;
			// No address lookup for the literal "send"; the endpoint falls back to "-".
			if (!className.equals("send")) {
				emailServerAddress = TraceUtils.getEmailServerAddress(mailObj);
			}
			if (emailServerAddress == null) {
				emailServerAddress = "-";
			}

			Map map = new HashMap();
			map.put("method", className);
			map.put("endPoint", emailServerAddress);
			return MethodEventProcessor.eventStarted(requestIdentifier, map, "EMAIL", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][mailMethodBegin] - {} ", e);
		}
		return false;
	}
	
	public static ThreadLocal<BTMPojoBoolean> pojoBlockLocal = new ThreadLocal<BTMPojoBoolean>();
	/**
	 * sqlBlockLocal is a per-thread gate for the SQL begin hooks (jtds and iBatis). They only
	 * proceed when it holds a BTMSqlBoolean whose flag is false. Connection, batch and metadata
	 * steps set it to null to shut the gate and call setSQLThreadLocal afterwards to reopen it.
	 * This keeps JDBC calls made inside those steps from being recorded as separate SQL events.
	 */
	public static ThreadLocal<BTMSqlBoolean> sqlBlockLocal = new ThreadLocal<BTMSqlBoolean>();
	
	public static final boolean pojoMethodBegin(String signature, String className, String methodName) {
		try {
			BTMPojoBoolean pojoBool = pojoBlockLocal.get();
			// A null or a true flag disables POJO tracking on this thread.
			if (pojoBool == null || pojoBool.isPojoFlag()) {
				return false;	
			}
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier != null) {
				// POJO calls go to onMethodStart directly, not through
				// MethodEventProcessor.eventStarted.
				return requestIdentifier.onMethodStart(signature, className, methodName, BTMUtils.getTimeStamp(), null, "POJO");
			} else {
				// With no request on this thread the gate is cleared. Later POJO calls here then
				// return at the null check until it is set again.
				pojoBlockLocal.set(null);
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][pojoMethodBegin] - {} ", e);
		}
		return false;
	}

	/**
	 * Method executed at the end of methods of classes
	 * 
	 * This method ends the recording of calls 
	 * 
	 * @param signature 
	 * @param methodName
	 * @param className
	 * 
	 */
	public static final void pojoMethodEnd(String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent) {
				MethodEventProcessor.eventEnded(MethodEventProcessor.getRequestIdentifier(), errorType == Opcodes.ATHROW, BTMUtils.getTimeStamp());
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][pojoMethodEnd] {} ", e);
		}
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * -- java/lang/Thread : join
	 * 
	 * This method updates info in requestIdentifier
	 * 
	 * 
	 * @param signature 
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean threadJoinMethodBegin(String signature, String className, String methodName) {
		boolean didStartEvent = false;
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			didStartEvent = MethodEventProcessor.eventStarted(requestIdentifier, null, "THREAD_JOIN", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][threadJoinMethodBegin] - {} ", e);
		}
		return didStartEvent;
	}
	
	/**
	 * Method executed at the end of methods of classes
	 *  
	 * -- java/lang/Thread : join
	 * 
	 * This method ends the recording of calls 
	 * @param signature 
	 * @param methodName
	 * @param className
	 * 
	 */
	public static final void threadJoinMethodEnd(String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				// The error path ends with eventEnded; the normal path uses pojoEventEnded.
				if (errorType == Opcodes.ATHROW) {
					MethodEventProcessor.eventEnded(requestIdentifier, true, BTMUtils.getTimeStamp());
				} else {
					MethodEventProcessor.pojoEventEnded(requestIdentifier, false, BTMUtils.getTimeStamp());	
				}
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][threadJoinMethodEnd] - {} ", e);
		}
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * -- java/sql/Connection : commit, rollback, close & <init>
	 * 
	 * This method updates info in requestIdentifier
	 * 
	 * 
	 * @param signature 
	 * @param className
	 * @param methodName
	 * 
	 */
	
	public static final boolean jdbcConnectionMethodBegin(String signature, String className, String methodName) {
		boolean didStartEvent = false;
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return didStartEvent;
			}
			
			if (requestIdentifier.isPointcutLimitReached()) {
				return didStartEvent;
			}
			// The SQL gate is shut before the connection event, so SQL hooks fired inside commit,
			// rollback, close or the constructor are not recorded. jdbcConnectionMethodEnd reopens
			// it, but only when this begin returned true.
			sqlBlockLocal.set(null);
			didStartEvent = MethodEventProcessor.eventStarted(requestIdentifier, null, "JDBC", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][jdbcConnectionMethodBegin] - {} ", e);
		}
		return didStartEvent;
	}
	
	/**
	 * Installs a new BTMSqlBoolean with flag false, the only state in which the jtds and iBatis
	 * begin hooks proceed.
	 */
	private static void setSQLThreadLocal() {
		BTMSqlBoolean btmSqlBool = new BTMSqlBoolean();
		btmSqlBool.setSqlFlag(false);
		sqlBlockLocal.set(btmSqlBool);
	}
	
	/**
	 * Method executed at the end of methods of classes
	 *  
	 * -- java/sql/Connection : commit, rollback, close & <init>
	 * 
	 * This method ends the recording of calls.
	 * 
	 * 
	 * @param metaInfo : Connection object
	 * @param signature 
	 * @param methodName
	 * @param className
	 * 
	 */
	public static final void jdbcConnectionMethodEnd(Object metaInfo, String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				if (errorType == Opcodes.ATHROW) {
					MethodEventProcessor.eventEnded(requestIdentifier, true, BTMUtils.getTimeStamp());
				} else {
					// DB details are gathered before the event ends, and only on the non-error
					// path. updateDBDetails reopens the gate itself, and the line after the
					// if/else reopens it again on both paths.
					updateDBDetails(metaInfo);
					MethodEventProcessor.eventEnded(requestIdentifier, false, BTMUtils.getTimeStamp());	
				}
				// Reopens the SQL gate on both the error and the normal path.
				setSQLThreadLocal();
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][jdbcConnectionMethodEnd] - {} ", e);
		}
	}
	private static void updateDBDetails(Object metaInfo) {
		if (metaInfo == null) {
			return;
		}
		//in case if jdbc is called recursively then only top level sql proces will be recorded.
		sqlBlockLocal.set(null);
		
		// The gate stays shut for the whole reflective lookup, getDBInfo included.
		// setSQLThreadLocal at the end reopens it even when the lookup threw, because the catch
		// swallows every Throwable. A null metaInfo returns before the gate is touched.
		try {
			// getMethod finds only public methods. setAccessible lets a public method declared on
			// a non-public driver class be invoked reflectively.
			Method getConnMet = metaInfo.getClass().getMethod("getMetaData");
			getConnMet.setAccessible(true);
			Object connMetaObj = getConnMet.invoke(metaInfo, TraceUtils.ARGS);

			if (connMetaObj != null) {
				Method getURLMet = connMetaObj.getClass().getMethod("getURL");
				getURLMet.setAccessible(true);	
				// A null URL makes toString throw. The catch logs it and no DB details are stored.
				String url=getURLMet.invoke(connMetaObj, TraceUtils.ARGS).toString();
				
				// The table is keyed by the JDBC URL string. When getDBInfo gives null or an empty
				// table, nothing is stored, so the lookup is repeated on the next call for that
				// URL.
				if (BTMDiscovery.getDataBaseHT().get(url)==null) {
					// Database information is collected only once per URL
					@SuppressWarnings({ "rawtypes", "unchecked" })
					Hashtable<String, String> dbHT = (Hashtable<String, String>) DataBaseUtils.getDBInfo(metaInfo);
					if (dbHT != null && dbHT.size() > 0) {
						BTMDiscovery.getDataBaseHT().put(url, dbHT);
					}
				}
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("Could not find DB information due to the following error {} ", e);
		}
		setSQLThreadLocal();	
	}
	
	private static final boolean ldapEventStarted(RequestIdentifier requestIdentifier, String endPointURL, String signature , String className, String methodName) {
		Map map = new HashMap();
		// The method key joins signature and className with the literal separator "[*#*]".
		map.put("method", signature + "[*#*]" + className);
		map.put("endPoint", endPointURL);
		return MethodEventProcessor.eventStarted(requestIdentifier, map, "LDAP", signature, className, methodName, BTMUtils.getTimeStamp(), null);
	}
	
	/**
	 * Method executed at begining of methods of classes
	 * 
	 * This method updates info in requestIdentifier
	 * 
	 * 
	 * @param obj
	 * @param signature 
	 * @param className
	 * @param methodName
	 * 
	 */

	public static final boolean ldapPointCutType1MethodBegin(Object obj, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			String endPointURL = TraceUtils.ldapClientURL(obj);
			return ldapEventStarted(requestIdentifier, endPointURL, signature, className, methodName);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][ldapPointCutType1MethodBegin] - {} ", e);
		}
		return false;
	}

	public static final boolean ldapPointCutType2MethodBegin(Object obj,  String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			String endPointURL = obj.toString();
			if (endPointURL == null) {
				endPointURL = "-";
			}
			return ldapEventStarted(requestIdentifier, endPointURL, signature, className, methodName);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][ldapPointCutType2MethodBegin] - {} ", e);
		}
		return false;
	}
	
	public static final long ehCachePointCutMethodBegin(String signature, String className, String methodName) {
	  // -1 means nothing was measured, and ehCachePointCutMethodEnd ignores any value that is not
	  // positive. No event is started; only the elapsed time is added to the request.
	  long startTime = -1;
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return startTime;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return startTime;
			}
			startTime = BTMUtils.getTimeStamp();
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][ehCachePointCutMethodBegin] - {} ", e);
		}
	  return startTime;
	}
	
	public static final void ehCachePointCutMethodEnd(String signature, String className, String methodName, long startTime, int errorType) {
	  
    // Only a positive startTime means the begin measured something.
    if (startTime > 0) {
      try {
        RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();

        if (requestIdentifier != null) {
          // Elapsed time in BTMUtils timestamp units: a begin of 1000 and an end of 1250 give 250.
          long execTime = BTMUtils.getTimeStamp() - startTime;
          BTMLog.logger.info(" className : {} methodName : {} methodExeTime : {} code : {} ", signature, className, execTime, errorType);
          requestIdentifier.updateEhCacheDetails(className, execTime);
        }
      } catch (Throwable e) {
        BTMLog.logger.warn("[RootTracer][ehCachePointCutMethodEnd] - {} ", e);
      }
    }
  }

	public static final boolean ldapPointCutType3MethodBegin(Object obj, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			String endPointURL = TraceUtils.ldapNamingEnumerationURL(obj);
			return ldapEventStarted(requestIdentifier, endPointURL, signature, className, methodName);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][ldapPointCutType3MethodBegin] - {} ", e);
		}
		return false;
	}

	public static final boolean ldapPointCutType4MethodBegin(Object obj, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			String endPointURL = TraceUtils.initialLdapContextURL(obj, requestIdentifier);
			return ldapEventStarted(requestIdentifier, endPointURL, signature, className, methodName);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][ldapPointCutType4MethodBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * -- PointCut 
	 * 
	 * This method updates info in requestIdentifier
	 * 
	 * 
	 * @param signature 
	 * @param className
	 * @param methodName
	 * 
	 */
	
	public static final boolean customPointCutMethodBegin(String signature, String className, String methodName, String type) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, null, type, signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][customPointCutMethodBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * -- PointCut 
	 * 
	 * This method updates info in requestIdentifier
	 * 
	 * 
	 * @param signature 
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean waitForPointCutMethodBegin(String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, null, "WAITFOR", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][waitForPointCutMethodBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * -- java/lang/ProcessBuilder : start 
	 * 
	 * This method updates info in requestIdentifier
	 * 
	 * 
	 * @param pbObj : ProccessBuilder object 
	 * @param signature 
	 * @param className
	 * @param methodName
	 * 
	 */

	public static final boolean processBuilderPointCutMethodBegin(ProcessBuilder pbObj, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}

			// Calls made from Runtime.exec are recorded by the Runtime pointcut
			String parentClass = requestIdentifier.getCurrentMinfo().getClassName();
			if (parentClass.equals("java/lang/Runtime")) {
				return false;
			}
				
			StringBuffer sbCommand = new StringBuffer();

			List commandList = pbObj.command();
			if (commandList != null) {
				for (int i = 0; i < commandList.size(); i++) {
					// Each argument is followed by two spaces, so ["ls", "-l"] gives "ls  -l  ". A
					// null list gives "".
					sbCommand.append(((String) commandList.get(i))).append("  ");
				}
			}

			Map map = new HashMap();
			map.put("COMMAND", sbCommand.toString());
			return MethodEventProcessor.eventStarted(requestIdentifier, map, "RUNTIME", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][processBuilderPointCutMethodBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * -- java/lang/Runtime : exec
	 * 
	 * This method updates info in requestIdentifier
	 * 
	 * 
	 * @param command : String[]
	 * @param signature 
	 * @param className
	 * @param methodName
	 * 
	 */
	
	public static final boolean runtimePointCutMethodBegin(String[] command, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			StringBuffer sbCommand = new StringBuffer();
			if (command != null) {
				// Here one space is used, so ["ls", "-l"] gives "ls -l ". A null array gives "".
				for (int i = 0; i < command.length; i++) {
					sbCommand.append(command[i]);
					sbCommand.append(" ");
				}
			}
			Map map = new HashMap();
			map.put("COMMAND", sbCommand.toString());
			return MethodEventProcessor.eventStarted(requestIdentifier, map, "RUNTIME", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][runtimePointCutMethodBegin] - {} ", e);
		}
		return false;
	}

	/**
	 * Method executed at begining of methods of classes
	 *  
	 * -- PointCut 
	 * 
	 * This method updates info in requestIdentifier
	 * 
	 * 
	 * @param signature 
	 * @param className
	 * @param methodName
	 * 
	 */
	
	public static final boolean mulePointCutMethodBegin(Object condition, Object param1, String signature, String className, String methodName) {
		try {
			if (!PropsManager.isTalkingToAgent()) {
				// If agent is not attached to BCI or was not able to establish connection with Appmanager then just return
				return false;
			}
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			
			@SuppressWarnings({"rawtypes"})
			HashMap requestMap = TraceUtils.getMuleRequestDetails(param1);
			// Without Mule request details this call starts no root event.
			if (requestMap == null) {
				return false;
			}
			
			String matchWord = null;
			if (requestMap != null && requestMap.containsKey("MATCH")) {
				// removing the match words from the request map
				// if request map does not have this word then null will be returned
				matchWord = (String) requestMap.remove("MATCH");
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, requestMap, "MULE", signature, className, methodName, BTMUtils.getTimeStamp(),
					matchWord, null, null, null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][mulePointCutMethodBegin] - {} ", e);
		}
		return false;
	}

	/**
	 * Method executed at the end of methods of classes
	 *  
	 * -- PointCut 
	 * 
	 * This method ends the recording of calls 
	 * @param signature 
	 * @param methodName
	 * @param className
	 * 
	 */
	public static final void mulePointCutMethodEnd(String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				MethodEventProcessor.rootEventEnded(requestIdentifier, errorType == Opcodes.ATHROW, BTMUtils.getTimeStamp(), null, null, null);
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][mulePointCutMethodEnd] - {} ", e);
		}
	}

	/**
	 * Method executed at begining of methods of classes
	 * 
	 * This method updates info in requestIdentifier
	 * 
	 * 
	 * @param objEnum : remote call object
	 * @param signature 
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean rmiPointCutMethodBegin(Object objEnum, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			
			// Only a StreamRemoteCall yields host details; any other object starts the event with
			// an empty map.
			boolean isRMICall=objEnum instanceof StreamRemoteCall;
			
			Map cMap =new HashMap();
			if (isRMICall) {
				StreamRemoteCall src=(StreamRemoteCall) objEnum;
				TCPEndpoint tcpEndPoint = (TCPEndpoint) src.getConnection().getChannel().getEndpoint();
				if (tcpEndPoint!=null) {
					cMap = new HashMap();
					cMap.put("host", tcpEndPoint.toString());
					cMap.put("protocol","jrmp://");
				} 
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, cMap, "RMI", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][rmiPointCutMethodBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * Method executed at begining of methods of classes
	 * 
	 * This method updates info in requestIdentifier
	 * 
	 * 
	 * @param signature 
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean ejbExitCommonPointCutBegin(String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, null, "EJB", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][ejbExitCommonPointCutBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param obj
	 * @param methodInfo
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean ejbExitWebspherePointCutBegin(Object obj, Object methodInfo, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			Map par = TraceUtils.websphereEjbExitDetails(obj, methodInfo, requestIdentifier);
			return MethodEventProcessor.eventStarted(requestIdentifier, par, "EJB_HIDE", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][ejbExitWebspherePointCutBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean ejbExitWeblogicPointCutBegin(Object obj, Object methodInfo, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			HashMap par = TraceUtils.weblogicEjbExitDetails(obj, methodInfo, requestIdentifier);
			// Unlike the WebSphere and JBoss hooks, a null or empty detail map means no event.
			if (par == null || par.size() == 0) {
				return false;
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, par, "EJB_HIDE", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][ejbExitWeblogicPointCutBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * Method executed at begining of methods of classes
	 * 
	 * @param managedObj
	 * @param methodInfo
	 * @param methodDetailObj : MethodDetail
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean ejbExitJbossPointCutBegin(Object managedObj, Object methodInfo, Object methodDetailObj, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, TraceUtils.jbossEjbExitDetails(managedObj, methodInfo, methodDetailObj, requestIdentifier),
					"EJB_HIDE", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][ejbExitJbossPointCutBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param connObj : Connection object
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean jdbcPrepareCallPreparedStatmentMethodBegin(Object connObj, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			
			// updateDBDetails runs before the event start and leaves the SQL gate open with a
			// fresh object.
			updateDBDetails(connObj);
			return MethodEventProcessor.eventStarted(requestIdentifier, null, "JDBC", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][jdbcPrepareCallPreparedStatmentMethodBegin] - {} ", e);
		}
		return false;
	}

	/**
	 * Method executed at the end of methods of classes
	 * 
	 * This method ends the recording of calls 
	 * 
	 * @param conn : 
	 * @param query : 
	 * @param signature 
	 * @param methodName
	 * @param className
	 * @param didStartEvent
	 * @param errorType
	 * 
	 */
	public static final void jdbcPrepareCallPreparedStatmentMethodEnd(Object conn, String query, String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				if (errorType == Opcodes.ATHROW) {
					MethodEventProcessor.eventEnded(requestIdentifier, true, BTMUtils.getTimeStamp(), conn, query);
				} else {
					MethodEventProcessor.eventEnded(requestIdentifier, false, BTMUtils.getTimeStamp(), conn, query);
				}
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][jdbcPrepareCallPreparedStatmentMethodEnd] - {} ", e);
		}
	}

	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param conn : Connection object
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean jdbcCommitCloseRollbackMethodBegin(Object conn, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			// No metadata lookup when className is the literal "close".
			if(className !=null && !className.equals("close")) {
				updateDBDetails(conn);
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, null, "JDBC", signature, className, methodName, BTMUtils.getTimeStamp(), null);

		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][jdbcCommitCloseRollbackMethodBegin] - {} ", e);
		}
		return false;
	}

	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param identifierObj : statement object being closed
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean jdbcCloseMethodBegin(Object identifierObj, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			// The cached statement query is removed before the pointcut limit check, so it goes
			// even when no event is recorded.
			requestIdentifier.removePrepareOrCallableStmtQuery(identifierObj);

			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}

			return MethodEventProcessor.eventStarted(requestIdentifier, null, "JDBC", signature, className, methodName, BTMUtils.getTimeStamp(), null);

		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][jdbcCloseMethodBegin] - {} ", e);
		}
		return false;
	}

	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param condition
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean jdbcExecuteBatchMethodBegin(Object condition, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			// The gate is shut for the batch; jdbcExecuteBatchMethodEnd reopens it when the event
			// was started.
			sqlBlockLocal.set(null);
			return MethodEventProcessor.eventStarted(requestIdentifier, null, "JDBC", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][jdbcExecuteBatchMethodBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param param1 : Statement object
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean jdbcStatmentMethodBegin(Object param1, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, null, "JDBC", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][jdbcStatmentMethodBegin] - {} ", e);
		}
		return false;
	}
	
	public static final boolean jtdsStatmentMethodBegin(Object param1, String sql, String signature, String className, String methodName) {
		BTMSqlBoolean btmSqlBool = sqlBlockLocal.get();
		if (btmSqlBool != null && !btmSqlBool.isSqlFlag()) {
			//condition to execute sql only one time.
			try {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				if (requestIdentifier != null) {
					String jdbcUrl = getJdbcUrl(param1);
					
					Map map = new HashMap();
					map.put("sqlStmt", sql);
					map.put("jdbcUrl", jdbcUrl);
					map.put("sqlError", "-");
					
					// In case if jtds related or other classes calls this function multiple times then only first call sql info will be recorded
					return MethodEventProcessor.eventStarted(requestIdentifier, map, "SQL", signature, className, methodName, BTMUtils.getTimeStamp(), null);
				}
				
			} catch (Throwable e) {
				BTMLog.logger.warn("[RootTracer][jtdsStatmentMethodBegin] - {} ", e);
			} 
			// This is reached only when there was no request or the event start threw. The gate is
			// closed, so later SQL begin hooks on this thread do nothing until a JDBC end hook
			// calls setSQLThreadLocal. A successful start returns above and does not close it.
			sqlBlockLocal.set(null);
		} 
		return false;
	}
	
	/**
	 * Returns "-" when any reflective step fails, including a null connection. When the URL is not
	 * yet in the discovery table it calls updateDBDetails, which shuts and then reopens
	 * sqlBlockLocal. Callers therefore find the gate replaced by a fresh open object afterwards.
	 */
	private static final String getJdbcUrl(Object stmtObj) {	
		String jdbcConnDetails = "-";
		
		try {
			Method getConnMet = stmtObj.getClass().getMethod("getConnection");
			getConnMet.setAccessible(true);

			Object conObj = getConnMet.invoke(stmtObj, TraceUtils.ARGS);
			
			Method getConnMetaMet = conObj.getClass().getMethod("getMetaData");
			getConnMetaMet.setAccessible(true);
			
			Object connMetaObj = getConnMetaMet.invoke(conObj, TraceUtils.ARGS);
			
			if (connMetaObj != null) {
				Method getURLMet = connMetaObj.getClass().getMethod("getURL");
				getURLMet.setAccessible(true);	
				jdbcConnDetails = getURLMet.invoke(connMetaObj, TraceUtils.ARGS).toString();
				if (!BTMDiscovery.getDataBaseHT().containsKey(jdbcConnDetails)) {
					updateDBDetails(conObj);
				}
			} 
			
		} catch (Exception e) {
			BTMLog.logger.warn("Exception occured while getting JDBC URL from statment Object {}", e.getMessage());
			BTMLog.logger.error("{}",e);
		}
		return jdbcConnDetails;
	}
	
	/**
	 * Method executed at end of methods of classes
	 *  
	 * @param signature
	 * @param className
	 * @param methodName
	 * @param didStartEvent
	 * @param errorType
	 * 
	 */
	
	public static final void jtdsStatmentMethodEnd(String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();

				// This overload always ends with false, whatever errorType holds.
				MethodEventProcessor.eventEnded(requestIdentifier, false, BTMUtils.getTimeStamp());
			} 
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][jtdsStatmentMethodEnd] - {} ", e);
		}
	}
	
	public static final void jdbcExecuteBatchMethodEnd(String signature, String className, String methodName, boolean didStartEvent, int errorType) {
	  
	  try {
    if (didStartEvent) {
      RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();

      MethodEventProcessor.eventEnded(requestIdentifier, false, BTMUtils.getTimeStamp());
      setSQLThreadLocal();
    }
  } catch (Throwable e) {
    BTMLog.logger.warn("[RootTracer][jdbcExecuteBatchMethodEnd] - {} ", e);
  }
}

	public static final void jtdsStatmentMethodEnd(Object param1, String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				// The statement overload always passes true to sqlEventEnded.
				MethodEventProcessor.sqlEventEnded(requestIdentifier, true, BTMUtils.getTimeStamp(), param1);
			} 
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][jtdsStatmentMethodEnd] - {} ", e);
		}
	}
	
	public static final boolean jtdsCallableOrPreparedStatmentMethodBegin(Object param1, String signature, String className, String methodName) {
		BTMSqlBoolean btmSqlBool = sqlBlockLocal.get();
		if (btmSqlBool != null && !btmSqlBool.isSqlFlag()) {
			try {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				if (requestIdentifier != null) {
					String query = requestIdentifier.getPrepareOrCallableStmtQuery(param1);
			
					// "-" means no prepared or callable query is cached for this statement. This
					// return leaves the gate open, unlike the failure path below. A null query
					// makes equals throw, and the catch then closes the gate.
					if (query.equals("-")) {
							//This is not at all an error call there are chances that close call to initiate without prepare statement methods being executed.
							return false;
					 } 
					
					String jdbcUrl = getJdbcUrl(param1);
					
					Map map = new HashMap();
					map.put("sqlStmt", query);
					map.put("jdbcUrl", jdbcUrl);
					map.put("sqlError", "-");
				
					// In case if jtds related or other classes calls this function multiple times then only first call sql info will be recorded
					return MethodEventProcessor.eventStarted(requestIdentifier, map, "SQL", signature, className, methodName, BTMUtils.getTimeStamp(), null);
				}
				
			} catch (Throwable e) {
				BTMLog.logger.warn("[RootTracer][jtdsCallableOrPreparedStatmentMethodBegin] - {} ", e);
			} 
			sqlBlockLocal.set(null);
		} 
		return false;
	}

	public static final void jtdsCallableOrPreparedStatmentMethodEnd(String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
	
				MethodEventProcessor.eventEnded(requestIdentifier, false, BTMUtils.getTimeStamp());
			} 
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][jtdsCallableOrPreparedStatmentMethodEnd] - {} ", e);
		}
	}
	
	public static final void jtdsCallableOrPreparedStatmentMethodEnd(Object param1, String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				MethodEventProcessor.sqlEventEnded(requestIdentifier, true, BTMUtils.getTimeStamp(), param1);
			} 
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][jtdsCallableOrPreparedStatmentMethodEnd] - {} ", e);
		}
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param mongoObj : com/mongodb/Mongo Object
	 * @param dbAddressObj : DBAddress Object
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean mongoDBPointCutMethodBegin(Object mongoObj, Object dbAddressObj, String signature, String className, String methodName) {
		try {

			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			// A collection method called by another one (count() calls getCount) is part of the
			// application's call, which has its node already.
			MethodInfo current = requestIdentifier.getCurrentMinfo();
			if (current != null && "MONGODB".equals(current.getType())) {
				return false;
			}
			String connectionDetails[] = requestIdentifier.getNoSQLConnectionDetails(mongoObj);
			if (connectionDetails == null) {
				// Connection details cached on the request are preferred. A null from both
				// sources, or a null detail map, means no MONGODB event.
				connectionDetails = TraceUtils.getMongoHostPortDetails(mongoObj, requestIdentifier);
			}
			if (connectionDetails == null) {
				return false;
			}
			Map map = TraceUtils.getMongoDBDetails(mongoObj, dbAddressObj, connectionDetails, className);
			if (map == null) {
				return false;
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, map, "MONGODB", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][mongoDBPointCutMethodBegin] - {} ", e);
		}
		return false;
	}

	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param arg1 : com/mongodb/Mongo Object
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */

	public static final boolean mongoDBPointCutDropMethodBegin(Object arg1, String signature, String className, String methodName) {
		try {
			// A drop call has no DB address object, so null is passed for it.
			return mongoDBPointCutMethodBegin(arg1, null, signature, className, methodName);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][mongoDBPointCutDropMethodBegin] - {} ", e);
		}
		return false;
	}

	/**
	 * No event is started here; the result only says whether a request is present on this thread.
	 */
	public static final boolean redisSendCommandMethodBegin() {
		// If requestIdentifier is null then return false because this is the exit point of node
		if (MethodEventProcessor.getRequestIdentifier() == null) {
			return false;
		}
		return true;
	}

	public static final void redisSendCommandMethodEnd(Object connObj, Object commodObj, boolean hasEntryToExit) {
		try {
			if (hasEntryToExit) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				if (requestIdentifier != null) {
					// Details cached on the request are tried first, and TraceUtils is asked only
					// on a miss. A null commodObj makes toString throw, and the catch below logs
					// it.
					String connectionDetails[] = requestIdentifier.getNoSQLConnectionDetails(connObj);
					if (connectionDetails == null) {
						connectionDetails = TraceUtils.getRedisHostPortDetails(connObj, requestIdentifier);
					}
					if (connectionDetails != null) {
						TraceUtils.updateRedisDetails(connObj, connectionDetails, commodObj.toString(), requestIdentifier);
					}
				}
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][redisSendCommandMethodEnd] - {} ", e);
		}
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param jedisObj : Jedis Object
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean redisReadCommandMethodBegin(Object jedisObj, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			Map map = null;
			// The literal "getAll" selects getRedisCommandDetails(true); a null map means no REDIS
			// event.
			if (className.equals("getAll")) {
				map = requestIdentifier.getRedisCommandDetails(true); 
			} else {
				map = requestIdentifier.getRedisCommandDetails();
			}
			if (map == null) {
				return false;
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, map, "REDIS", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][redisReadCommandMethodBegin] - {} ", e);
		}
		return false;
	}

	// START implementation for Soap call.

	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param aMesWrap : MessageWrapper Object
	 * @param methodObj : Object
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean soapWebServiceMethodBegin(Object aMesWrap, Object methodObj, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, TraceUtils.getSOAPCallInfo(aMesWrap, methodObj), "WEBSERVICE", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][soapWebServiceMethodBegin] - {} ", e);
		}
		return false;
	}

	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param param1 : InvocationContext Object
	 * @param param2 : InvocationContext Object
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean apacheCxfExitWebServiceMethodBegin(Object param1, Object param2, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}

			return MethodEventProcessor.eventStarted(requestIdentifier,
					TraceUtils.getApacheCxfCallInfo(param1, param2), "WEBSERVICE", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][apacheCxfExitWebServiceMethodBegin] - {} ", e);
		}
		return false;
	}

	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean apacheCxfEntryWebServiceMethodBegin(String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, null, "WEBSERVICE_ENTRY", signature, className, methodName, BTMUtils.getTimeStamp(), null);

		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][apacheCxfEntryWebServiceMethodBegin] - {} ", e);
		}
		return false;
	}

	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param param1 : InvocationContext Object
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean axisWebServiceMethodBegin(Object param1, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}

			return MethodEventProcessor.eventStarted(requestIdentifier, TraceUtils.getAxisCallInfo(param1), "WEBSERVICE", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][axisWebServiceMethodBegin] - {} ", e);
		}
		return false;
	}

	/******************************* END implementation for Soap call ***************************************************/

	/**
	 * Method executed at begining of methods of classes
	 * 
	 * @param httpObj: HttpURLConnection object
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean httpOtherMethodBegin(Object httpObj, String signature, String className, String methodName) {
		try {
			
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, null, "HTTPErrorStream", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer][httpOtherMethodBegin] - {} ", e);
		}
		return false;

	}

	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param httpUrlConnObj : java/net/HttpURLConnection object
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean httpUrlConnMethodBegin(Object httpUrlConnObj, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			Map map = TraceUtils.getHttpCallInfo(httpUrlConnObj, requestIdentifier);
			if (map == null) {
				return false;
			}
			String type = "HttpConn";
			if (map.containsKey("HTTP")) {
				// this is similar to apache HTTP connection object
				type = "HTTP";
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, map, type, signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [httpUrlConnMethodBegin] - {} ", e);
		}
		return false;
	}

	/**
	 * Method executed at the end of methods of classes
	 *  
	 * @param httpUrlConnObj : HttpURLConnection object
	 * @param signature
	 * @param className
	 * @param methodName
	 * @param didStartEvent
	 * @param errorType
	 * 
	 */
	public static final void httpUrlConnMethodEnd(Object httpUrlConnObj, String signature, String className, String methodName, boolean didStartEvent,
			int errorType) {
		try {
			if (didStartEvent) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();

				// The connection id is updated before the event ends, on both paths.
				requestIdentifier.updateHTTPConnectionID();

				if (errorType == Opcodes.ATHROW) {
					MethodEventProcessor.eventEnded(requestIdentifier, true, BTMUtils.getTimeStamp());
				} else {
					MethodEventProcessor.eventEnded(requestIdentifier, false, BTMUtils.getTimeStamp());	
				}
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [httpUrlConnMethodEnd] - {} ", e);
		}
	}
	
	public static final void inputStreamEnd(Object inputStrObj, String signature, String className, String methodName, boolean didStartEvent,
			int errorType) {
		try {
			if (didStartEvent) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				TraceUtils.updateHTTPStatusCodeFromStreamEnd(inputStrObj, requestIdentifier);
				
				if (errorType == Opcodes.ATHROW) {
					MethodEventProcessor.eventEnded(requestIdentifier, true, BTMUtils.getTimeStamp());
				} else {
					MethodEventProcessor.eventEnded(requestIdentifier, false, BTMUtils.getTimeStamp());	
				}
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [inputStreamEnd] - {} ", e);
		}
	}

	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param inObj : Object
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static final boolean httpStreamMethodBegin(Object inObj, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			if (!TraceUtils.isValidHttpObject(inObj)) {
				return false;
			}
			String type = "HTTPStream";
			
			String curNodeOrder = requestIdentifier.getHttpCallCounter();
			Map map = null;
			// We will be using the MAP only for HttpUrl related InputStReams
			if (curNodeOrder != null) {
				// Without a counter or a known external URL for it, the event starts with a null
				// map.
				String extURL = requestIdentifier.getExternalURL(curNodeOrder);
				if (extURL != null) {
					map = new HashMap();
					map.put("NODE_ORDER", curNodeOrder);
					map.put("EXTURL", extURL);
				}
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, map, type, signature, className, methodName, BTMUtils.getTimeStamp(), null);

		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [httpStreamMethodBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param httpObj : HttpRequest object
	 * @param httpClientObj : HttpClient object
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean apacheHttpRequestMethodBegin(Object httpObj, Object httpClientObj, String signature, String className, String methodName) {
		try {			
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			Map map = TraceUtils.getApacheHttpCallInfo(httpObj, httpClientObj, requestIdentifier);
			if (map == null) {
				return false;
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, map, "HTTP", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [apacheHttpRequestMethodBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param httpObj : HttpRequestBase Containing URI Details
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean apacheHttpUriMethodBegin(Object httpObj, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			Map map = TraceUtils.getApacheHttpCallInfo(null, httpObj, requestIdentifier);
			if (map == null) {
				return false;
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, map, "HTTP", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [apacheHttpUriMethodBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * Method executed at begining of methods of classes
	 *  
	 * @param param1 : HttpRequestBase Object
	 * @param signature
	 * @param className
	 * @param methodName
	 * 
	 */
	public static final boolean apacheCommonHttpMethodBegin(Object param1, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			Map map = TraceUtils.getApacheHttpCommonCallInfo(param1, requestIdentifier);
			if (map == null) {
				return false;
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, map, "HTTP", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [apacheCommonHttpMethodBegin] - {} ", e);
		}
		return false;
	}

	public static final void apacheCommonHttpMethodEnd(Object httpResp, String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				if (errorType == Opcodes.ATHROW) {
					MethodEventProcessor.eventEnded(requestIdentifier, true, BTMUtils.getTimeStamp());
				} else {
					TraceUtils.updateHTTPStatusCode(httpResp, requestIdentifier, false);
					MethodEventProcessor.eventEnded(requestIdentifier, false, BTMUtils.getTimeStamp());	
				}
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [apacheCommonHttpMethodEnd] - {} ", e);
		}
	}

	/**
	 * Method executed at the end of methods of classes
	 *  
	 * @param httpResp : Object
	 * @param signature
	 * @param className
	 * @param methodName
	 * @param didStartEvent
	 * @param errorType
	 * 
	 */
	public static final void apacheHttpMethodEnd(Object httpResp, String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				if (errorType == Opcodes.ATHROW) {
					MethodEventProcessor.eventEnded(requestIdentifier, true, BTMUtils.getTimeStamp());
				} else {
					TraceUtils.updateHTTPStatusCode(httpResp, requestIdentifier, true);
					MethodEventProcessor.eventEnded(requestIdentifier, false, BTMUtils.getTimeStamp());	
				}
			} 
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [apacheHttpMethodEnd] - {} ", e);
		}
	}
	
	public static final boolean threadRunMethodBegin(Object threadObj, String signature , String className, String methodName) {
		try {
			if (!PropsManager.isTalkingToAgent()) {
				// If agent is not attached to BCI or was not able to establish connection with Appmanager then just return
				return false;
			}
			if (!(threadObj instanceof Thread)) {
				return false;
			}
			//This is just a wrapper check
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			// Unlike most hooks there is no null check here: the request identifier is passed to
			// eventStarted as found, null included.
			return MethodEventProcessor.eventStarted(requestIdentifier, null, "THREAD", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [threadRunMethodBegin] - {} ", e);
		}	
		return false;
	}
	
	public static final void threadRunMethodEnd(Object threadObj, String signature, String className, String methodName, boolean didStartEvent, int errorType) {	
		try {
			if (didStartEvent) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				MethodEventProcessor.rootEventEnded(requestIdentifier, errorType == Opcodes.ATHROW, BTMUtils.getTimeStamp(), null, null, null);
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [threadRunMethodEnd] - {} ", e);
		}
	}
	
	public static final boolean threadStartMethodBegin(Object threadObj, String signature , String className, String methodName) {
		try {
			
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
		  if (!(threadObj instanceof Thread)) {
		    return false;
			}
			try {
				final Thread curThread = (Thread) threadObj;
				String threadClassName = curThread.getClass().getName();
				String threadName = curThread.getName();
				long threadId = curThread.getId();
				//check for agent threads and threads without a context class loader.
				if (threadClassName.startsWith("com.eg.jtm") || curThread.getContextClassLoader() == null) {
					BTMLog.logger.debug("Skipping the thread " + threadName + " id :" + threadId);
					return false;
				} 
				
				if (Utilities.isThreadClassExcluded(threadClassName)) {
					BTMLog.logger.debug("Skipping the thread " + threadName + " id :" + threadId);
					return false;
				}
				
				try {
					StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();
					if (stackTraceElement != null) {
						//Try in case this operation fails
						for (int strack = 4; strack < 10; strack++) {
							String stierClassName = stackTraceElement[strack].getClassName();
							if ((stierClassName.startsWith("sun.") || stierClassName.startsWith("com.sun.jndi.ldap.") || stierClassName.startsWith("java.")) 
									&& !stierClassName.equals("java.lang.Thread")) {
								BTMLog.logger.info("Skipping the thread : {}  id : {} ThreadGrandParent Class Name : {} ", threadName, threadId, stierClassName);
								return false;
							}
						}
					}
				} catch (Exception e) {
					//this is ok if we are not able to evaluate grand parent we can go ahead and instrument a thread.
				}
				
				String asynNodeId = UUID.randomUUID().toString(); 
				String guid = requestIdentifier.getReqGUID();
				
				if (guid.lastIndexOf("#~#") < 0) {
				  //this is not possible
					return false;
				}
				// The GUID is "<prefix>#~#<guid>"
				String guidPrefix = guid.substring(0, guid.lastIndexOf("#~#"));
				// lastIndexOf splits on the final separator, and +3 skips its three characters.
				// For example, "a#~#b#~#c" gives prefix "a#~#b" and "c".
				String guidWithoutPrefix = guid.substring(guid.lastIndexOf("#~#") + 3);
				String lastNodeCounter = requestIdentifier.getThreadCallCounter();
				if (lastNodeCounter != null && lastNodeCounter.length() > 0) {
					// Only the part after the last dot is parsed: "c.A.3" yields 3, so this thread
					// gets "c.A.4". A non-numeric tail throws and is logged, the counter is left
					// unchanged, and the THREAD_INIT event is still started below.
					String lastCounter = lastNodeCounter.substring(lastNodeCounter.lastIndexOf(".") + 1);
					try {
						int nodeCounter  = Integer.parseInt(lastCounter) + 1;
						requestIdentifier.setThreadCallCounter(guidWithoutPrefix + ".A." + nodeCounter, threadId, asynNodeId, guidPrefix);
					} catch (Exception e) {
						BTMLog.logger.error("[threadStartMethodBegin] Exception Occured {} ", e);
					}
				} else {
					// First thread started in this request: the counter becomes "<guid without
					// prefix>.A.1".
					if (guidWithoutPrefix != null)
						requestIdentifier.setThreadCallCounter(guidWithoutPrefix + ".A.1", threadId, asynNodeId, guidPrefix);
					
					requestIdentifier.getThreadCallCounter();
				}
				
				long beginTime = BTMUtils.getTimeStamp();
				// The method name carries the thread name, the thread id and the random node id.
				// For example, "start" becomes "start[#worker-7-42#] [ASYNC]-" followed by the
				// UUID. The same UUID is handed to setThreadCallCounter, so both records share it.
				return MethodEventProcessor.eventStarted(requestIdentifier, null, "THREAD_INIT", signature, className, methodName + "[#" + threadName + "-" + threadId + "#] " + "[ASYNC]-" + asynNodeId, beginTime, null);
			} catch (Exception e) {
				BTMLog.logger.error("Exception in threadStartMethodBegin {} ", e);
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [threadStartMethodBegin] - {} ", e);
		}	
		return false;
	}

	public static final boolean ibmMQMethodBegin(Object param1, String signature , String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			
			String providerName = "IBM WebSphere MQ";
			String type = "-";
			String queueName = "-";
			String objQueueName = "-";
			boolean jmsCallExists = true;
			
			Map map = new HashMap();
			
			// Classes are loaded through param1's own class loader. A null param1 throws before
			// the inner try and is only logged by the outer catch. Any reflective failure inside
			// the try, including a null loader, means no event.
			ClassLoader cLoader = param1.getClass().getClassLoader();
			Object[] params = new Object[0];
			Object objs[] = null;
			
			try {
				Class mqDestClass = cLoader.loadClass("com.ibm.mq.MQDestination");
				Method getNameMethod = mqDestClass.getMethod("getName");
				getNameMethod.setAccessible(true);
				Object obj=getNameMethod.invoke(param1, params);
				if (obj != null)
					objQueueName = obj.toString().trim();  
				
				Method getConnRefMethod = mqDestClass.getMethod("getConnectionReference");
				getConnRefMethod.setAccessible(true);
				Object objConnRef = getConnRefMethod.invoke(param1, params);

				Class queMgrClass = cLoader.loadClass("com.ibm.mq.MQQueueManager");
				Method getMgrMethod = queMgrClass.getMethod("getName");
				getMgrMethod.setAccessible(true);
				Object objRetVal = getMgrMethod.invoke(objConnRef, params);
				
				// Here we will be querying the parameter object received of JMS Methods
				Class clazz = param1.getClass();
				// isAssignableFrom is true when param1's class is MQQueue itself or one of its
				// supertypes. When neither test holds, JMS-QUEUE stays "-".
				boolean isMQQueue=clazz.isAssignableFrom(cLoader.loadClass("com.ibm.mq.MQQueue"));
				boolean isMQTopic=clazz.isAssignableFrom(cLoader.loadClass("com.ibm.mq.MQTopic"));
				
				if (isMQQueue) {
					queueName = objRetVal + "/" + objQueueName;
				} else if (isMQTopic) {
					queueName = objRetVal + "/" + objQueueName;
				} 
				
				map.put("JMS-QUEUE", queueName);
				
				type = "PRODUCER";
				// TYPE is CONSUMER only for the literal "get", giving e.g. TFT_KEY "IBM WebSphere
				// MQ::QM1/ORDERS::CONSUMER".
				if(className.equals("get")) {
					type = "CONSUMER";
				}

				map.put("TYPE", type);
				map.put("JMS-PROVIDER", providerName);

				// so here we are relying on Key Value which will not be a part of XML and hence later would deduce type from this
				map.put("TFT_KEY", providerName + "::" + queueName + "::" + type);
				
			} catch (Exception e) {
				// This is internal JMS call based no need to process them
				jmsCallExists = false;
			}
			
			if (!jmsCallExists) {
				return false;
			}
			
			return MethodEventProcessor.eventStarted(requestIdentifier, map, "JMS", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [ibmMQMethodBegin] - {} ", e);
		}
		return false;
	}
	
	
	public static final boolean ibmMQDistributionMethodBegin(Object param1, String signature , String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			
			String providerName = "IBM WebSphere MQ";
			String type = "-";
			String queueName = "-";
			boolean jmsCallExists = true;
			
			Map map = new HashMap();
			
			ClassLoader cLoader = param1.getClass().getClassLoader();
			Object[] params = new Object[0];
			
			try {
				String objQueueName = "*";
				Class mqDestClass = cLoader.loadClass("com.ibm.mq.MQDestination");
				Method getConnRefMethod = mqDestClass.getMethod("getConnectionReference");
				getConnRefMethod.setAccessible(true);

				Object objConnRef = getConnRefMethod.invoke(param1, params);
				Class queMgrClass = cLoader.loadClass("com.ibm.mq.MQQueueManager");
				Method getMgrMethod = queMgrClass.getMethod("getName");
				getMgrMethod.setAccessible(true);
				Object objRetVal = getMgrMethod.invoke(objConnRef, params);
				
				queueName = objRetVal + "/" + objQueueName;
				type = "PRODUCER";
				map.put("JMS-QUEUE", queueName);
				map.put("TYPE", type);
				map.put("JMS-PROVIDER", providerName);
				// so here we are relying on Key Value which will not be a part of XML and hence later would deduce type from this
				map.put("TFT_KEY", providerName + "::" + queueName + "::" + type);
				
			} catch (Exception e) {
				// This is internal JMS call based no need to process them
				jmsCallExists = false;
			}
			
			if (!jmsCallExists) {
				return false;
			}
			
			return MethodEventProcessor.eventStarted(requestIdentifier, map, "JMS", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [ibmMQDistributionMethodBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * In case there was no data collection
	 * Beginning of node should be avoided passing true if we are inside node nothing serious about this invocation
	 */
	public static boolean jmsMethodBegin() {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			return true;
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [jmsMethodBegin] - {} ", e);
		}
		return false;
	}
	
	public static final void jmsConnectionMethodEnd(Object jmsSession, Object connection, String signature, String className, String methodName, boolean didStartEvent, int errorType) {	
		try {
			// The provider name is cached for the session only after a successful begin whose
			// errorType is not ATHROW.
			if (didStartEvent && errorType != Opcodes.ATHROW) {
			  if (connection != null && jmsSession != null) {
	        String providerInfo = TraceUtils.getJMSProvider(connection);
	        RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
	        requestIdentifier.addProviderName(jmsSession, providerInfo);
			  }
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [jmsConnectionMethodEnd] - {} ", e);
		}
	}
	
	public static final void jmsCreateProducerMethodEnd(Object jmsSession, Object connection, Object destinationObj, String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent && errorType != Opcodes.ATHROW) {
				if (connection != null && jmsSession != null) {
					RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
					String[] jmsData = null;
					// Without a destination only the provider name is cached, as a one-element
					// array; jms2ProducerMethodBegin expands it later.
					if (requestIdentifier != null && destinationObj != null) {	
						jmsData = TraceUtils.getJMSData(jmsSession, destinationObj, requestIdentifier.getProviderName(connection), true);
						requestIdentifier.addJMSDetails(jmsSession, jmsData);
					} else {
						String providerName = requestIdentifier.getProviderName(connection);
						jmsData = new String[]{providerName};
						requestIdentifier.addJMSDetails(jmsSession, jmsData);
					}
				}
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [jmsCreateProducerMethodEnd] - {} ", e);
		}
	}
	
	/**
	 * Process a call to JMS2 producer. Session object represents the jms session object that has to been passed as the parameter to the producer during communication between 
	 * other systems.
	 *   
	 * @param jmsProducerObj : jmsProducer object on which the call is being executed
	 * @param objSession :  jmsSession object that was passed as parameter
	 * @param param2 : parameter passed to the same producer object 
	 * @param signature 
	 * @param className
	 * @param methodName
	 */
	public static final boolean jms2ProducerMethodBegin(Object jmsProducerObj, Object objSession,  Object param2, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}

			MethodInfo lastMethod = requestIdentifier.getCurrentMinfo();
			// A producer call nested inside one already recorded as JMS is skipped, so it is not
			// recorded twice.
			if (lastMethod.getType().equals("JMS")) {
				return false;
			}
			
			boolean isProcessed = false;
			String providerName = "-", objQueueName="-", msgType = "-";

			try {
				//first check the producer object has any cached jms details
				String[] jmsData = requestIdentifier.getJMSDetails(jmsProducerObj);
				if (jmsData == null) //which means the producer object does not have any registered destination name yet
					jmsData = TraceUtils.getMuleJMSDetails(jmsProducerObj, param2, requestIdentifier);
				
				if (jmsData != null) {
					if (jmsData.length == 1) //only the provider name is cached, the destination details are read now
						jmsData = TraceUtils.getJMSData(jmsProducerObj, objSession, jmsData[0], true);
					// Index order is queue or topic name, message type, then provider.
					objQueueName = jmsData[0];
					msgType = jmsData[1];
					providerName = jmsData[2];
					isProcessed = true;
				}
				
			} catch (Exception e) {
				BTMLog.logger.error("EXCEPTION - [jms2ProducerMethodBegin] {} ", e); 
			}

			if (isProcessed) {
				// GUID and JMS details are handed on before the event starts; a null result means
				// no event.
				String guidWithCounter = TraceUtils.transmitGUIDandJMSDetails(param2, requestIdentifier, providerName, objQueueName, msgType);
				if (guidWithCounter == null) {
					return false;
				}

				Map map = new HashMap();
				map.put("JMS-PROVIDER", providerName);
				map.put("JMS-QUEUE", objQueueName);
				map.put("TYPE", msgType);
				// so here we are relying on Key Value which will not be a part of XML and hence later would deduce type from this
				map.put("TFT_KEY", providerName + "::" + objQueueName + "::" + msgType);
				
				map.put("NODE_ORDER", guidWithCounter);
				return MethodEventProcessor.eventStarted(requestIdentifier, map, "JMS", signature, className, methodName, BTMUtils.getTimeStamp(), null);
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [jms2ProducerMethodBegin] - {} ", e);
		}
		return false;
	}
	
	public static final boolean jmsProducerMethodBegin(Object param1, Object param2, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}

			MethodInfo lastMethod = requestIdentifier.getCurrentMinfo();
			if (lastMethod.getType().equals("JMS")) {
				return false;
			}
			
			boolean isProcessed = false;
			String providerName = "-", objQueueName="-", msgType = "-";

			try {
				String[] jmsData = requestIdentifier.getJMSDetails(param1);
				if (jmsData == null) {
					//this is extra care that we need to do for mule
					jmsData = TraceUtils.getMuleJMSDetails(param1, param2, requestIdentifier);
				}
				
				// As in jms2ProducerMethodBegin, a provider-only array is expanded here. Such a
				// producer was created without a destination, and param2 is the message, so the
				// queue name and type stay "-".
				if (jmsData != null) {
					if (jmsData.length == 1)
						jmsData = TraceUtils.getJMSData(param1, null, jmsData[0], true);
					objQueueName = jmsData[0];
					msgType = jmsData[1];
					providerName = jmsData[2];
					isProcessed = true;
				}
			} catch (Exception e) {
				BTMLog.logger.error("EXCEPTION - [jmsProducerMethodBegin] {} ", e);
			}

			if (isProcessed) {
				String guidWithCounter = TraceUtils.transmitGUIDandJMSDetails(param2, requestIdentifier, providerName, objQueueName, msgType);
				if (guidWithCounter == null) {
					return false;
				}
			
				Map map = new HashMap();
				map.put("JMS-PROVIDER", providerName);
				map.put("JMS-QUEUE", objQueueName);
				map.put("TYPE", msgType);
				// so here we are relying on Key Value which will not be a part of XML and hence later would deduce type from this
				map.put("TFT_KEY", providerName + "::" + objQueueName + "::" + msgType);
				
				map.put("NODE_ORDER", guidWithCounter);
				return MethodEventProcessor.eventStarted(requestIdentifier, map, "JMS", signature, className, methodName, BTMUtils.getTimeStamp(), null);
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [jmsProducerMethodBegin] - {} ", e);
		}
		return false;
	}
	
	public static final void jmsCreateSenderOrCreateReceiverMethodEnd(Object ctxObj, Object jmsSession, Object queueName, String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent && errorType != Opcodes.ATHROW) {
				if (jmsSession != null && ctxObj != null && queueName != null) {
					String[] jmsData = null;
					RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
					if (requestIdentifier != null) {
						String providerName = requestIdentifier.getProviderName(jmsSession);
						// className "createSender" stores sender-side data (true); anything else
						// stores false. The subscriber/publisher hook follows the same rule with
						// "createPublisher".
						if (className.equals("createSender")) {
							jmsData = TraceUtils.getJMSData(ctxObj, queueName, providerName, true);
						} else {
							jmsData = TraceUtils.getJMSData(ctxObj, queueName, providerName, false);
						}
						requestIdentifier.addJMSDetails(ctxObj, jmsData);
					}
				}
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [jmsCreateSenderOrCreateReceiverMethodEnd] - {} ", e);
		}
		
	}
	
	public static final void jmsCreateSubscriberOrPublisherMethodEnd(Object ctxObj, Object jmsSession, Object TopicNameObj, String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent && errorType != Opcodes.ATHROW) {
				if (jmsSession != null && ctxObj != null && TopicNameObj != null) {
					String[] jmsData = null;
					RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
					if (requestIdentifier != null) {
						String providerName = requestIdentifier.getProviderName(jmsSession);
						if (className.equals("createPublisher")) {
							jmsData = TraceUtils.getJMSData(ctxObj, TopicNameObj, providerName, true);
						} else {
							jmsData = TraceUtils.getJMSData(ctxObj, TopicNameObj, providerName, false);
						}
						requestIdentifier.addJMSDetails(ctxObj, jmsData);
					}
				}
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [jmsCreateSubscriberOrPublisherMethodEnd] - {} ", e);
		}
	}
	
	public static final void jmsCreateConsumerMethodEnd(Object ctxObj, Object jmsSession, Object destinationObj, String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent && errorType != Opcodes.ATHROW) {
				if (jmsSession != null && ctxObj != null && destinationObj != null) {
					RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
					if (requestIdentifier != null) {
						requestIdentifier.addJMSDetails(ctxObj, TraceUtils.getJMSData(ctxObj, destinationObj, requestIdentifier.getProviderName(jmsSession), false));
					}
				}
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [jmsCreateConsumerMethodEnd] - {} ", e);
		}
	}
	
	public static final boolean jmsOnMessageMethodBegin(Object obj2, Object jmsMsg, String signature, String className, String methodName) {
		try {
			if (!PropsManager.isTalkingToAgent()) {
				// If agent is not attached to BCI or was not able to establish connection with Appmanager then just return
				return false;
			}
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			@SuppressWarnings({"rawtypes"})
			HashMap requestMap = new HashMap();
			String matchWord = null;
			String type = "JMS_ENTRY";
			// With no request yet, this call is an entry point and carries message details; the
			// map may come back null. Inside a request it is a JMS_LISTENER with an empty map.
			if (requestIdentifier == null) {
				requestMap = TraceUtils.getJmsEntryRequestDetails(obj2, jmsMsg);
			} else {
				type = "JMS_LISTENER";
			}
			
			if (requestMap != null && requestMap.containsKey("MATCH")) {
				// removing the match words from the request map
				// if request map does not have this word then null will be returned
				matchWord = (String) requestMap.remove("MATCH");
			}
			return MethodEventProcessor.eventStarted(requestIdentifier, requestMap, type, signature, className, methodName, BTMUtils.getTimeStamp(),
					matchWord, null, null, null);
			
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [jmsOnMessageMethodBegin] - {} ", e);
		}
		return false;
	}
	
	public static final void jmsOnMessageMethodEnd(String signature, String className, String methodName, boolean didStartEvent, int errorType) {
		try {
			if (didStartEvent) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				MethodEventProcessor.rootEventEnded(requestIdentifier, errorType == Opcodes.ATHROW, BTMUtils.getTimeStamp(), null, null, null);
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [jmsOnMessageMethodEnd] - {} ", e);
		}
	}
	

	public static final boolean jmsConsumerMethodBegin(Object jmsObject, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			boolean isProcessed = false;
			String defaultValue = "-";
			String providerName = defaultValue, queueName=defaultValue, msgType = defaultValue;
			try {
				String[] strs = requestIdentifier.getJMSDetails(jmsObject);
				if (strs != null) {
					queueName = strs[0];
					msgType = strs[1];
					providerName = strs[2];
				} 
				// Missing cached details still count as processed. The event is then recorded with
				// "-" everywhere, e.g. TFT_KEY "-::-::-".
				isProcessed = true;	
			} catch (Exception e) {
				BTMLog.logger.error("EXCEPTION - [jmsConsumerMethodBegin] {} ", e);
				isProcessed = false;
			}

			if (!isProcessed) {
			  return false;
			}
		
			Map map = new HashMap();
			map.put("JMS-PROVIDER", providerName);
			map.put("JMS-QUEUE", queueName);
			map.put("TYPE", msgType);
			
			// so here we are relying on Key Value which will not be a part of XML and hence later would deduce type from this
			map.put("TFT_KEY", providerName + "::" + queueName + "::" + msgType);
			return MethodEventProcessor.eventStarted(requestIdentifier, map, "JMS", signature, className, methodName, BTMUtils.getTimeStamp(), null);

		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [jmsConsumerMethodBegin] - {} ", e);
		}
		return false;
	}

	
	public static final void jmsCloseMethod(Object param1) {
		try {
			if (param1 != null) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				if (requestIdentifier != null) {
					// The closed object's JMS entries are removed from the request's table.
					requestIdentifier.removeObjectFromTable(param1);
				}
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [jmsCloseMethod] - {} ", e);
		}
	}
	
	/**
	 * End Implementation for jms call
	 */
	
	public static final boolean iBatisMethodBegin(Object handObj, Object stmtObj, String signature, String className, String methodName) {
		BTMSqlBoolean btmSqlBool = sqlBlockLocal.get();
		if (btmSqlBool != null && !btmSqlBool.isSqlFlag()) {
			//condition to execute sql only one time.
			try {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				if (requestIdentifier != null) {
					// The JDBC URL is read from the statement object; the SQL text comes from
					// handObj.
					String jdbcUrl = getJdbcUrl(stmtObj);
					String queryString = TraceUtils.getSQL(handObj);
									
					Map map = new HashMap();
					map.put("sqlStmt", queryString);
					map.put("jdbcUrl", jdbcUrl);
					map.put("sqlError", "-");
					String guid = requestIdentifier.getReqGUID();
					BTMLog.logger.debug("iBatisMethodBegin  true BLOCK - GUID {} - HandlerObj {} - StmtObj- {},  URL :{} & QueryStrin {} ", guid, handObj,stmtObj,jdbcUrl,queryString ); 	
					// In case if jtds related or other classes calls this function multiple times then only first call sql info will be recorded
					
					return MethodEventProcessor.eventStarted(requestIdentifier, map, "SQL", signature, className, methodName, BTMUtils.getTimeStamp(), null);
				}
			} catch (Throwable e) {
				BTMLog.logger.warn("[RootTracer] [iBatisMethodBegin] - {} ", e);
			}
			// As in jtdsStatmentMethodBegin, the gate is closed only when there was no request or
			// the start threw.
			sqlBlockLocal.set(null);
		} 
		return false;
		
	}
	
	
	public static final void iBatisMethodEnd(String signature, String className, String methodName, boolean didStartEvent, int errorType) {

		try {
			if (didStartEvent) {
				RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
				if (errorType == Opcodes.ATHROW) {
					MethodEventProcessor.eventEnded(requestIdentifier, true, BTMUtils.getTimeStamp());
				} else {
					MethodEventProcessor.eventEnded(requestIdentifier, false, BTMUtils.getTimeStamp());	
				}
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [iBatisMethodEnd] - {} ", e);
		}
	}
	
	public static final boolean sapConnectMethodBegin(Object result, String sapParam, String signature, String className, String methodName) {
		try {
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return false;
			}
			if (requestIdentifier.isPointcutLimitReached()) {
				return false;
			}
			
			String jcoASHost="-", jcoClient="-", jcoGWHost="-", jcoGWServ="-",
					jcoMSHost="-", jcoGroup="-", jcoSystemId="-", jcoSystemNumber = "-",
					jcoTPName="-", jcoUser="-", jcoURL="-";
 
			// A null result throws here, outside the inner try; only the outer catch logs it.
			ClassLoader cLoader = result.getClass().getClassLoader();
			Object[] params = new Object[0];
			Object objs[] = null;
			boolean result1 = true; 
			Map map = new HashMap();
			
			try{
				Class retClassName = cLoader.loadClass("com.sap.mw.jco.JCO$Client");
				BTMLog.logger.info(" JCO Class loaded successfully : {} ", retClassName); 

				Method getterMethod = retClassName.getMethod("getASHost");
				getterMethod.setAccessible(true);
				Object retJcoASHost = getterMethod.invoke(result, params);
				BTMLog.logger.debug(" [JCO] - jcoASHost {} ", retJcoASHost);

				if (retJcoASHost != null) 
					jcoASHost = retJcoASHost.toString();
				
				getterMethod = retClassName.getMethod("getClient");
				getterMethod.setAccessible(true);
				Object retJcoClient = getterMethod.invoke(result, params);
				BTMLog.logger.debug(" [JCO] - jcoClient {} ", retJcoClient);
				if (retJcoClient != null) 
					jcoClient = retJcoClient.toString();
				
				getterMethod = retClassName.getMethod("getGWHost");
				getterMethod.setAccessible(true);
				Object retjcoGWHost = getterMethod.invoke(result, params);
				BTMLog.logger.debug(" [JCO] - jcoGWHost {}", retjcoGWHost);
				if (retjcoGWHost != null) 
					jcoGWHost = retjcoGWHost.toString();
				
				getterMethod = retClassName.getMethod("getGWServ");
				getterMethod.setAccessible(true);
				Object retjcoGWServ = getterMethod.invoke(result, params);
				BTMLog.logger.debug(" [JCO] - jcoGWServ {}", retjcoGWServ);
				if (retjcoGWServ != null) 
					jcoGWServ = retjcoGWServ.toString();
				
				getterMethod = retClassName.getMethod("getMSHost");
				getterMethod.setAccessible(true);
				Object retjcoMSHost = getterMethod.invoke(result, params);
				BTMLog.logger.debug(" [JCO] - jcoMSHost {}", retjcoMSHost);
				if (retjcoMSHost != null) 
					jcoMSHost = retjcoMSHost.toString();
				
				getterMethod = retClassName.getMethod("getGroup");
				getterMethod.setAccessible(true);
				Object retjcoGroup = getterMethod.invoke(result, params);
				BTMLog.logger.debug(" [JCO] - jcoGroup {}", retjcoGroup);
				if (retjcoGroup != null) 
					jcoGroup = retjcoGroup.toString();
				
				getterMethod = retClassName.getMethod("getSystemID");
				getterMethod.setAccessible(true);
				Object retjcoSystemId = getterMethod.invoke(result, params);
				BTMLog.logger.debug(" [JCO] - jcoSystemId {}", retjcoSystemId);
				if (retjcoSystemId != null) 
					jcoSystemId = retjcoSystemId.toString();
				
				getterMethod = retClassName.getMethod("getSystemNumber");
				getterMethod.setAccessible(true);
				Object retjcoSystemNumber = getterMethod.invoke(result, params);
				BTMLog.logger.debug(" [JCO] - jcoSystemNumber {}", retjcoSystemNumber);
				if (retjcoSystemNumber != null) 
					jcoSystemNumber = retjcoSystemNumber.toString();
				
				getterMethod = retClassName.getMethod("getTPName");
				getterMethod.setAccessible(true);
				Object retjcoTPName = getterMethod.invoke(result, params);
				BTMLog.logger.debug(" [JCO] - jcoTPName {}", retjcoTPName);
				if (retjcoTPName != null) 
					jcoTPName = retjcoTPName.toString();
				
				getterMethod = retClassName.getMethod("getURL");
				getterMethod.setAccessible(true);
				Object retjcoURL = getterMethod.invoke(result, params);
				BTMLog.logger.debug(" [JCO] - jcoURL {}", retjcoURL);
				if (retjcoURL != null) 
					jcoURL = retjcoURL.toString();
				
				getterMethod = retClassName.getMethod("getUser");
				getterMethod.setAccessible(true);
				Object retjcoUser = getterMethod.invoke(result, params);
				BTMLog.logger.debug(" [JCO] - jcoUser {}", retjcoUser);
				if (retjcoUser != null) 
					jcoUser = retjcoUser.toString();
				
			} catch (Throwable e) {
				BTMLog.logger.error("EXCEPTION - [sapConnectMethodBegin] {} ", e);
				result1 = false;
			}
			// Any missing getter or reflective failure drops the whole SAP event rather than
			// recording partial details; a null sapParam is recorded as "-".
			if (result1) {
				if(sapParam==null )
					sapParam="-";
				
			    map.put("ASHost", jcoASHost);
			    map.put("CLIENT", jcoClient);
			    map.put("GWHost", jcoGWHost);
			    map.put("GWServ", jcoGWServ);
			    map.put("MSHost", jcoMSHost);
			    map.put("Group", jcoGroup);
			    map.put("SystemID", jcoSystemId);
			    map.put("SystemNo", jcoSystemNumber);
			    map.put("TPName", jcoTPName);
			    map.put("User", jcoUser);
			    map.put("URL", jcoURL);
			    map.put("JCOFunction",sapParam);
			} else {
				return false;
			}

			return MethodEventProcessor.eventStarted(requestIdentifier, map, "SAP JCO", signature, className, methodName, BTMUtils.getTimeStamp(), null);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [sapConnectMethodBegin] - {} ", e);
		}
		return false;
	}
	
	/**
	 * END implementation for JCO Setup
	 */
	
	/**
	 * Checks for throwable class properties to include or notninclude exception
	 * 
	 */
	public static final void recordPOJOException(Object throwableObj, String signature, String className, String methodName, boolean didStartEvent) {

		try {
			if (!didStartEvent) {
				return;
			}
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			if (!(throwableObj instanceof Throwable)) {
				return;
			}
			
			Throwable throwableVal = (Throwable) throwableObj;
			// Throwables whose class matches the include list skip POJO registration and are
			// recorded at once through recordSQLException. All others are only registered against
			// the current MethodInfo, once per throwable object.
			if (!PropsManager.isExceptionMatchedIncludeExceptionList(throwableObj.getClass().getName())) {
				if (isFirstPOJOThrown(throwableVal, requestIdentifier)) {
					MethodInfo currentMinfo = requestIdentifier.getCurrentMinfo();
					if (currentMinfo != null) {
						registerPOJOException(throwableVal, currentMinfo, requestIdentifier);
					}
				}
				
			} else {
				RootTracer.recordSQLException(throwableVal, signature, className, methodName, didStartEvent);
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [recordPOJOException] - {} ", e);
		}
	}
	
	/**
	 * Timestamp variant: only a positive startTime counts as a started event.
	 */
	public static final void recordPOJOException(Object throwableObj, String signature, String className, String methodName, long startTime) {
		if (startTime > 0) {
			RootTracer.recordPOJOException(throwableObj, signature, className, methodName, true);
		}
	}
	
	/**
	 * This methods records data in accordance with the topError / TopFrontError
	 *  
	 * -- Throwable ::	j/i/InputStreamReader 	: Read            			                       
	 * -- Throwable ::	javax/servlet/ServletOutputStream :	println,print,printf,write
	 * -- Throwable ::	/j/i/OutputStreamWriter					 : Write
	 * -- com/sun/enterprise/web/connector/grizzly/GrizzlyResponse :	write,sendHeaders				
	 * -- com/orion/webcore/ServletOutputStreamImpl :	write
	 * -- com/ibm/ws/webcontainer/srt/http/ServletOutputStreamImpl : print,println,write
	 *   
	 * -- Throwable ::	~/j/s/s/DriverManager				: getConnection 
	 * -- Throwable ::	~/javax/naming/InitialContext :	lookup
	 * -- Throwable ::	~/j/s/DatabaseMetaData	: getColumnPrivileges,getColumns,getTables
	 * -- Throwable ::	~/j/s/ResultSet				: absolute,afterLast,beforeFirst,cancelRowUpdates
	 *   
	 * @param throwableObj : throwable object thrown
	 * @param signature 
	 * @param className
	 * @param methodName
	 * @param didStartEvent : plain pointcut indicator tracking object
	 */
	public static final void recordEntryPointException(Object throwableObj, String signature, String className, String methodName, boolean didStartEvent) {
		try {
			// A null throwableObj makes getClass throw below; the catch logs it and nothing is
			// recorded.
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
			  return;
			}
			
			// if exception is in ignore Configuration then it will be discarded
			if (PropsManager.isExceptionMatchedIgnoreExceptionList(throwableObj.getClass().getName())) {
			   if (!PropsManager.isExceptionMatchedIncludeExceptionList(throwableObj.getClass().getName())) {
			    // if not explicitly allowed then it is not allowed.
			    return;
			  } 
			}
			
			MethodInfo methodInfoObj = requestIdentifier.getCurrentMinfo();

			// If current Method is not start component then no tracking is required, do not bother for POJO exception tracking
			if (!methodInfoObj.isStartComponent()) {
				// Outside a start component the exception goes to POJO tracking, with the same
				// didStartEvent flag.
				recordPOJOException(throwableObj, signature, className, methodName, didStartEvent);
				return;
			}
			if (!(throwableObj instanceof Throwable)) {
				return;
			}
			Throwable throwableVal = (Throwable) throwableObj;
			boolean initialFirstException = isFirstEntryAndSqlThrown(throwableVal, requestIdentifier);
			
			if (!initialFirstException) {
				return;
			} 
			
			Object causeObj = null;
			
			// The POJO tracker lookup below uses the cause when there is one. recordPOJOException
			// registered the inner throwable itself, so an entry-point exception that wraps it
			// finds that registration through getCause.
			causeObj = throwableVal.getCause(); 

			// Without a cause the exception itself is tracked
			if (causeObj == null) {
				causeObj = throwableVal;
				ExceptionUtils.collectRootAndBottomCause(throwableVal, requestIdentifier);
			} else if (requestIdentifier.isReadCause()) {
				ExceptionUtils.collectCauses(throwableVal, requestIdentifier);
			} else {
				ExceptionUtils.collectRootAndBottomCause(throwableVal, requestIdentifier);
			}

			MethodInfo methodInfo = requestIdentifier.getObjectFromPOJOExceptionTracker(causeObj);

			if (methodInfo == null || !methodInfo.getType().equals("POJO")) { 
				// This is case when block (JBOSS getConnection has Exception, methodInfo is availale for that Exception, But not matching type) or
				// it might have Exception by POJO but not with type POJO. e.g. SYSTEM
				requestIdentifier.setFrontExceptionAvailable(true);
				recordEntryandSqlException(throwableVal, signature, className, methodName, requestIdentifier);
			} else {
				HashMap properties = new HashMap();
				// This branch reuses the MethodInfo already recorded for the POJO call instead of
				// creating an event. When the quota refuses tracking, that MethodInfo keeps its
				// POJO type.
				if (doExceptionTrack(throwableVal, requestIdentifier, properties)) {
					return;
				}
	
				// update the MethodInfo
				methodInfo.setType("EXCEPTION");
				methodInfo.setProperties(properties);
			
				//When the Top Front Exception thrown method was last method then we consider it as sql error
				long exetime = methodInfo.getExecutionTime();
				// The root is flagged before the cutoff check, so it is set whether or not the
				// node is moved.
				requestIdentifier.getRootMinfo().setErrorURL(true);
				// Only a node no longer than the cutoff that is not the current method is
				// reattached. If its parent already is the current method, it is linked as a child
				// once and the tracker entry is kept. Otherwise its children are cleared, its time
				// is recomputed, it is moved under the current method, and the tracker entry is
				// dropped.
				if (exetime <= UPDManager.getMethExecCutOff() && !methodInfoObj.equals(methodInfo)) {
					// Here is the case where lastmethod !=null was not the parent of last exception exist
					MethodInfo melastMinfo = methodInfo.getParent();
					if (melastMinfo != null && methodInfoObj.equals(melastMinfo)) {
						if (!(methodInfoObj.getChildMinfos().contains(methodInfo.getId()))) {
							methodInfoObj.addToChildInfo(requestIdentifier.getChildMap(), methodInfo);
						}
						return;
					}
					methodInfo.clearAllChildInfos(requestIdentifier.getChildMap());
					methodInfo.setExecutionTime();
					methodInfoObj.addToChildInfo(requestIdentifier.getChildMap(), methodInfo);
					requestIdentifier.removeObjectFromPOJOExceptionTracker(causeObj);
				}
			}
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [recordEntryPointException] - {} ", e);
		}
	}
	
	/**
	 *  
	 * -- com/microsoft/sqlserver/jdbc/SQLServerStatement :	(error) addBatch
	 * -- com/microsoft/sqlserver/jdbc/SQLServerConnection :	(transactionControl) setupTransactionCall
	 *   
	 * 
	 * @param throwableObj
	 * @param signature 
	 * @param className
	 * @param methodName
	 * @param didStartEvent
	 */
	public static final void recordSQLException(Object throwableObj, String signature, String className, String methodName, boolean didStartEvent) {
		try {
			if (! didStartEvent) {
				return;
			}
			
			RequestIdentifier requestIdentifier = MethodEventProcessor.getRequestIdentifier();
			if (requestIdentifier == null) {
				return;
			}
			
			// if exception is in ignore Configuration then it will be discarded
			if (PropsManager.isExceptionMatchedIgnoreExceptionList(throwableObj.getClass().getName())) {
			   if (!PropsManager.isExceptionMatchedIncludeExceptionList(throwableObj.getClass().getName())) {
			    // if not explicitly allowed then it is not allowed.
			    return;
			  } 
			}
			
			if (!(throwableObj instanceof Throwable)) {
				return;
			}
			
			Throwable throwableVal = (Throwable) throwableObj;
			
			// Each throwable object is recorded once per request through the entry/SQL tracker.
			// When the same object is rethrown up the stack, it reaches this hook again and stops
			// here.
			if (!isFirstEntryAndSqlThrown(throwableVal, requestIdentifier)) {
				return;
			}
			
			// This collects all Causes or followed Trailing Cause has the Root Causes
			if(requestIdentifier.isReadCause()) {
			  ExceptionUtils.collectCauses(throwableVal, requestIdentifier);
			} else {
				ExceptionUtils.collectRootAndBottomCause(throwableVal, requestIdentifier);
			}
		
			recordEntryandSqlException(throwableVal, signature, className, methodName, requestIdentifier);
		} catch (Throwable e) {
			BTMLog.logger.warn("[RootTracer] [recordSQLException] - {} ", e);
		}
	}
	
	
	/**
	 * Check for condition to continue with Exception track
	 * -- returns true when the exception should not be tracked
	 */
	private static boolean doExceptionTrack(Throwable throwableVal, RequestIdentifier requestIdentifier, Map properties) {
	  // Returns true to skip tracking. The total is compared before it is incremented, so with a
	  // max trace limit of 5 the counts 0 through 5 pass and six exceptions are tracked; the
	  // seventh is refused. Tracking is also refused once both the stack-trace and the class-name
	  // quotas are used up.
	  if (requestIdentifier.getTotalExceptionCount() > PropsManager.getCaptureExceptionsMaxTraceLimit()) {
      return true;
    }
	  requestIdentifier.incrementTotalExceptionCounter();
	  if (requestIdentifier.isExpWithStackTraceCountLimitReached() && requestIdentifier.isExpFQENCountLimitReached()) {
	    return true;
	  }

	  // Exceptions up to the stack-trace limit get a partial trace, cut to
	  // getMaxExceptionLineCount lines, under "EXCEPTION". With a limit of 2, the third exception
	  // sets the limit flag here and then falls into the class-name branch below in the same call.
	  if (requestIdentifier.getTotalExceptionWithStackCount() < PropsManager.getCaptureExceptionsWithStackTraceLimit()) {
	    String exceptionStr = TraceUtils.partialSTEs2Str(throwableVal, PropsManager.getMaxExceptionLineCount());
	    properties.put("EXCEPTION", exceptionStr);
	    requestIdentifier.incrementExceptionWithStackCounter();
	    requestIdentifier.setExceptionTraceAvailable(true);
	  } else {
	    requestIdentifier.setExpWithStackTraceCountLimitReached(true);
	  }
	  // After the stack-trace quota, "EXCEPTION" holds "class?^?message" instead, e.g.
	  // "java.sql.SQLException?^?-" when the message is null. Once that quota is used too,
	  // properties stay empty, yet false is still returned for this call.
	  if (requestIdentifier.isExpWithStackTraceCountLimitReached()) {
	    if (requestIdentifier.getTotalFQExceptionCount() < PropsManager.getCaptureExceptionsWithFQENLimit()) {
	      StringBuilder sb = new StringBuilder();
	      final String msg = throwableVal.getMessage();
        final String message = throwableVal.getMessage() == null ? "-" : msg;
	      sb.append(throwableVal.getClass().getName()).append("?^?").append(message);
	      properties.put("EXCEPTION", sb.toString());
	      requestIdentifier.incrementFQExceptionCounter();
	    } else {
	      requestIdentifier.setExpFQENCountLimitReached(true);
	    }
	  }
	  
	  return false;
	}

	/**
	 * Records the exception as an EXCEPTION event that starts and ends at the same timestamp, so
	 * it has zero duration. The quota check runs first and already counts the exception. The
	 * throwable is registered before the event start, so the same object reaching another hook
	 * later is dropped by isFirstEntryAndSqlThrown even if this start fails.
	 */
	private static void recordEntryandSqlException(Throwable throwableVal, String signature, String className,
	    String methodName, RequestIdentifier requestIdentifier) {
		if (requestIdentifier == null) {
			return;
		}
		if (requestIdentifier.isPointcutLimitReached()) {
			return;
		}
		Map map = new HashMap();
	  if (doExceptionTrack(throwableVal, requestIdentifier, map)) {
	    return;
	  }

		
	  registerEntryAndSqlException(throwableVal, requestIdentifier);
	  
		long currentTime = BTMUtils.getTimeStamp();
		// This will set into the MethodInfo.
		if (MethodEventProcessor.eventStarted(requestIdentifier, map, "EXCEPTION", signature, className, methodName, currentTime, null)) {
		  // we have to maintain only single entry/exit event if error has occurred.
		  // we do not want to track the exception which has occurred due to nested calls.
		  MethodEventProcessor.eventEnded(requestIdentifier, false, currentTime);
		  // The root is marked as an error URL only when the event really started.
		  requestIdentifier.getRootMinfo().setErrorURL(true);
		}
		
	}
	/**
	 * common APIs
	 */
	
	private static boolean isFirstPOJOThrown(Object throwableObj, RequestIdentifier requestIdentifier) {
		if (requestIdentifier.getObjectFromPOJOExceptionTracker(throwableObj) == null) {
			return true;
		}
		return false;
	}

	private static void registerPOJOException(Object throwableObj, MethodInfo currentMinfo, RequestIdentifier requestIdentifier) {
		requestIdentifier.addObjectToPOJOExceptionTracker(throwableObj, currentMinfo);
	}
	
	private static boolean isFirstEntryAndSqlThrown(Object throwableObj, RequestIdentifier requestIdentifier) {
		if (requestIdentifier.getObjectFromEntryAndSQLTracker(throwableObj) == null) {
			return true;
		}
		return false;
	}

	private static void registerEntryAndSqlException(Object throwableObj, RequestIdentifier requestIdentifier) {
		requestIdentifier.addObjectToEntryAndSQLTracker(throwableObj);
	}
}
