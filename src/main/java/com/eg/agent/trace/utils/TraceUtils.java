/*
 * Gathers tracing details from intercepted calls by reflection, so no compile-time link to
 * servlet, HTTP-client, SOAP, EJB, JMS, Mule, Redis, MongoDB, LDAP or MyBatis classes is needed.
 * Entry helpers such as requestDetails and getMuleRequestDetails build the root property map for
 * an incoming request. Outbound helpers read a parent GUID, split it at its last "#~#", advance
 * the node-order counter held by the RequestIdentifier and write the new GUID back as a request
 * header or JMS property. Shared static state is a per-context status table, the discovered server
 * name, a discovery request counter and two date formatters whose use is serialised. Most
 * reflection failures are logged through BTMLog and turned into DASH, null or a partly filled map
 * rather than thrown.
 */
package com.eg.agent.trace.utils;

import com.eg.agent.ux.Measure;
import com.eg.agent.ux.MeasureUtil;
import com.eg.jtm.BTMLog;
import com.eg.jtm.BTMOffLoadConfig;
import com.eg.jtm.BTMUtils;
import com.eg.jtm.ContainerDiscovery;
import com.eg.jtm.MethodEventProcessor;
import com.eg.jtm.MethodInfo;
import com.eg.jtm.OtherAPMTestConfiguration;
import com.eg.jtm.PropsManager;
import com.eg.jtm.RedisCommandInfo;
import com.eg.jtm.RequestIdentifier;
import com.eg.jtm.RumPropsManager;
import com.eg.jtm.discovery.AutoDiscovery;
import com.eg.org.objectweb.asm.Opcodes;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Holds only static members; most methods catch reflection failures, log them through BTMLog and
 * fall back to DASH, null or a partly filled map, so callers in instrumented code rarely see an
 * exception.
 */
public final class TraceUtils {
    /**
     * Twelve-hour pattern with an AM/PM marker and two-digit year; it is formatted in the JVM's
     * default time zone and builds the human-readable part of the requestID values.
     */
    private static final String BTM_DATE_PATTERN = "dd/MM/yy hh:mm:ss a";
    /**
     * Locale.US keeps the AM/PM markers in English whatever the host locale is; SimpleDateFormat
     * is not thread-safe, so formatBtmDate locks on this instance for every call.
     */
    private static final SimpleDateFormat BTM_DATE_FORMAT = new SimpleDateFormat(BTM_DATE_PATTERN, Locale.US);
    /**
     * Keyed by the context path object that requestDetails reads; the value is TRUE when
     * getServletContext returned something other than DASH for that request, FALSE otherwise, and
     * each context is recorded only once.
     */
    private static final Hashtable<Object, Boolean> STATUS_CHECK = new Hashtable<Object, Boolean>();
    /**
     * Twenty-four-hour pattern with a four-digit year; the static block fixes its zone to UTC, and
     * getUTC is synchronized because the formatter is shared.
     */
    private static final SimpleDateFormat UTC_DATE_FORMATTER = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

    static {
        // Runs once at class load, before any call to getUTC, so every UTC string is independent
        // of the host time zone.
        UTC_DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    public static final int NumRowsInStackTrace = 10;
    /**
     * Appended after each kept stack-trace line by partialSTEs2Str, so a trace of N kept lines
     * contains exactly N separators, the last one trailing.
     */
    public static final String ExcpnRowSep = "?^?";
    /**
     * Two-String header-adding method names used by addEgGuidToRequestHeader: this one for the
     * client whose request offers addHeader, the next for the one offering addRequestHeader.
     */
    private static final String ADD_HEADER = "addHeader";
    private static final String ADD_REQUEST_HEADER = "addRequestHeader";
    /**
     * Fallback for getRemoteAddr in requestDetails when the call fails or yields null.
     */
    private static final String UNKNOWN_HOST = "UNKNOWN_HOST";
    /**
     * Common placeholder meaning "not known"; many lookups return it instead of null, and some
     * callers compare against it with equals.
     */
    private static final String DASH = "-";
    
    /**
     * Servlet request attribute holding the exception of an error dispatch; its presence alone
     * marks the request as an error-page redirect in requestDetails.
     */
    private static final String ERROR_EXCEPTION = "javax.servlet.error.exception";
    /**
     * Servlet request attribute holding the status of an error dispatch; isAttributeExists treats
     * 404 specially and the range below as a redirect.
     */
    private static final String ERROR_STATUS_CODE = "javax.servlet.error.status_code";
    
    /**
     * Lower bound, inclusive, of status codes that count as an error-page redirect in
     * isAttributeExists.
     */
    private static final int HTTP_STATUS_CODE_MINIMUM = 200;
    /**
     * Upper bound, exclusive: a status attribute of 599 counts as a redirect, 600 does not.
     */
    private static final int HTTP_STATUS_CODE_MAXIMUM = 600;
    
    /**
	 * Empty Object Array for reflection method call
	 */
    public static final Object[] ARGS = new Object[0];
    /**
     * Container description from getServerInfo, filled by containerNameDiscovery;
     * getContainerDetails triggers that discovery only while this is still null, so it runs until
     * one request supplies it.
     */
    private static String serverName = null;
    /**
     * Becomes true when getContainerDetails reaches its request limit; only that method sets it,
     * through setDiscoveryDetailsSent.
     */
    public static boolean discoveryDetailsSent = false;
    /**
     * Number of requests on which getContainerDetails finished successfully; it is compared
     * against PropsManager.getRequestInvokeCount() to cap discovery work.
     */
    private static long requestInvokeCount = 0;

    /**
     * Servlet request methods invoked via reflection
     */
    private static final String[] REQUEST_METHODS = { "getRequestURI", "getRemoteAddr", "getQueryString", "getRequestedSessionId", "getContextPath", "getMethod", "getServletContext", "getAttribute",
            "getParameterMap", "getContentType" };

    /**
     * Position matters: getApacheCxfCallInfo uses indexes 1 to 4 as a chain from the call object
     * to its address, and index 0 is not read in this class.
     */
    private static final String[] APACHE_CXF_REQUEST_METHODS = { "getName", "getConduitSelector", "getEndpoint", "getEndpointInfo", "getAddress", "getService" };

    /**
     * Indexes 0, 3 and 4 are called on the request in getContainerDetails; indexes 1 and 2 are
     * called in containerNameDiscovery on the request and then its servlet context.
     */
    private static final String[] SERVER_NAME_METHODS = { "getServerName", "getServletContext", "getServerInfo", "getServerPort", "getScheme" };

    /* ********************************************************************* */
    /**
     * Private constructor to avoid creation of object
     * 
     */
    private TraceUtils() {
        // Don't instantiate
    }

    // Only for ApacheCxf
    public static Map getApacheCxfCallInfo(Object callObject, Object arguments) {
        // Follows the chain call object, conduit selector, endpoint, endpoint info, address.
        // invokeRequestMethod returns DASH on failure, so a broken link makes the next lookup run
        // on the String DASH, which fails again and yields DASH; TargetUrl then ends as DASH. A
        // null callObject throws before the first call and the catch stores DASH for both entries.
        HashMap callDetails = new HashMap();
        try {
            Object conduitSelector = invokeRequestMethod(callObject, callObject.getClass(), APACHE_CXF_REQUEST_METHODS[1], DASH);
            Object endPoint = invokeRequestMethod(conduitSelector, conduitSelector.getClass(), APACHE_CXF_REQUEST_METHODS[2], DASH);
            Object endPointInfo = invokeRequestMethod(endPoint, endPoint.getClass(), APACHE_CXF_REQUEST_METHODS[3], DASH);
            Object address = invokeRequestMethod(endPointInfo, endPointInfo.getClass(), APACHE_CXF_REQUEST_METHODS[4], DASH);
            
            // OperationName is always DASH on this path; only the target address is resolved.
            StringBuilder sbOperationName = new StringBuilder();
            sbOperationName.append(DASH);
            String targetUrl = address.toString();
            callDetails.put("OperationName", sbOperationName.toString());
            callDetails.put("TargetUrl", targetUrl);
            // In a flow test the address also becomes the TFT_KEY, the same key the HTTP helpers
            // fill for their targets.
            if(OtherAPMTestConfiguration.isFlowTestRunning()) {
            	callDetails.put("TFT_KEY", targetUrl);
            }
        } catch (Exception e) {
        	callDetails.put("OperationName", DASH);
            callDetails.put("TargetUrl", DASH);
            BTMLog.logger.error("Exception occured while fetching CXF details {} ", e);
        }
        return callDetails;
    }

    /**
     * Uses the arguments object as the target: its toString becomes TargetUrl, or DASH when it is
     * null; OperationName is always DASH.
     */
    public static HashMap getSOAPCallInfo(Object call, Object arguments) {
        HashMap callDetails = new HashMap();
        Object targetURL = null;
        targetURL = DASH;
        String operationName = DASH;
        if (arguments != null) {
            targetURL = arguments;
        }
        // TFT_KEY is added only for String or URL arguments, while TargetUrl is filled from any
        // non-null argument's toString.
        if(OtherAPMTestConfiguration.isFlowTestRunning() &&
        		(arguments instanceof String || arguments instanceof URL)) {
        	callDetails.put("TFT_KEY", arguments.toString());
        }
        callDetails.put("OperationName", operationName.toString());
        callDetails.put("TargetUrl", targetURL.toString());
        BTMLog.logger.debug(" getSOAPCallInfo :{}", callDetails);
        return callDetails;
    }

    /**
     * Parses statusCode and records it on the identifier. For 400 and above it also calls the
     * named no-argument method on obj for a reason text and records code and text together only
     * when that text is not null, so an error whose reason is null records nothing. Codes from 1
     * to 399 are recorded alone, zero or negative are ignored, and a non-numeric string throws
     * NumberFormatException, which is logged. Example: "404" with reason "Not Found" calls
     * updateApacheHTTPStatusCode(404, "Not Found").
     */
    private static void realUpdate(Object obj, String statusCode, String methodName, RequestIdentifier identifier) {
        Object statusMessage = null;
        try {
            int httpStatusCode = Integer.parseInt(statusCode);
            if (httpStatusCode >= 400) {
                Method method = obj.getClass().getMethod(methodName);
                method.setAccessible(true);
                statusMessage = method.invoke(obj, ARGS);

                if (statusMessage != null) {
                    identifier.updateApacheHTTPStatusCode(httpStatusCode, statusMessage.toString());
                }
            } else if (httpStatusCode > 0) {
                identifier.updateApacheHTTPStatusCode(httpStatusCode);
            }
        } catch (Exception e) {
            BTMLog.logger.warn("Exception while converting HTTP Status code for the GUID : {} from the {} {}", identifier.getReqGUID(), statusCode, e);
        }
    }

    /**
     * Serves two response shapes. With hasStatusLine the code comes from
     * getStatusLine().getStatusCode() and the reason from getReasonPhrase on the status line;
     * otherwise getStatusCode and getStatusText are called on the response itself. The JVM GUID
     * response header is read first in both cases, with getFirstHeader or getResponseHeader to
     * match.
     */
    public static void updateHTTPStatusCode(Object response, RequestIdentifier identifier, boolean hasStatusLine) {
        Object statusLine = null;
        Object statusCode = null;
        if (hasStatusLine) {
            getAndSetApacheResponseUniqueJvmGuid(response, true, identifier);
            try {
                Method method = response.getClass().getMethod("getStatusLine");
                method.setAccessible(true);
                statusLine = method.invoke(response, ARGS);

                if (statusLine != null) {
                    Method method1 = statusLine.getClass().getMethod("getStatusCode");
                    method1.setAccessible(true);
                    statusCode = method1.invoke(statusLine, ARGS);
                    if (statusCode != null) {
                        // The status line, not the response, receives the reason lookup, because
                        // getReasonPhrase is asked for on the object that realUpdate is given.
                        realUpdate(statusLine, statusCode.toString(), "getReasonPhrase", identifier);
                    }
                }
            } catch (Exception e) {
                BTMLog.logger.warn("Exception while fetching HTTP Status code for the GUID : {} : {} ", identifier.getReqGUID(), e.getMessage());
                BTMLog.logger.error("Exception for the GUID : {} is {}", identifier.getReqGUID(), e);
            }
        } else {
            // On this shape the JVM GUID header is read with getResponseHeader, matching
            // first=false in getAndSetApacheResponseUniqueJvmGuid.
            getAndSetApacheResponseUniqueJvmGuid(response, false, identifier);

            try {
                Method method = response.getClass().getMethod("getStatusCode");
                method.setAccessible(true);
                statusCode = method.invoke(response, ARGS);
                if (statusCode != null) {
                    realUpdate(response, statusCode.toString(), "getStatusText", identifier);
                }
            } catch (Exception e) {
                BTMLog.logger.warn("Exception while fetching HTTP Status code for the GUID : {} {} ", identifier.getReqGUID(), e.getMessage());
                BTMLog.logger.error("Exception for the GUID : {} is {} ", identifier.getReqGUID(), e);
            }
        }
    }
    
    /**
     * Returns true only for an HttpURLConnection instance; null or any other type gives false.
     */
    public static boolean isValidHttpObject(Object callObject) {
    	boolean validObject = false;
    	if(callObject instanceof HttpURLConnection) {
    		try {
    			HttpURLConnection urlConnection = (HttpURLConnection)callObject;
    			validObject = true;
    		}catch(Exception e) {
    			BTMLog.logger.warn("Exception while casting HTTPCall Object {} ", e);
    		}
    	}
    	return validObject;
    }

    /**
     * Reads the final status of an HttpURLConnection when its stream ends. The isCodeFound check
     * makes repeated stream-end events record the code only once, and
     * beginHTTPStatus/endHTTPStatus bracket the update. The call object must be an
     * HttpURLConnection: for any other type urlConnection stays null and the getURL call below
     * throws before endHTTPStatus runs.
     */
    public static void updateHTTPStatusCodeFromStreamEnd(Object callObject, RequestIdentifier identifier) {
        if (identifier.isCodeFound()) {
            return;
        }

        HttpURLConnection urlConnection = null;
        if (callObject instanceof HttpURLConnection) {
        	try {
        		urlConnection = (HttpURLConnection)callObject;
        	}catch(Exception e) {
    			BTMLog.logger.warn("Exception while casting HTTPCall Object {} ", e);
    			return;
    		}
        }
        
        identifier.beginHTTPStatus();

        // This will return only URL for us
        String requestURL = urlConnection.getURL().toString();

        try {
            // getResponseCode returns the cached code once the response was read; it returns -1
            // when no valid HTTP status line was seen, and that value goes to the else branch and
            // is recorded as is.
            int statusCode = urlConnection.getResponseCode();
            BTMLog.logger.info("Found status code {} for the GUID : {} & URL : {} ", statusCode, identifier.getReqGUID(), requestURL);

            // Only error codes carry the response message, the same 400 threshold that realUpdate
            // uses for the Apache clients.
            if (statusCode >= 400) {
                identifier.updateHTTPStatusCode(statusCode, urlConnection.getResponseMessage());
            } else {
                identifier.updateHTTPStatusCode(statusCode);
            }
        } catch (Exception e) {
            BTMLog.logger.warn("Exception while fetching HTTP Status code for the GUID : {} & URL : {} ", identifier.getReqGUID(), requestURL);
            BTMLog.logger.error("Exception for the GUID : {} & URL : {} {}", identifier.getReqGUID(), requestURL, e);
        }

        /**
         * UNIQUE_JVM_GUID is used for JVM level TFT. Here, we read it from the response headers and supply it to the identifier.
         */
        getAndSetResponseUniqueJvmGuid(urlConnection, identifier, requestURL);
        // Closes the bracket opened by beginHTTPStatus, after both the status and the JVM GUID
        // have been stored.
        identifier.endHTTPStatus();
    }

    /**
     * Prepares an outgoing HttpURLConnection for tracing and returns the properties of the call.
     * It returns null when either argument is null or the object is not an HttpURLConnection, an
     * empty map when the request has already connected, and otherwise a map with EXTURL and METHOD
     * plus NODE_ORDER and HTTP when the GUID header could be set.
     */
    public static HashMap<String, String> getHttpCallInfo(Object callObject, RequestIdentifier identifier) {
        String urlString;
        String requestMethod;
        if (identifier == null || callObject == null) {
            return null;
        }
        if (!(callObject instanceof HttpURLConnection)) {
        	return null;
        }
        HttpURLConnection urlConnection = (HttpURLConnection)callObject;
        URL url = urlConnection.getURL();
        urlString = url.toString();
        requestMethod = urlConnection.getRequestMethod();

        String guidString = null;
        HashMap extProps = new HashMap();
        boolean isConnected = false;
        boolean isFlowTestRunning = OtherAPMTestConfiguration.isFlowTestRunning();
        try {
        	// Walks from the runtime class up through its superclasses; the loop ends at
        	// java.net.URLConnection, where the connected field is declared, or at
        	// java.lang.Object.
        	boolean loop = false ;
        	Class c = callObject.getClass() ;
        	while(!loop) {
        		String clsName = c.getName();
        		if (clsName == null) {
        			break ;
        		}
    			else if(clsName.equals("sun.net.www.protocol.http.HttpURLConnection")){
            		try {
                		Field field = c.getDeclaredField("connecting");
                		field.setAccessible(true);
                		if((Boolean) field.get(callObject)) {
                			field.setBoolean(callObject, false);
                			BTMLog.logger.debug(" Successfully modified : {}  field as false for the Class Name {} ", "connecting", clsName);
                		}
            		}catch(NoSuchFieldException ce) {
            			// Ignore this exception, the field is not present in every implementation
            		}catch (Exception ie) {
            			BTMLog.logger.warn("Exception occured while modifing : {} {} ", "connecting", ie.getMessage());
            		}
            	}
    			else if (clsName.equals("java.net.URLConnection") || clsName.equals("java.lang.Object")) {
    				// Reaching java.lang.Object also sets loop, but Object has no connected field,
    				// so getDeclaredField throws and the outer catch leaves isConnected false.
    				loop = true;
    				Field f = c.getDeclaredField("connected");
    				f.setAccessible(true);
    				Object ret = f.get(callObject);
    				// isConnected holds the negation of the connected field: it is true while the
    				// request has not connected yet, the only state in which a request property
    				// can still be added.
    				if ((Boolean) ret) {
    					isConnected = false;
    				} else {
    					isConnected = true;
    				}
    				BTMLog.logger.debug("{} {} for the Arguments : {} {} {}  ", "connected", ret, callObject, isConnected, identifier);
    			}

            	c =  c.getSuperclass() ;
        	}

        } catch (Exception e) {
            BTMLog.logger.warn("Exception occured when retriving {} for the Arguments : {} {} {} {} ", "connected", callObject, isConnected, identifier, e);
        }

        BTMLog.logger.debug("[TraceUtils - getHttpCallInfo] is already not connected ? {} ", isConnected);
        if (isConnected) {

            // The GUID comes first from a header already present on this connection, else from
            // MethodEventProcessor.getInComingGUID(); a blank header counts as missing.
            guidString = urlConnection.getRequestProperty("eG-GUID");
            if (guidString == null || guidString.trim().length() == 0) {
                guidString = MethodEventProcessor.getInComingGUID();
            }

            // Without any GUID there is nothing to propagate, so only the URL and method are
            // returned and the identifier's counter is left unchanged.
            if (guidString == null) {
                extProps.put("EXTURL", urlString);
                extProps.put("METHOD", requestMethod);
                if(isFlowTestRunning) {
                	extProps.put("TFT_KEY", url.toString());
                }
                BTMLog.logger.debug("[TraceUtils - getHttpCallInfo] guidString is null, returning {} ",extProps );
                return extProps;
            }

            // The GUID is split at its last "#~#": "abc#~#3.2" gives start "abc" and node part
            // "3.2". A GUID without the marker makes lastIndexOf return -1, and substring then
            // throws StringIndexOutOfBoundsException, which no catch in this method handles.
            String startGUID = guidString.substring(0, guidString.lastIndexOf("#~#"));
            String nodeNoAndSeqNo = guidString.substring(guidString.lastIndexOf("#~#") + 3);
            // Node order per outgoing call: with no counter yet the first call gets the parent
            // node part plus ".1", so "3.2" becomes "3.2.1"; later calls raise the last dotted
            // number, so "3.2.1" becomes "3.2.2".
            String nodeOrderString = identifier.getHttpCallCounter();
            if (nodeOrderString == null) {
                if (nodeNoAndSeqNo != null) {
                    identifier.setHttpCallCounter(nodeNoAndSeqNo + ".1", urlString);
                }
                nodeOrderString = identifier.getHttpCallCounter();
                BTMLog.logger.debug("[TraceUtils - getHttpCallInfo] current nodeOrderString is null, so assigning : {} ", nodeOrderString);
            } else {
                BTMLog.logger.debug("[TraceUtils - getHttpCallInfo] current nodeOrderString is : {} ", nodeOrderString);
                // Only the part after the last dot is parsed; if it is not a number the error is
                // logged and the previous order string is reused unchanged.
                String lastNo = nodeOrderString.substring(nodeOrderString.lastIndexOf(".") + 1);
                String firstPart = nodeOrderString.substring(0, nodeOrderString.lastIndexOf("."));
                try {
                    int truncinclu = Integer.parseInt(lastNo);
                    truncinclu++;
                    nodeOrderString = firstPart + "." + truncinclu;
                } catch (Exception e) {
                    BTMLog.logger.error("[TraceUtils - getHttpCallInfo] Exception Occured {} ", e);
                }

            }

            // The header is written before the counter is stored, so when setRequestProperty
            // throws, the counter does not advance and the next call derives the same order again.
            try {
                // Rebuilds the header value from the parent root and the new order, e.g. "abc" and
                // "3.2.2" give "abc#~#3.2.2".
                String guid = startGUID + "#~#" + nodeOrderString;
                // URLConnection.setRequestProperty throws IllegalStateException once the
                // connection is open, which the catch below turns into a CONNECTED flag.
                urlConnection.setRequestProperty("eG-GUID", guid);
                identifier.setHttpCallCounter(nodeOrderString, urlString);
                extProps.put("NODE_ORDER", nodeOrderString);
                BTMLog.logger.debug(" Added Successfully tag and follow header : {} ",guid);
                extProps.put("HTTP", "HTTP");
                
                try {
                	if(isFlowTestRunning) {
                		extProps.put("TFT_KEY", url.toString());
                	}
                }catch (Exception e) {
                	BTMLog.logger.error("Error occured while adding TFT details on the HTTP Headers !!! {} ", e);
				}
                
            } catch (Throwable t) {
                // A failure whose message is exactly "Already connected" adds CONNECTED=ALREADY;
                // any other failure leaves the map without NODE_ORDER and HTTP.
                if (t.getMessage().equals("Already connected"))
                    extProps.put("CONNECTED", "ALREADY");
            }

            extProps.put("EXTURL", urlString);
            extProps.put("METHOD", requestMethod);
            // When the header write failed, NODE_ORDER falls back to the identifier's current
            // counter, so callers still get the latest order.
            if (!extProps.containsKey("NODE_ORDER") && identifier != null && identifier.getHttpCallCounter() != null) {
                extProps.put("NODE_ORDER", identifier.getHttpCallCounter());
            }
        } else { // already connected
            // The request is already on the wire, so no header can be added; the map is returned
            // empty rather than null, letting callers tell this case from an invalid input.
            String tempNodeOrderString = identifier.getHttpCallCounter();
            BTMLog.logger.debug("[TraceUtils - getHttpCallInfo] Already HTTP Connection is established !!! {} ", tempNodeOrderString);
        }
        
        BTMLog.logger.debug("[TraceUtils - getHttpCallInfo] Final Result : {} {} ", extProps, isConnected);
        return extProps;
    }

    /**
     * Same propagation as getHttpCallInfo for an Apache-style request object, where the header is
     * added with addHeader. With a separate request (host) object, its toURI supplies the URL;
     * otherwise the call object's getURI does. A GUID header already on the request is reused,
     * else the incoming GUID. When any reflection step fails before the GUID is known, only EXTURL
     * and METHOD are returned, possibly as DASH.
     */
    public static Map getApacheHttpCallInfo(Object request, Object callObject, RequestIdentifier identifier) {
        if (callObject == null) {
            return null;
        }
        HashMap httpCallDetails = new HashMap();
        String urlString = DASH;
        String requestMethod = DASH;
        String guidString = null;
        Class cls = callObject.getClass();
        boolean isFlowTestRunning = OtherAPMTestConfiguration.isFlowTestRunning();
        try {
            Method method = cls.getMethod("getMethod");
            method.setAccessible(true);
            requestMethod = (String) method.invoke(callObject, ARGS);

            // The two branches differ in the URI source and therefore in the host, port and scheme
            // accessors that updateHostIpDetails is told to call.
            if (request == null) {
                Method method1 = cls.getMethod("getURI");
                method1.setAccessible(true);
                Object uri = method1.invoke(callObject, ARGS);
                urlString = uri.toString();
                if(isFlowTestRunning) {
                	updateHostIpDetails(uri, "getHost", "getPort", "getScheme", httpCallDetails);
                }
            } else {
                Method method1 = request.getClass().getMethod("toURI");
                method1.setAccessible(true);
                Object uri = method1.invoke(request, ARGS);
                urlString =  uri.toString();
                if(isFlowTestRunning) {
                	updateHostIpDetails(uri, "getHostName", "getPort", "getSchemeName", httpCallDetails);
                }
            }

            Method method1 = cls.getMethod("containsHeader", String.class);
            method1.setAccessible(true);
            // containsHeader is checked first because getEgGuidFromHeader takes the first element
            // of the returned array.
            boolean hasGuidHeader = (Boolean) method1.invoke(callObject, new String("eG-GUID"));
            if (hasGuidHeader) {
                guidString = getEgGuidFromHeader(callObject, "eG-GUID");
            } else {
                guidString = MethodEventProcessor.getInComingGUID();
            }

        } catch (Exception e) {
            BTMLog.logger.error("[TraceUtils - getApacheHttpCallInfo] Exception Occured {} ", e);
        }

        if (guidString == null) {
            httpCallDetails.put("EXTURL", urlString);
            httpCallDetails.put("METHOD", requestMethod);
            return httpCallDetails;
        }

        // identifier may be null here; the header step then fails inside its own catch and the map
        // gets no NODE_ORDER.
        addEgGuidToRequestHeader(guidString, callObject, httpCallDetails, ARGS, urlString, requestMethod, identifier, cls, ADD_HEADER, isFlowTestRunning);
       
        httpCallDetails.put("EXTURL", urlString);
        httpCallDetails.put("METHOD", requestMethod);
        if (!httpCallDetails.containsKey("NODE_ORDER") && identifier != null && identifier.getHttpCallCounter() != null) {
                httpCallDetails.put("NODE_ORDER", identifier.getHttpCallCounter());
        }

        return httpCallDetails;
    }

    
    private static void updateHostIpDetails(Object uri, String  hostName, String port, String protocol, HashMap map) {
    	StringBuffer ipBuf = new StringBuffer();
    	Class<?> clsHost = uri.getClass();
    	try {
    		Method methodHost = clsHost.getMethod(hostName);
    	    methodHost.setAccessible(true);
    	    String hostNameOnly =(String) methodHost.invoke(uri, ARGS);
    	    
    	    
    	    Method methodPort = clsHost.getMethod(port);
    	    methodPort.setAccessible(true);
    	    int portVal =(Integer) methodPort.invoke(uri, ARGS);
    	    
    	    Method methodProtocol = clsHost.getMethod(protocol);
     	    methodProtocol.setAccessible(true);
     	    String protocolName = (String) methodProtocol.invoke(uri, ARGS);
     	    
    	    if(portVal < 0) {
    	    	ipBuf.append(protocolName).append("://").append(hostNameOnly);
    	    }else {
    	    	ipBuf.append(protocolName).append("://").append(hostNameOnly).append(":").append(portVal);
    	    }
    		
    	}catch(Exception e) {
        	BTMLog.logger.error("[TraceUtils - updateHostIpDetails] Exception Occured {} ", e);
    	}
    	map.put("TFT_KEY", ipBuf.toString());
    }
    
    /**
     * Variant for the client whose method object exposes getName, getURI and getRequestHeaders;
     * the header is added through addRequestHeader. It returns null when the identifier or call
     * object is null. An empty header array or a blank first value falls back to the incoming
     * GUID, and when neither exists only EXTURL and METHOD are returned.
     */
    public static Map getApacheHttpCommonCallInfo(Object callObject, RequestIdentifier identifier) {
        if (identifier == null || callObject == null) {
            return null;
        }
        HashMap httpCallDetails = new HashMap();
        String urlString = DASH;
        String requestMethod = DASH;
        String guidString = null;
        Class cls = callObject.getClass();
        StringBuffer ipBuf = new StringBuffer();
        boolean isFlowTestRunning = OtherAPMTestConfiguration.isFlowTestRunning();
        try {
            Method method = cls.getMethod("getName");
            method.setAccessible(true);
            requestMethod = (String) method.invoke(callObject, ARGS);
            
            Method method1 = cls.getMethod("getURI");
            method1.setAccessible(true);
            Object uri = method1.invoke(callObject, ARGS);
            urlString = uri.toString();
            
            if(isFlowTestRunning) {
            	updateHostIpDetails(uri, "getHost", "getPort", "getScheme", httpCallDetails);
            }

            method1 = cls.getMethod("getRequestHeaders", String.class);
            method1.setAccessible(true);
            Object[] headers = (Object[]) method1.invoke(callObject, new String("eG-GUID"));
            // Only the first header with the GUID name is used; further duplicates are ignored.
            if (headers.length != 0) {
                method1 = headers[0].getClass().getMethod("getValue");
                method1.setAccessible(true);
                guidString = (String) method1.invoke(headers[0], ARGS);
            }

            if (guidString == null || guidString.trim().length() == 0) {
                guidString = MethodEventProcessor.getInComingGUID();
            }

            if (guidString == null) {
                httpCallDetails.put("EXTURL", urlString);
                httpCallDetails.put("METHOD", requestMethod);
                return httpCallDetails;
            }

        } catch (Exception e) {
            BTMLog.logger.error("[TraceUtils - getApacheHttpCommonCallInfo] Exception Occured {} ", e);
        }

        // After a reflection failure above, the header step still runs with whatever guidString
        // holds; its own catch absorbs any resulting error.
        addEgGuidToRequestHeader(guidString, callObject, httpCallDetails, ARGS, urlString, requestMethod, identifier, cls, ADD_REQUEST_HEADER, isFlowTestRunning);
       
        httpCallDetails.put("EXTURL", urlString);
        httpCallDetails.put("METHOD", requestMethod);
        if (!httpCallDetails.containsKey("NODE_ORDER") && identifier != null) {
            String nodeOrderString = identifier.getHttpCallCounter();
            if (nodeOrderString != null) {
                httpCallDetails.put("NODE_ORDER", nodeOrderString);
            }
        }

        return httpCallDetails;
    }

    /**
     * Shared header step of the two Apache paths: derives the next node order exactly as
     * getHttpCallInfo does and writes root + "#~#" + order through the two-String method named by
     * methodName. The counter is stored only after the header was added, and NODE_ORDER is set in
     * httpCallDetails on success. A failure whose message is "Already connected" sets
     * CONNECTED=ALREADY; any other error is logged.
     */
    private static void addEgGuidToRequestHeader(String guidString, Object callObject, HashMap httpCallDetails, final Object[] ARGS, String urlString, String requestMethod,
            RequestIdentifier identifier, Class cls, String methodName, boolean isFlowTestRunning) {
        try { 
            String startGUID = guidString.substring(0, guidString.lastIndexOf("#~#"));
            String nodeNoAndSeqNo = guidString.substring(guidString.lastIndexOf("#~#") + 3);
            String nodeOrderString = identifier.getHttpCallCounter();
            if (nodeOrderString == null) {
                if (nodeNoAndSeqNo != null) {
                    identifier.setHttpCallCounter(nodeNoAndSeqNo + ".1", urlString);
                }
                nodeOrderString = identifier.getHttpCallCounter();
            } else {
                String lastNo = nodeOrderString.substring(nodeOrderString.lastIndexOf(".") + 1);
                String firstPart = nodeOrderString.substring(0, nodeOrderString.lastIndexOf("."));
                try {
                    int truncinclu = Integer.parseInt(lastNo);
                    truncinclu++;
                    nodeOrderString = firstPart + "." + truncinclu;
                } catch (Exception e) {
                    BTMLog.logger.error("[TraceUtils - addEgGuidToRequestheader] Exception Occured {} ", e);
                }
            }

            try {
                String guid = startGUID + "#~#" + nodeOrderString;
                Method method = cls.getMethod(methodName, String.class, String.class);
                method.setAccessible(true);
                method.invoke(callObject, new String("eG-GUID"), new String(guid));
                identifier.setHttpCallCounter(nodeOrderString, urlString);
                httpCallDetails.put("NODE_ORDER", nodeOrderString);
                BTMLog.logger.debug(" Added Successfully tag and follow header :{}", guid);
            } catch (Throwable t) {
                if (t.getMessage().equals("Already connected"))
                    httpCallDetails.put("CONNECTED", "ALREADY");
            }

        } catch (Exception e) {
            BTMLog.logger.error("[TraceUtils - addEgGuidToRequestheader] Exception Occured {}", e);
        }
    }
    
    /**
     * Returns the value of the first header with the given name via
     * getHeaders(name)[0].getValue(); an empty array or any reflection error is logged and yields
     * null.
     */
    private static String getEgGuidFromHeader(Object obj, String headerKey) {
    	Class cls = obj.getClass(); 
    	String guidStr = null;
    	try {
    		Method method = cls.getMethod("getHeaders", String.class);
    		method.setAccessible(true);
    		Object[] headerArr =	(Object[]) method.invoke(obj, new String(headerKey));
    		Method method1 = headerArr[0].getClass().getMethod("getValue");
    		method1.setAccessible(true);
    		guidStr = (String) method1.invoke(headerArr[0], ARGS);
    	}catch(Exception e) {
    		BTMLog.logger.error(" [TraceUtils - getEgGuidFromHeader] Exception Occured {} ", e);
    	}
    	
    	return guidStr;
    }

    /**
     * Used for Axis Call
     * @param call
     * @return
     */
    public static HashMap getAxisCallInfo(Object call) {
        // Target endpoint address of an Axis-style call, DASH when the call returns null or the
        // lookup fails; OperationName is always DASH. In a flow test TFT_KEY holds the address
        // object itself rather than its string form.
        HashMap callDetails = new HashMap();
        // Reflection Code PART
        Object targetURL = null;
        targetURL = DASH;
        String operationName = DASH;
        try {
            Method method = call.getClass().getMethod("getTargetEndpointAddress");
            method.setAccessible(true);
            targetURL = method.invoke(call, ARGS);
            if(targetURL == null) {
            	targetURL = DASH;
            }
            if(OtherAPMTestConfiguration.isFlowTestRunning()) {
            	callDetails.put("TFT_KEY", targetURL);
            }
        } catch (Exception e) {
            BTMLog.logger.error("[TraceUtils - getAxisCallInfo] Exception Occured {} ", e);
        }
        callDetails.put("OperationName", operationName.toString());
        callDetails.put("TargetUrl", targetURL.toString());
        BTMLog.logger.debug(" getAxisCallInfo :{}", callDetails);
        return callDetails;
    }

    /**
     * Builds the root property map of a servlet request, or returns null to mean the request is
     * not traced: a null request, an error dispatch for status 404, or a URI that hits an exclude
     * character or one of the two filtered pattern lists. Otherwise the map carries URI, query
     * string, session id, context, method, thread, referer, optional headers, GUID, MATCH and time
     * entries. A failure after the map is created returns the entries gathered until then.
     */
    public static HashMap requestDetails(Object request, Object response) {
        Object retObject = null;
        Class c;
       
        // Reflection Code PART
        try {
            // A null request throws here, and the null return marks it as not traced.
            c = request.getClass();
        } catch (Exception e) {
            BTMLog.logger.error("Exception while getting the Class Object using reflection {} ", e);
            return null;
        }
       
        // Entries of REQUEST_METHODS are used by position: 0 request URI, 1 remote address, 2
        // query string, 3 requested session id, 4 context path, 5 method, 6 servlet context, 7
        // getAttribute, 8 parameter map; reordering that array breaks this method,
        // isAttributeExists and updateCPCPattern.
        Object uriObject = invokeRequestMethod(request, c, REQUEST_METHODS[0], DASH);
        // Returns a pair: element 0 is true for a 404 error dispatch, element 1 for an error-page
        // redirect with another status in range; element 1 is reused below.
        boolean isAttributeExists[] = isAttributeExists(request, c, "javax.servlet.error.status_code");
        if (isAttributeExists[0]) {
            String threadName = Thread.currentThread().getName() + "." + Thread.currentThread().getId();
            BTMLog.logger.warn("Status code 404 Found for the URL :" + uriObject.toString() + "  Thread ID :" + threadName);
            // A 404 dispatch is counted by StatusCodeUtils and not traced at all.
            StatusCodeUtils.update404Counter(0.0, 1.0);
            return null;
        } else {
            try {
                // The three exclusion checks run in order: plain substring search for each exclude
                // character, then the automatic and then the manual filtered pattern lists through
                // BTMUtils.patternMatch. The first hit returns null; if a check throws, the error
                // is logged and the request is traced anyway.
                Iterator itr = PropsManager.getExcludeCharsList().iterator();
                while (itr.hasNext()) {
                    String execludeChar = (String) itr.next();
                    if (uriObject.toString().indexOf(execludeChar) > -1) {
                        BTMLog.logger.debug("Excluded character is found in the Request URI, Hence not tracing this request. URI is : {}  \t Excluded charater is {} ", uriObject.toString(), execludeChar);
                        return null;
                    }
                }

                itr = PropsManager.autoFilteredPatternsList.iterator();
                while (itr.hasNext()) {
                    String pattern = (String) itr.next();
                    if (BTMUtils.patternMatch(uriObject.toString(), pattern)) {
                        BTMLog.logger.debug("Excluded pattern from Business Transaction Test is found in the Request URI, Hence not tracing this request. URI is : {} \t Excluded pattern is {} ", uriObject.toString(), pattern);
                        return null;
                    }
                }

                itr = PropsManager.manualFilteredPatternsList.iterator();
                while (itr.hasNext()) {
                    String pattern = (String) itr.next();
                    if (BTMUtils.patternMatch(uriObject.toString(), pattern)) {
                        BTMLog.logger.debug("Excluded pattern from Key Business Transaction Test is found in the Request URI, Hence not tracing this request. URI is : {} \t Excluded pattern is {} ", uriObject.toString(), pattern);
                        return null;
                    }
                }
            } catch (Exception e) {
                BTMLog.logger.error("Exception while exclude pattern and exclude char check {} ", e);
            }
        }
        HashMap reqDetails = new HashMap();

        try {
            Object remoteHost = invokeRequestMethod(request, c, REQUEST_METHODS[1], UNKNOWN_HOST);
            Object queryString = invokeRequestMethod(request, c, REQUEST_METHODS[2], DASH);
            Object session = invokeRequestMethod(request, c, REQUEST_METHODS[3], DASH);
            Object context = invokeRequestMethod(request, c, REQUEST_METHODS[4], DASH);
            Object methodType = invokeRequestMethod(request, c, REQUEST_METHODS[5], DASH);

            // The servlet context check runs once per distinct context path, whose result
            // getStatusTable reports later.
            if (STATUS_CHECK.get(context) == null) {
                Object servContext = invokeRequestMethod(request, c, REQUEST_METHODS[6], DASH);
                if (servContext.equals(DASH)) {
                    STATUS_CHECK.put(context, Boolean.FALSE);
                } else {
                    STATUS_CHECK.put(context, Boolean.TRUE);
                }
            }
           
            // getHeader is tried with the mixed-case GUID header name and then its lowercase form;
            // the same Method object serves every later header read.
            Method method = c.getMethod("getHeader", String.class);
            method.setAccessible(true);
            retObject = method.invoke(request, "eG-GUID");
            if (retObject == null)
                retObject = method.invoke(request, "eg-guid");

            // A request whose marker header equals "isAjax:true" is flagged below with AJAX=true.
            Object ajax = method.invoke(request, "EGRUM");
            Object referer = null;
			boolean captureHttpHeadersDetails = PropsManager.captureHttpHeadersDetails();
			boolean captureHttpCookiesDetails = PropsManager.captureHttpCookiesDetails();
			// Header capture modes: with both flags every header is kept; with headers only, every
			// header except cookie; with cookies only, just cookie and referer. Without either
			// flag no HEADERS entry exists and referer is read directly.
			if (captureHttpHeadersDetails || captureHttpCookiesDetails) {
				Method method1 = c.getMethod("getHeaderNames");
				method1.setAccessible(true);
				Object retObjectNames = method1.invoke(request, ARGS);
				
				Hashtable ht = new Hashtable();
				if (retObjectNames != null) {
					Enumeration enumVar = (Enumeration) retObjectNames;
					if (captureHttpHeadersDetails && captureHttpCookiesDetails) {
						while (enumVar.hasMoreElements()) {
							String nextVal = (String) enumVar.nextElement();
							ht.put(nextVal, method.invoke(request, nextVal));
						}
					} else if (captureHttpHeadersDetails) {
						while (enumVar.hasMoreElements()) {
							String nextVal = (String) enumVar.nextElement();
							if (nextVal.equalsIgnoreCase("cookie")) {
								continue;
							}
							ht.put(nextVal, method.invoke(request, nextVal));
						}
					} else {
						while (enumVar.hasMoreElements()) {
							String nextVal = (String) enumVar.nextElement();
							if (nextVal.equalsIgnoreCase("cookie") || nextVal.equalsIgnoreCase("referer")) {
								ht.put(nextVal, method.invoke(request, nextVal));
							}
						}
					}
					// referer is moved out of HEADERS into its own REFERER entry, whatever the
					// letter case of its name.
					Iterator keyItr = ht.keySet().iterator();
					while (keyItr.hasNext()) {
						String key = (String) keyItr.next();
						if (key.equalsIgnoreCase("referer")) {
							referer = ht.get(key);
							// Removal goes through the iterator so the Hashtable is not changed
							// under an active key-set iteration.
							keyItr.remove();
						}
					}
				}
				reqDetails.put("HEADERS", ht);
			}else {
				referer = method.invoke(request, "referer");
			}
            
            // With full header capture the remote-address and user-agent headers are already
            // inside HEADERS, so the helper adds them as separate entries only when that capture
            // is off.
            updateUserAgentHeaderAndXForwardDetails(captureHttpHeadersDetails, reqDetails, request);
            if ((ajax != null) && ajax.toString().equals("isAjax:true")) {
                reqDetails.put("AJAX", "true");
            }
            // REDIRECTED_ERROR_PAGE is true when an error exception attribute is present or the
            // error status attribute holds a code in the 200 to 599 range other than 404.
            boolean exceptionRet[] = isAttributeExists(request, c, ERROR_EXCEPTION);
            boolean redirectedErrorPage = exceptionRet[1] || isAttributeExists[1];
            reqDetails.put("REDIRECTED_ERROR_PAGE", redirectedErrorPage);
            // Only requests that arrived with a GUID header get the JVM GUID response header,
            // linking the caller's outbound call to this JVM.
            if (retObject != null) {
                addUniqueJvmGuidToResponseHeader(response);
                String guidStr = retObject.toString();
				// An error-page redirect gets its own child node: "abc#~#3.2" is stored as
				// "abc#~#3.2.E.1".
				if (redirectedErrorPage) {
					guidStr += ".E.1";
					BTMLog.logger.debug("Given HTTP Request is ErrorPage Redirect Page, So adding GUID with '.E'  {}", guidStr);
				}
				reqDetails.put("eG-GUID", guidStr);
            }
            if (referer == null)
                referer = DASH;

            StringBuilder threadName = new StringBuilder();
            threadName.append(Thread.currentThread().getName()).append("[").append(Thread.currentThread().getId()).append("]");
            
            reqDetails.put("QUERYSTRING", queryString);
            reqDetails.put("THREAD", threadName.toString());
            reqDetails.put("SESSIONID", session);
            reqDetails.put("CONTEXT", context.toString());
            reqDetails.put("REFERER", referer);
            // Device type is not captured
            reqDetails.put("DEVICE", DASH);
            // OS type is not captured
            reqDetails.put("OS", DASH);
            // Browser type is not captured
            reqDetails.put("BROWSER", DASH);

            reqDetails.put("METHODTYPE", methodType);

            // Sets MATCH from a manual key pattern or from the URL truncated by getPatternName; a
            // manual match also sets KEY_TRANSACTION.
            updateMatchedURLPattern(uriObject.toString(), reqDetails, queryString);
            
            // One Date feeds both the local requestID text and the UTC entry, so the two describe
            // the same instant.
            Date dt = new Date();
			String btmTime = formatBtmDate(dt);
			String utcDate = getUTC(dt);
			StringBuilder requestIDString = new StringBuilder();
			// requestID is the URI, " @ ", and the local time string, so two requests to one URI
			// within the same second get the same value.
			requestIDString.append(uriObject.toString()) .append(" @ ") .append(btmTime); 
			reqDetails.put("requestID", requestIDString.toString());
			// Thread_GUID starts as DASH in every new request map.
			reqDetails.put("Thread_GUID", DASH);
			
            reqDetails.put("RequestURI", uriObject.toString());
            reqDetails.put("remoteHost", remoteHost);
            reqDetails.put("UTC", utcDate);
        } catch (SecurityException e) {
            BTMLog.logger.error("[TraceUtils - requestDetails] SecurityException Occured {}", e);
        } catch (NoSuchMethodException e) {
            BTMLog.logger.error("[TraceUtils - requestDetails] NoSuchMethodException Occured {}", e);
        } catch (Exception e) {
            BTMLog.logger.error("[TraceUtils - requestDetails] Exception Occured {}", e);
        }
        BTMLog.logger.debug("NEW REQUEST FOUND !!! Details =  :{}", reqDetails);
        return reqDetails;
    }

    // Adds the remote address header and user agent header details
	private static void updateUserAgentHeaderAndXForwardDetails(boolean captureHttpHeadersDetails, HashMap reqDetails, Object request) {
		// The remote-address header name comes from configuration and is always stored as
		// REMOTE_ADDRESS_HEADER_NAME, while its value is added only when HEADERS capture is off
		// and the header exists. getRequestHeaderValue treats a null name or "None" as no lookup.
		// The user-agent value is stored under the lowercase key "user-agent".
		Object headerValue;
		// adding remote address header values
		String remoteAddressHeaderName = PropsManager.getRemoteAddressHeaderName();
		if (!captureHttpHeadersDetails) {
			headerValue = getRequestHeaderValue(request, remoteAddressHeaderName);
			if (headerValue != null) {
				reqDetails.put("REMOTE_ADDRESS_HEADER_VALUE", headerValue);
			}

			// adding user agent aka browser value
			String userAgentHeaderName = ("User-Agent").toLowerCase();
			headerValue = getRequestHeaderValue(request, userAgentHeaderName);
			if (headerValue != null) {
				reqDetails.put(userAgentHeaderName, headerValue);
			}
		}
		reqDetails.put("REMOTE_ADDRESS_HEADER_NAME", remoteAddressHeaderName);
	}

    /**
     * Reads a request attribute through getAttribute and returns {is404, isRedirect}. For the
     * error status attribute the value must be an Integer: 404 gives {true,false}, 500 gives
     * {false,true}, 700 gives {false,false}. For any other attribute name a non-null value gives
     * {false,true}. A missing attribute, a non-Integer status or a reflection failure gives
     * {false,false}.
     */
    private static boolean[] isAttributeExists(Object request, Class c, String str) {
        boolean[] retArr = { false, false };
        try {
            Method method = c.getMethod(REQUEST_METHODS[7], String.class);
            method.setAccessible(true);
            Object statusCodeValue = method.invoke(request, new String[] { str });
            if (statusCodeValue != null){
            	if(str.equals(ERROR_STATUS_CODE)) {
            		int responseCode =(Integer) statusCodeValue;
                    if (responseCode == 404) {
                        retArr[0] = true;
                    } else if((responseCode >= HTTP_STATUS_CODE_MINIMUM) && (responseCode < HTTP_STATUS_CODE_MAXIMUM)) {
                    	retArr[1] = true;
                    }
            	}else {
            		retArr[1] = true;
            	}
            }   
        } catch (Exception e) {
            BTMLog.logger.warn("Exception occured while invoking  {} :  with attribute {} ", REQUEST_METHODS[7], ERROR_STATUS_CODE);
            BTMLog.logger.error("", e);
        }
        return retArr;
    }

    /**
     * Calls a public no-argument method found on c, which can differ from the request's runtime
     * class, and replaces a null result or any failure with urlValue; callers pass DASH,
     * UNKNOWN_HOST or null as that fallback.
     */
    private static Object invokeRequestMethod(Object request, Class c, String methodName, String urlValue) {
        Object retObject = null;
        try {
            Method method = c.getMethod(methodName);
            method.setAccessible(true);
            retObject = method.invoke(request, ARGS);
            if (retObject == null) {
                retObject = urlValue;
            }     
        } catch (Exception e) {
            // Ignore Exceptions
            retObject = urlValue;
        }
        return retObject;
    }
    

    /**
     * Like invokeRequestMethod but reads a field declared directly on c; inherited fields are not
     * found and give urlValue.
     */
    private static Object invokeRequestField(Object request, Class c, String fieldName, String urlValue) {
        Object retObject = null;
        try {
        	Field field = c.getDeclaredField(fieldName);
        	field.setAccessible(true);
        	retObject = field.get(request);
            if (retObject == null) {
                retObject = urlValue;
            }     
        } catch (Exception e) {
            // Ignore Exceptions
            retObject = urlValue;
        }
        return retObject;
    }

    /**
     * Empty string when the lookup fails; a null from getContentType is returned as null.
     */
    public static String getResponseContentType(Object response, String url) {
        String contentType = "";
        try {
            Method method = response.getClass().getMethod("getContentType");
            method.setAccessible(true);
            contentType = (String) method.invoke(response, ARGS);

        } catch (Exception e) {
            BTMLog.logger.warn("Couldn't find ContentType of the URL : {} {} ", url, e);
        }
        return contentType;
    }

    /**
     * Returns the raw result of getStatus, or null when the response lacks the method or the call
     * fails.
     */
    public static Object getResponseDetails(Object response) {
        Object statusRet = null;
        Object obj = null;
        try {
            Method method = response.getClass().getMethod("getStatus");
            method.setAccessible(true);
            obj = method.invoke(response, ARGS);
            statusRet = obj;
        } catch (SecurityException e) {
            BTMLog.logger.error("[TraceUtils - responseDetails] SecurityException Occured {} ", e);
        } catch (NoSuchMethodException e) {
            BTMLog.logger.error("[TraceUtils - responseDetails] NoSuchMethodException Occured {} ", e);
        } catch (Exception e) {
            BTMLog.logger.error("[TraceUtils - responseDetails] Exception Occured {} ", e);
        }
        return statusRet;
    }

    /**
     * Precondition: the context must already be in STATUS_CHECK through requestDetails; an unknown
     * context gives a null Boolean and unboxing throws NullPointerException.
     */
    public static boolean getStatusTable(String context) {
        return STATUS_CHECK.get(context).booleanValue();
    }

    /**
     * Shortens a URL to the first PropsManager.getURLLevel() path segments and cuts any
     * ";jsessionid=" suffix. With level 2, "/shop/cart/item/42" has four tokens and becomes
     * "/shop/cart/"; "/shop;jsessionid=X" has one token and becomes "/shop". StringTokenizer skips
     * empty segments, so "//a" counts one token. The session cut happens only when the marker is
     * not at index 0.
     */
    private static String getPatternName(String pURL) {
        if (pURL != null) {
            StringTokenizer st = new StringTokenizer(pURL, "/");
            int tokenCount = st.countTokens();
            String retMatchPattern = pURL;
            if (tokenCount <= PropsManager.getURLLevel()) {
                int indexOf = retMatchPattern.indexOf(";jsessionid=");
                if (indexOf > 0) {
                    retMatchPattern = retMatchPattern.substring(0, indexOf);
                }
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("/");
                for (int i = 0; i < PropsManager.getURLLevel(); i++) {
                    sb.append(st.nextToken());
                    sb.append("/");
                }

                retMatchPattern = sb.toString();
                int indexOf = retMatchPattern.indexOf(";jsessionid=");
                if (indexOf > 0) {
                    retMatchPattern = retMatchPattern.substring(0, indexOf);
                }
            }
            return retMatchPattern;
        }
        return pURL;
    }

    /* *************************************************************** RMI *************************************************************** */

    public static HashMap jbossEjbExitDetails(Object ref, Object method, Object stub, RequestIdentifier identifier) {
        // Reads the invoked method and the remote host of an EJB client call. The stub's receiver
        // context is the key into the ref's channelAssociations map, and the channel field of that
        // entry describes the host. Both entries are added only when both values were found;
        // otherwise an empty map is returned. The getContextData result is not kept.
        HashMap details = new HashMap();
        Object retObject = null;
        Object methodObject = null;
        try {
            Class clsMethod = method.getClass();
            Method method1 = clsMethod.getMethod("getInvokedMethod");
            method1.setAccessible(true);
            methodObject = method1.invoke(method, ARGS);

            Method method2 = clsMethod.getMethod("getContextData");
            method2.setAccessible(true);
            method2.invoke(method, ARGS);

            Method method3 = stub.getClass().getMethod("getEjbReceiverContext");
            method3.setAccessible(true);
            Object retObject3 = method3.invoke(stub, ARGS);

            Field fields = ref.getClass().getDeclaredField("channelAssociations");
            fields.setAccessible(true);
            Object stub1 = fields.get(ref);

            if (stub1 instanceof Map) {
                Map stubMap = (Map) stub1;
                Object val = stubMap.get(retObject3);
                Field f = val.getClass().getDeclaredField("channel");
                f.setAccessible(true);
                Object retObject4 = f.get(val);
                retObject = retObject4;
            }

            if (methodObject != null && retObject != null) {
                details.put("method", methodObject.toString());
                details.put("ejbhost", retObject.toString());
            }
        } catch (Exception e) {
            BTMLog.logger.error("Error occured while getting jboss ejb exit point cut details... {} ", e);
        }

        return details;
    }

    public static HashMap weblogicEjbExitDetails(Object ref, Object monitoredObj, RequestIdentifier identifier) {
        HashMap details = null;
        Object retChannel = null;
        Object domain = null;
        Object port = null;
        Object protocol = null;
        Object retValue = null;
        Class c1 = ref.getClass();
        String name = c1.getName();
        if (name.equals("weblogic.rmi.internal.BasicRemoteRef") || name.equals("weblogic.rmi.internal.activation.ActivatableRemoteRef") || name.equals("weblogic.rmi.cluster.ClusterableRemoteRef")) {
            try {
                details = new HashMap();
                Method method1 = c1.getMethod("getChannel");
                method1.setAccessible(true);
                retChannel = method1.invoke(ref, ARGS);
                Class cls = retChannel.getClass();
                Method method2;

                method2 = cls.getMethod("getInetAddress");
                method2.setAccessible(true);
                domain = method2.invoke(retChannel, ARGS);
                method2 = cls.getMethod("getPublicPort");
                method2.setAccessible(true);
                port = method2.invoke(retChannel, ARGS);

                method2 = cls.getMethod("getProtocolPrefix");
                method2.setAccessible(true);
                protocol = method2.invoke(retChannel, ARGS);

                method2 = domain.getClass().getMethod("getHostAddress");
                method2.setAccessible(true);
                retValue = method2.invoke(domain, ARGS);

            } catch (Exception e) {
                BTMLog.logger.error("Error occured while getting weblogic ejb exit point cut details... {} ", e);
            }

            if (protocol != null && retValue != null && port != null) {
                details.put("method", monitoredObj.toString());
                details.put("ejbhost", protocol + "://" + retValue + ":" + port);
            } else if (retChannel != null) {
                details.put("method", monitoredObj.toString());
                details.put("ejbhost", retChannel.toString());
            }
            
        }
        return details;
    }

    /**
     * Reads target, operation and connection data from an invocation object and stores the remote
     * peer as "//ip:port" and the method as "TargetClass.operation()". InetAddress.getByName
     * resolves the remote host name, which can mean a DNS lookup on the calling thread; a
     * resolution failure leaves the map empty.
     */
    public static HashMap websphereEjbExitDetails(Object targetObject, Object invocationObject, RequestIdentifier identifier) {
        HashMap details = new HashMap();
        try {
            Class methodClass = invocationObject.getClass();
            Method method = methodClass.getMethod("target");
            method.setAccessible(true);
            Object targetMethod = method.invoke(invocationObject, ARGS);

            method = methodClass.getMethod("operation");
            method.setAccessible(true);
            Object operation = method.invoke(invocationObject, ARGS);

            method = methodClass.getMethod("getConnectionData");
            method.setAccessible(true);
            Object connectionData = method.invoke(invocationObject, ARGS);

            Class connDataClass = connectionData.getClass();

            method = connDataClass.getMethod("getRemoteHost");
            method.setAccessible(true);
            Object hostName = method.invoke(connectionData, ARGS);

            String hostIP = InetAddress.getByName(hostName.toString()).getHostAddress();

            method = connDataClass.getMethod("getRemotePort");
            method.setAccessible(true);
            Object port = method.invoke(connectionData, ARGS);

            if (targetMethod != null && operation != null && hostIP != null) {
                details.put("ejbhost", "//" + hostIP + ":" + port);
                details.put("method", targetMethod.getClass().getName().toString() + "." + operation.toString() + "()");
            }
        } catch (Exception e) {
            BTMLog.logger.error("Error occured while getting websphere ejb exit point cut details.. {} ", e);
        }

        return details;
    }

    /**
     * Advances the identifier's outbound counter like the HTTP helpers, but seeds it from the
     * identifier's own request GUID and stores the new value at once. A request GUID "abc#~#2"
     * with no counter gives "2.1", the next call "2.2". The response label is saved with the
     * counter.
     */
    private static String getNodeOrderDetails(RequestIdentifier identifier, String response) {
        String sentGUID = identifier.getReqGUID();
        String nodeNoAndSeqNo  = sentGUID.substring(sentGUID.lastIndexOf("#~#") + 3);
        String nodeOrderString = identifier.getHttpCallCounter();

        if (nodeOrderString != null && nodeOrderString.length() > 0) {
        	String lastNo = nodeOrderString.substring(nodeOrderString.lastIndexOf(".") + 1);
        	String firstPart = nodeOrderString.substring(0, nodeOrderString.lastIndexOf("."));
            try {
                int truncinclu = Integer.parseInt(lastNo);
                truncinclu++;
                nodeOrderString = firstPart + "." + truncinclu;
                identifier.setHttpCallCounter(nodeOrderString, response);
            } catch (Exception e) {
                BTMLog.logger.error("[TraceUtils.nodeOrderAndExtraDetails] Exception Occured {} ", e);
            }
        } else {
            if (nodeNoAndSeqNo != null) {
                identifier.setHttpCallCounter(nodeNoAndSeqNo + ".1", response);
            }
            nodeOrderString = identifier.getHttpCallCounter();
        }
        return nodeOrderString;
    }
    
	/**
	 * Puts the GUID details into an outgoing JMS message as one string property: new GUID, label,
	 * destination, provider and the receiver role, joined by "^@^". "producer", in any letter
	 * case, maps to "consumer", any other type to "subscriber". It returns the new node order, or
	 * null when anything fails.
	 */
	public static final String transmitGUIDandJMSDetails(Object message,
			RequestIdentifier identifier, String destName,
			String providerName, String type) {

		try {
			// setStringProperty is looked up on the superclass of the message's class; getMethod
			// there also finds public methods inherited by that superclass.
			Class cls = message.getClass().getSuperclass();
			String guidStr = identifier.getReqGUID();
			String rootGUID = guidStr.substring(0, guidStr.lastIndexOf("#~#"));
			String responseURL = "Async_Listener_" + providerName;
			// The label "Async_Listener_" + provider is stored with the counter and sent in the
			// message, so the receiver side reports the same name.
			String nextNode = getNodeOrderDetails(identifier, responseURL);
			String rguid = rootGUID + "#~#" + nextNode;

			StringBuilder sb = new StringBuilder();
			sb.append(rguid);
			sb.append("^@^");
			sb.append(responseURL);
			sb.append("^@^");
			sb.append(destName);
			sb.append("^@^");
			sb.append(providerName);
			sb.append("^@^");

			if (type.equalsIgnoreCase("producer")) {
				sb.append("consumer");
			} else {
				sb.append("subscriber");
			}

			// key - eGGUID; value - <rguid>^@^responseURL^@^destName^@^providerName^@^Type
			String val = sb.toString();
			Method method = cls.getMethod("setStringProperty", String.class,
					String.class);
			method.setAccessible(true);
			method.invoke(message, "eGGUID", val);
			BTMLog.logger.debug("Added Successfully GUID details to the JMS message property {}", val);
			return nextNode;
		} catch (Exception e) {
			BTMLog.logger.warn("Exception occured while adding GUID details to JMS Message {} ", e);
		}
		return null;
	}
    
    /**
     * Reads back the string property written by transmitGUIDandJMSDetails from the
     * superclass-resolved getStringProperty; null when absent or when the lookup fails.
     */
    private static String getJMSTagDetails(Object message) {
        Class cls = message.getClass().getSuperclass();
        String retVal = null;
        Method method;
        try {
            method = cls.getMethod("getStringProperty", String.class);
            method.setAccessible(true);
            retVal = (String) method.invoke(message, new String("eGGUID"));
            BTMLog.logger.debug("Successfully fetched JMS tag from the JMS message : {} ", retVal);
            return retVal;
        } catch (Exception e) {
            BTMLog.logger.error("Exception Occured while fetching JMS tag from the JMS message {}", e);
            return retVal;
        }
    }
    
    /**
     * Builds the root property map for a received JMS message. A tagged message is split into five
     * tokens and gets a GUID entry; an untagged one gets placeholder details taken from the
     * message's own destination and no GUID entry.
     */
    public static HashMap getJmsEntryRequestDetails(Object destination, Object message) {
    	String jmsTagDetails = getJMSTagDetails(message);
        HashMap jmsDetails = new HashMap();
        boolean flag = false;
        BTMLog.logger.debug("JMS Entry  - JMS tag details : {}", jmsTagDetails);
        if (jmsTagDetails != null) {
            flag = true;
        } else {
            // setting dummy details since Producer didn't put eG Header
            try {
                // The destination parameter is replaced by the message's getJMSDestination result,
                // DASH on failure.
                destination = invokeRequestMethod(message, message.getClass(), "getJMSDestination", DASH);
                BTMLog.logger.info("JMS Entry  - JMS tag details not found for Destination : {} ", destination);
                String type = getJMSType(destination);
                String requestURL = destination.toString(); // Which is called as destination name
                String eGGUID = "Async_Listener_" + requestURL;
                String className = message.getClass().getName();
                // JMS Provider
                String provider = DASH;
                // The provider is recognised only from a class name containing "activemq"; every
                // other provider stays DASH.
                if (className != null) {
                	if(className.indexOf("activemq") >= 0) {
                		provider = "ActiveMQ";
                	}
                }
                
                createJmsEntryPropsDetails(jmsDetails, null, eGGUID, provider, requestURL, type);
            } catch (Exception e) {
                BTMLog.logger.error(" Exception Occured while retrieving JMS destination {} ", e);
            }

        }
        if (flag) {
        	// StringTokenizer treats "^@^" as the character set '^' and '@', not as a sequence, so
        	// a field containing either character splits into extra tokens. Fewer than five tokens
        	// throws NoSuchElementException, which is not caught here.
        	StringTokenizer jmsTagDetailsTokenizer = new StringTokenizer(jmsTagDetails, "^@^");
            String guidDetails = jmsTagDetailsTokenizer.nextToken();
            String responseURL = jmsTagDetailsTokenizer.nextToken();
            String providerName = jmsTagDetailsTokenizer.nextToken();
            String destinationName = jmsTagDetailsTokenizer.nextToken();
            String destinationType = jmsTagDetailsTokenizer.nextToken();

            createJmsEntryPropsDetails(jmsDetails, guidDetails, responseURL, providerName, destinationName, destinationType);
        }
    	return jmsDetails;
    }
     
    // returns CONSUMER or SUBSCRIBER
    private static final String getJMSType(Object destination) {
        String type = "CONSUMER";
        if (destination != null) {
            ClassLoader cl = destination.getClass().getClassLoader();
            Class tempClzz = null;
            try {
                if (cl.loadClass("javax.jms.Topic").isInstance(destination)) {
                    type = "SUBSCRIBER";
                }

            } catch (Throwable t) {
                BTMLog.logger.error(" Exception occured while finding JMS Type for the Destination Obj {} - {}", destination, t);
            }
        }
        return type;
    }
    
    /**
     * With tag details, the new GUID is the received GUID, ".", this agent's node id, "!~!" and
     * five random characters: "abc#~#2.1" with node 7 becomes "abc#~#2.1.7!~!" plus five random
     * characters. The suffix keeps two deliveries of one message apart.
     */
    private static void createJmsEntryPropsDetails(HashMap props, String guidDetails, String responseURL, String providerName, String destinationName, String type) {
        
    	if(guidDetails != null) {
        	StringBuffer guid = new StringBuffer();
    		guid.append(guidDetails);
    		guid.append(".").append(BTMOffLoadConfig.getNodeID());
        	guid.append("!~!");
        	guid.append(getRandomString());
        	props.put("eG-GUID", guid.toString());
        }
    	StringBuilder sb = new StringBuilder(Thread.currentThread().getName());
		sb.append("[").append(Thread.currentThread().getId())
				.append("]");
		
		Date dt = new Date();
		String btmTime = formatBtmDate(dt);
		String utcDate = getUTC(dt);
		StringBuilder requestIDString = new StringBuilder();
		// JMS entries have no URI, so requestID holds only the placeholder and the local time.
		requestIDString.append(" -  @ ") .append(btmTime); 
        
        props.put("requestID",requestIDString.toString());
        props.put("UTC",utcDate);
		props.put("THREAD", sb.toString());
        props.put("RequestURI", responseURL);
        
        props.put("JMS-PROVIDER", providerName);
        props.put("JMS-QUEUE", destinationName);
        props.put("TYPE", type);
        props.put("MATCH", responseURL);
        // Runs last, so the DASH defaults overwrite any earlier values of the same keys.
        configureDefaultProperties(props, "JMS_ENTRY");
    }
    
    /**
     * 
     * @argument - Object muleMessageReceiver receiver  
     * @argument2 - Object mulemessage;
     * @return QueueName, Operation Name, ProviderName
     */
    public static final String[] getMuleJMSDetails(Object receiver, Object messageObj, RequestIdentifier identifier) {
    	// Resolves queue name, role and provider for a Mule JMS receiver. The provider is cached
    	// per connection on the identifier: a cached DASH triggers a lookup through the connection
    	// metadata, and a null or still-DASH provider returns null so the call is not described.
    	// The result of getJMSData, always as producer, is cached per receiver.
    	String[] jmsDetails = null;
    	try {
    		Method getConnectionMethod = messageObj.getClass().getMethod("getConnection");
    		getConnectionMethod.setAccessible(true);
    		Object connection = getConnectionMethod.invoke(messageObj, ARGS);
    		
    		String jmsProviderName = "-";
    		jmsProviderName = identifier.getProviderName(connection);
    		if(jmsProviderName != null && jmsProviderName.equals(DASH)) {
    			jmsProviderName = getJMSProvider(connection);
    		}
    		if(jmsProviderName == null || jmsProviderName.equals(DASH)) {
    			return null;
    		}
    		identifier.addProviderName(connection, jmsProviderName);
    	
    		getConnectionMethod = receiver.getClass().getMethod("getDestination");
    		getConnectionMethod.setAccessible(true);
    		Object destination = getConnectionMethod.invoke(receiver, ARGS);
    		
    		jmsDetails = getJMSData(receiver, destination, jmsProviderName,true);
    		identifier.addJMSDetails(receiver, jmsDetails);
    		
    	}catch(Exception e) {
    		BTMLog.logger.warn("Exception occured in the method getMuleJMSDetails {} ", e);
    		return null;
    	}
    	return jmsDetails;
    }
    
    /**
     * Reads connection.getMetaData().getJMSProviderName(); each missing step becomes DASH through
     * invokeRequestMethod, so a null connection or any failure yields DASH.
     */
    public static final String getJMSProvider(Object connection) {
    	String jmsProvider = "-";
    	if(connection != null) {
    		try {
    			Object jmsMetaData = invokeRequestMethod(connection, connection.getClass(), "getMetaData", DASH);
    			Object retVal = invokeRequestMethod(jmsMetaData, jmsMetaData.getClass(), "getJMSProviderName", DASH);
    			if(retVal != null) {
    				jmsProvider = retVal.toString();
    			}
    			
    		}catch(Exception e) {
    			BTMLog.logger.error(" Exception occured while getting details from JMS connection object {} ", e);
    		}
    		
    	}
    	
    	return jmsProvider;
    }

    
    /**
     * Classifies the destination with JMS interfaces loaded through the object's class loader. A
     * queue gives PRODUCER, or CONSUMER when isProducer is false; a topic gives PUBLISHER, or
     * SUBSCRIBER. A temporary queue or topic replaces the name with "TEMP-QUEUE" or "TEMP-TOPIC",
     * and anything else stays "-". The result is {name, role, provider}; for example a temporary
     * topic read by a consumer gives {"TEMP-TOPIC", "SUBSCRIBER", provider}.
     */
    public static final String[] getJMSData(Object object, Object destination, String providerName, boolean isProducer) {
    	
    	ClassLoader cl = object.getClass().getClassLoader();
    	String operationName = "-";
    	String queueName = "-";
    	if(destination != null) {
    		queueName = destination.toString();
    	}
        try {
            if (cl.loadClass("javax.jms.Queue").isInstance(destination)) {
            	operationName = "PRODUCER";
            	if(!isProducer) {
            		operationName = "CONSUMER";
            	}
            	if (cl.loadClass("javax.jms.TemporaryQueue").isInstance(destination)) {
            		queueName = "TEMP-QUEUE";
                }
            } else if (cl.loadClass("javax.jms.Topic").isInstance(destination)) {
            	operationName = "PUBLISHER";
            	if(!isProducer) {
            		operationName = "SUBSCRIBER";
            	}
            	if (cl.loadClass("javax.jms.TemporaryTopic").isInstance(destination)) {
            		queueName = "TEMP-TOPIC";
                }
            }

        } catch (Throwable t) {
        	BTMLog.logger.error(" Exception occured while finding JMS Type {} ", t);
        }
        
        return new String[] { queueName, operationName, providerName };
    }
 
    /**
     * Fills DASH for the fields that a non-servlet entry cannot supply. Only "JMS_ENTRY" also
     * resets QUERYSTRING, METHODTYPE, remoteHost and CONTEXT; every other requestType, such as
     * "MULE", keeps them and resets only the remaining five.
     */
    private static void configureDefaultProperties(Map props, String requestType) {
    	
	if ("JMS_ENTRY".equals(requestType)) {
		// JMS entry requests have no HTTP request details
		props.put("QUERYSTRING", DASH);
		props.put("METHODTYPE", DASH);
		props.put("remoteHost", DASH);
		props.put("CONTEXT", DASH);
	}
	props.put("SESSIONID", DASH);
	props.put("REFERER", DASH);
	props.put("DEVICE", DASH);
	props.put("OS", DASH);
	props.put("BROWSER", DASH);
}
    /**
     * Builds the root map for a Mule HTTP request from inbound message properties. Any failure
     * returns null, including a missing method property, which throws at the POST check, and a
     * headers property that is not a HashMap.
     */
    public static HashMap getMuleRequestDetails(Object object) {
    	Class cls = object.getClass();
    	HashMap requestDetails = null;;
    	try {
    		Method methodGetMessage = cls.getMethod("getMessage");
    		methodGetMessage.setAccessible(true);
    		Object messageObj = methodGetMessage.invoke(object, ARGS);
    		
    		Method getInboundMethod = messageObj.getClass().getMethod("getInboundProperty", String.class);
    		getInboundMethod.setAccessible(true);
    		Object guidObj = getInboundMethod.invoke(messageObj, new String("eG-GUID"));
    		Object context = getInboundMethod.invoke(messageObj, new String("http.context.path"));
    		Object methodType = getInboundMethod.invoke(messageObj, new String("http.method"));
    		Object remoteHost = getInboundMethod.invoke(messageObj, new String("MULE_REMOTE_CLIENT_ADDRESS"));
    		Object queryString = getInboundMethod.invoke(messageObj, new String("http.query.string"));
    		Object postParams = getInboundMethod.invoke(messageObj, new String("http.query.params"));
    		Object requestUri = getInboundMethod.invoke(messageObj, new String("http.request.path"));
    		Object headers = null;
    		if (PropsManager.captureHttpHeadersDetails()) {
				headers = getInboundMethod.invoke(messageObj, new String("http.headers"));
				requestDetails = new HashMap();
				requestDetails.put("HEADERS", headers == null ? DASH : (HashMap) headers);
			} else {
				requestDetails = new HashMap();
			}
    		String formParams = postParams == null ? DASH : postParams.toString();
    		
    		if(guidObj != null) {
    			requestDetails.put("eG-GUID", guidObj);
    		}
    		
    		requestDetails.put("CONTEXT", context);
    		requestDetails.put("METHODTYPE", methodType);
    		requestDetails.put("remoteHost", remoteHost);
    		// For a POST the query parameters property replaces the query string; the comparison
    		// is case-sensitive, so "post" keeps the query string.
    		requestDetails.put("QUERYSTRING", methodType.equals("POST") ? formParams : queryString);
    		
    		StringBuilder sb = new StringBuilder(Thread.currentThread().getName());
			sb.append("[").append(Thread.currentThread().getId())
			.append("]");
			String threadName = sb.toString() ;
    		
			String reqURI = requestUri.toString();
    		
    		Date dt = new Date();
    		String btmTime = formatBtmDate(dt);
    		String utcDate = getUTC(dt);
			StringBuilder requestIDString = new StringBuilder();
			requestIDString.append(reqURI) .append(" @ ") .append(btmTime); 
    		
			requestDetails.put("UTC", utcDate);
			requestDetails.put("requestID", requestIDString.toString());
			requestDetails.put("RequestURI", reqURI);
    		requestDetails.put("THREAD", threadName);
    		// The query string passed here is the raw property, not the POST parameters chosen
    		// above.
    		updateMatchedURLPattern(reqURI, requestDetails, queryString);
    		configureDefaultProperties(requestDetails, "MULE");
    		
    		BTMLog.logger.debug("NEW MULE REQUEST FOUND !!! Details =  : {} ",requestDetails);
    		
    	}catch(Exception e) {
    		BTMLog.logger.error("Exception occured when collecting details from MULE Request {} ", e);
    		requestDetails = null;
    	}
    	return requestDetails;
    }
    /**
     * @param pURL
     * @param reqDetails
     * @param queryString
     */
    private static void updateMatchedURLPattern(String pURL, HashMap reqDetails, Object queryString) {
        // Each manual key transaction maps a name to a pattern tested against URI + "?" + query; a
        // null query is concatenated as "null". The first match in the Hashtable's unspecified key
        // order wins, setting MATCH to the name and KEY_TRANSACTION to TRUE. Without a match,
        // MATCH is the URL shortened by getPatternName.
        boolean matchedManualPattern = false;
        if (PropsManager.manualPatternTable.size() > 0) {
            Enumeration enum1 = PropsManager.manualPatternTable.keys();
            while (enum1.hasMoreElements()) {
                String url = (String) enum1.nextElement();
                if (BTMUtils.patternMatch(pURL + "?" + queryString, (String) PropsManager.manualPatternTable.get(url))) {
                    matchedManualPattern = true;
                    reqDetails.put("MATCH", url);
                    break;
                }
            }
        }
        if (!matchedManualPattern) {
            String ff = getPatternName(pURL);
            reqDetails.put("MATCH", ff);
        } else {
            reqDetails.put("KEY_TRANSACTION", "TRUE");
        }
    }
        
	/**
	 * String form of the service's getURLName result, or null when the object lacks the method or
	 * the call fails.
	 */
	public static String getEmailServerAddress(Object obj) {
		Class<?> cls = obj.getClass();
		try {
			Method method = cls.getMethod("getURLName");
			method.setAccessible(true);
			Object retVal = method.invoke(obj, ARGS);
			return retVal.toString();
		} catch (Exception e) {
			BTMLog.logger.error("Exception Occured in [TraceUtils.getEmailServerAddress] {} ", e);
		}
		return null;
	}

	/**
     * Capture error state and erorr trace
     * 
     * @param maxErrDepth
     * @return
     */
    public static String partialSTEs2Str(Throwable t, int maxErrDepth) {
        // Prints the full stack trace and keeps at most maxErrDepth + 1 non-empty lines, each
        // trimmed and followed by ExcpnRowSep; out-of-range depths use the whole trace. With depth
        // 2 the exception line and two frames remain. Lines containing "...", such as "... 5
        // more", are skipped unless the message itself contains "...". Trimming also drops the
        // carriage return left by a "\r\n" line separator.
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        StringBuilder sbErr = new StringBuilder();
        String sErr = sw.toString().trim();
        StringTokenizer st = new StringTokenizer(sErr, "\n");
        StringBuilder sbTmp = new StringBuilder();
        int errTotalDepth = st.countTokens();

        if ((maxErrDepth < 1) || (maxErrDepth > errTotalDepth)) {
            // adjust request max depth to total depth + primary excpn
            // (Throwable.toString)
            maxErrDepth = errTotalDepth;
        }
        
        String exceptionMessage = t.getMessage();
        // The loop ends at depth -1, which is why one line more than the requested depth is kept.
        while ((st.hasMoreTokens()) && (maxErrDepth >= 0)) {
            String stLine = st.nextToken();

            // skip elided frame lines unless the message itself contains "..."
            if ((stLine.indexOf("...") > -1) && (exceptionMessage == null || exceptionMessage.indexOf("...") <= -1)) {
                continue;
            }

            // ignore empty error stack trace
            if (stLine.length() > 0) {
                sbTmp.append(stLine.trim());
                sbTmp.append(ExcpnRowSep); // add a separator row after
                // each line
                maxErrDepth--;

            }

        }
        sbErr.append(sbTmp);
        return sbErr.toString();
    }
    
    /* ******************************************************************************* */
    public static String [] getRedisHostPortDetails(Object innerConn, RequestIdentifier identifier) {
		// Returns {host, port} as strings from getHost and getPort and caches the pair on the
		// identifier for this connection; on failure it returns null and caches nothing.
		Class<?> cls = innerConn.getClass();
		String[] hostPort = null;
		Method method;
		try {
			method = cls.getMethod("getHost");
			method.setAccessible(true);
			Object obj = method.invoke(innerConn, ARGS);
			method = cls.getMethod("getPort");
			method.setAccessible(true);
			Object obj1 = method.invoke(innerConn, ARGS);
			hostPort = new String[2];
			hostPort[0] = obj.toString();
			hostPort[1] = obj1.toString();
			identifier.addNoSQLConnectionDetails(innerConn, hostPort);
		} catch (Exception e) {
			BTMLog.logger.error("Exception Occured in [TraceUtils.getRedisHostPortDetails] {} ", e);
		}
		return hostPort;
	}
    
    /**
     * Records one Redis command: hostPort must hold host and port at indexes 0 and 1, as
     * getRedisHostPortDetails returns, and the database comes from getDB; any failure is logged
     * and nothing is recorded.
     */
    public static void updateRedisDetails(Object conn, String[] hostPort, String methodFilter, RequestIdentifier identifier) {
		Class<?> cls = conn.getClass();
		String db = null;
		Method method;
		try {
			method = cls.getMethod("getDB");
			method.setAccessible(true);
			Object obj = method.invoke(conn, ARGS);
			db = obj.toString();
			identifier.addRedisCommandDetails(new RedisCommandInfo(hostPort[0], hostPort[1], db, methodFilter));
		} catch (Exception e) {
			BTMLog.logger.error("Exception Occured in [TraceUtils.updateRedisDetails] {} ", e);
		}
	}
   
	/**
	 * Follows getDB().getMongo().getAddress() and caches the address string as a one-element array
	 * on the identifier; null on failure.
	 */
	public static String[] getMongoHostPortDetails(Object object, RequestIdentifier identifier) {
		Class<?> cls = object.getClass();
		String hostPort[] = null;
		Method method;
		try {
			method = cls.getMethod("getDB");
			method.setAccessible(true);
			Object db = method.invoke(object, ARGS);
			method = db.getClass().getMethod("getMongo");
			method.setAccessible(true);
			Object mongo = method.invoke(db, ARGS);
			method = mongo.getClass().getMethod("getAddress");
			method.setAccessible(true);
			Object address = method.invoke(mongo, ARGS);
			hostPort = new String[1];
			hostPort[0] = address.toString();
			identifier.addNoSQLConnectionDetails(object, hostPort);
		} catch (Exception e) {
			BTMLog.logger.error("Exception Occured in [TraceUtils.getMongoHostPortDetails] ", e);
		}
		return hostPort;
	}
	
	/**
	 * Builds the Mongo call details or returns null on any failure, for example a null hostPort.
	 * The full name splits at the first dot, so "shop.orders.archive" gives database "shop" and
	 * table "orders.archive". The query text comes from toJson for a BasicDBObject, from toString
	 * for a String or Arrays.asList list, and is DASH for other types. With a limit of 100, a
	 * 150-character query keeps 97 characters plus "...".
	 */
	public static Map getMongoDBDetails(Object tempCollection, Object arguments, String hostPort[], String methodName) {
		Class<?> cls;
		Method method;
		cls = tempCollection.getClass();
		String query = DASH;
		String dbName = DASH;
		String tableName = DASH;
		Map mongoDetails = new HashMap();
		
		try {
			method = cls.getMethod("getFullName");
			method.setAccessible(true);
			String dbDotTable = (String) method.invoke(tempCollection, ARGS);
			int indexOf = dbDotTable.indexOf(".");
			if (indexOf > -1) {
				dbName = dbDotTable.substring(0, indexOf);
				tableName = dbDotTable.substring(indexOf + 1);
			}
			
			if (arguments != null) {
				Class<?> secondArgumentCls = arguments.getClass();
				String secondArgumentClsName = secondArgumentCls.getName();
				if (secondArgumentClsName.equals("com.mongodb.BasicDBObject")) {
					method = secondArgumentCls.getMethod("toJson");
					method.setAccessible(true);
					query = (String) method.invoke(arguments, ARGS);
				} else if (secondArgumentClsName.equals("java.lang.String") || secondArgumentClsName.equals("java.util.Arrays$ArrayList")) {
					method = secondArgumentCls.getMethod("toString");
					method.setAccessible(true);
					query = (String) method.invoke(arguments, ARGS);
				}
				int mongoDbQueryLimit = PropsManager.getMaxMongoDbQueryLimit();
				if (query.length() > mongoDbQueryLimit) {
					query = query.substring(0, mongoDbQueryLimit - 3) + "...";
				}
			}

			mongoDetails.put("mongoServerDetails", hostPort[0]);
			mongoDetails.put("mongoDBName", dbName);
			mongoDetails.put("mongoTableName", tableName);
			mongoDetails.put("mongoMethodName", methodName);
			mongoDetails.put("mongoQuery", query);
		} catch (Exception e) {
			BTMLog.logger.error("Exception Occured in [TraceUtils.getMongoDBDetails] {} ", e);
			mongoDetails = null;
		}
		return mongoDetails;
	}
   
    public static String ldapNamingEnumerationURL(Object namingEnum) {
		
		Object retVal = null;
		// The homeCtx field is searched on the enumeration's class and up to two superclasses;
		// getDeclaredMethod then finds getURL only when the context's own class declares it. Any
		// failure is swallowed and gives DASH.
		Object homeCtx = getField(namingEnum.getClass(), "homeCtx", namingEnum);
		if(homeCtx != null) {
			Class<? extends Object> cls = homeCtx.getClass();
			Method setMethod;
			try {
				setMethod = cls.getDeclaredMethod("getURL");
				setMethod.setAccessible(true);
				retVal = setMethod.invoke(homeCtx, ARGS);
				BTMLog.logger.trace("TraceUtils.ldapNamingEnumerationURL()  ====> {} ", retVal);
			} catch (Exception e) {
			}
		}
		if(retVal == null) {
			retVal = DASH;
		}
		return retVal.toString();
	}
    
    /* Gets the desired field by looking into the class and up to two of its super classes */
    
	public static Object getField(Class<?> clazz, String fieldName,	Object communicatorObject) {
	    
		// The loop runs three times, trying the class and then at most two superclasses, and
		// returns the value from the first class that declares the field. A null result means
		// either no such field or a field holding null.
		Class<?> clazz1 = clazz;
		int maxSuperClassCheck = 2;
		for (int i = 0; i <= maxSuperClassCheck; i++) {
			try {
				 Field field = clazz1.getDeclaredField(fieldName);
				 field.setAccessible(true);
				 Object fieldObj = field.get(communicatorObject);
				 return fieldObj;
			}catch(Exception e) {
				clazz1 = clazz1.getSuperclass();
				if (clazz1 == null) {
					break;
				}
				BTMLog.logger.warn("Warnning field '{}' is not available in current class '{}' looking in super class {}", fieldName, clazz1.getName(), clazz1.getName());
			}
		}
		return null;
	}
	
	/**
	 * Reads the conn field, then its host and port fields, and returns "host:port"; a null host, a
	 * null port or any failure returns an empty string.
	 */
	public static String ldapClientURL(Object communicatorObject) {
		Class<?> cls = communicatorObject.getClass();
		Object hostName, portNumber;
		Field field;
		StringBuilder sb = new StringBuilder();
		try {
			field = cls.getDeclaredField("conn");
			field.setAccessible(true);
			Object connection = field.get(communicatorObject);

			Class<?> connectionCls = connection.getClass();
			field = connectionCls.getDeclaredField("host");
			field.setAccessible(true);
			hostName = field.get(connection);
			if (hostName != null) {
				field = connectionCls.getDeclaredField("port");
				field.setAccessible(true);
				portNumber = field.get(connection);
				if (portNumber != null) {
					sb.append(hostName).append(":").append(portNumber);
				}
			}
		} catch (Exception e) {
			BTMLog.logger.error("Exception occured while getting LDAP HostName from the ldapClientURL {} ", e);
		}
		BTMLog.logger.debug("LDAP HostName from the ldapClientURL() : {} ", sb);
		return sb.toString();
	}
    
	public static String initialLdapContextURL(Object communicatorObject, RequestIdentifier identifier) {
		// The identifier caches one URL per context object, so the environment is read only on the
		// first call for that object.
		String ret = identifier.getLdapDetails(communicatorObject);
		if (ret != null) {
			BTMLog.logger.debug("LDAP HostName from the initialLdapContextURL() : {}", ret);
			return ret;
		}

		Object hashTable = null;
		try {
			Method method = communicatorObject.getClass().getMethod("getEnvironment");
			method.setAccessible(true);
			hashTable = method.invoke(communicatorObject, ARGS);
			if (hashTable != null) {
				// The URL is the java.naming.provider.url entry of the environment; when it is
				// absent, toString on null throws, and the result becomes DASH.
				ret = ((Hashtable) hashTable).get("java.naming.provider.url").toString();
			} else {
				BTMLog.logger.error("LDAP Details provided by getEnvironment is null");
			}
		} catch (Exception e) {
			BTMLog.logger.error("Exception Occured in [TraceUtils.initialLdapContextURL] {}", e);
		}
		if (ret == null) {
			ret = DASH;
		}
		
		// DASH is cached as well, so a failed lookup is not retried for the same context object.
		identifier.addLdapDetails(communicatorObject, ret);
		BTMLog.logger.debug("LDAP HostName from the initialLdapContextURL() : {}", ret);
		return ret;
	}	
	
	/**
	 * Collects container details from live requests while discovery mode is on. It runs for at
	 * most PropsManager.getRequestInvokeCount() successful requests; a request that throws is not
	 * counted. Once the limit is reached it logs and marks the details as sent. Results go into
	 * rootProps and the per-request discovery table.
	 */
	public static void getContainerDetails(Object childObject, Map rootProps) {
		if (!BTMOffLoadConfig.isDiscoveryMode()) {
			return;
		}
		if (getRequestInvokeCount() < PropsManager.getRequestInvokeCount() && childObject != null) {
			Class<?> cls;
			try {
				cls = childObject.getClass();
				Object serverName = invokeRequestMethod(childObject, cls, SERVER_NAME_METHODS[0], DASH);
				Object servletContext = null;
				if (serverName != null) {
					String serverNameString = serverName.toString();

					// Loopback names ("localhost", any "127." address, or the full-form IPv6
					// loopback) are replaced by the local host's address.
					if (serverNameString.equalsIgnoreCase("localhost") || serverNameString.startsWith("127.")
							|| serverNameString.equals("0:0:0:0:0:0:0:1")) {
						serverName = InetAddress.getLocalHost().getHostAddress();
					}
				}
				Object port = invokeRequestMethod(childObject, cls, SERVER_NAME_METHODS[3], DASH);
				Object scheme = invokeRequestMethod(childObject, cls, SERVER_NAME_METHODS[4], DASH);

				// Container name discovery runs only until a server name is known; the
				// servletContext passed here is always null, and the callee reads the context from
				// the request itself.
				if (TraceUtils.serverName == null) {
					containerNameDiscovery(servletContext, childObject);
				}

				// The container name comes from startup discovery; a null there makes toString
				// throw and the request is not counted.
				String processName = ContainerDiscovery.getDiscoveredDetailsByStartup("CONTAINER_NAME");
				rootProps.put("CONTAINER_NAME", processName.toString());
				Hashtable discoveryTable = new Hashtable();
				discoveryTable.put("CONTAINER_REQUESTED_IP", serverName.toString());
				String containerIP = ContainerDiscovery.getHostName();
				discoveryTable.put("CONTAINER_IP", containerIP);
				discoveryTable.put("CONTAINER_HOST_NAME", containerIP);
				discoveryTable.put("CONTAINER_SCHEME", scheme.toString());
				discoveryTable.put("CONTAINER_PORT", port.toString());
				discoveryTable.put("CONTAINER_REQUESTED_PORT", port.toString());
				discoveryTable.put("CONTAINER_NAME", processName.toString());
				discoveryTable.put("CONTAINER_ID", processName.toString());

				// String concatenation turns a still-null server name into the text "null".
				discoveryTable.put("CONTAINER_SERVER_NAME", TraceUtils.serverName +"");
				discoveryTable.put("CONTAINER_SERVER_VERSION_NAME", TraceUtils.serverName +"");
				discoveryTable.put("DISCOVERED", "DISCOVERED");

				ContainerDiscovery.getDiscoveredDetailsByRequest().putAll(discoveryTable);
				setRequestInvokeCount();
				BTMLog.logger.debug("Auto discovery has been completed for request number : {}, rootProps {}", getRequestInvokeCount(), rootProps);
			} catch (Exception e) {
				BTMLog.logger.error("Exception while getting the Server details using reflection..." ,e);
			}
		} else if (childObject == null) {
			BTMLog.logger.error("Request object is null auto discovery not done for this request...");
		} else {
			BTMLog.logger.error("Auto discovery has been stopped, because request reached max limit : {} " , PropsManager.getRequestInvokeCount());
			setDiscoveryDetailsSent(true);
		}
	}
	
	private static boolean isSystemPropertyKeyAvailable(String key) {
		return System.getProperty(key) != null;
	}

	/**
	 * Reads the servlet context from the request and its getServerInfo text as the server name,
	 * then updates the startup discovery table. A startup CONTAINER_PORT that is absent becomes
	 * "0000". A "0000" is replaced by the HTTP server port once class-name discovery finished with
	 * a non-empty port; any other value is left as is. DISCOVERED is set only when startup
	 * discovery is enabled and the process is a Docker container or the port was resolved.
	 */
	public static void containerNameDiscovery(Object servlet, Object childObject) {
		try {
			Object servletContext = invokeRequestMethod(childObject, childObject.getClass(),
					SERVER_NAME_METHODS[1], null);
			if (servletContext != null) {
				Object servInfo = invokeRequestMethod(servletContext, servletContext.getClass(),
						SERVER_NAME_METHODS[2], null);
				if (servInfo != null) {
					serverName = servInfo.toString();
				}

				try {
					String containerIP = ContainerDiscovery.getHostName();
					BTMLog.logger.debug("Hostname as IP address : {}", containerIP);

					Hashtable discoveryTable = new Hashtable();
					discoveryTable.put("CONTAINER_IP", containerIP);

					discoveryTable.put("CONTAINER_HOST_NAME", containerIP);

					boolean isDockerContainer = ContainerDiscovery.isThisDockerContainer();
					boolean containerPortAvailable = false;
					String containerPort = (String) ContainerDiscovery.getDiscoveredDetailsByStartup().get("CONTAINER_PORT");
					if(containerPort != null) {
						if(containerPort.equalsIgnoreCase("0000")) {
							if(AutoDiscovery.isClassNameDiscoveryCompleted()) {
								String httpServerPort = AutoDiscovery.getHttpServerPort();
								if(httpServerPort != null && httpServerPort.length() > 0) {
									containerPortAvailable = true;
									discoveryTable.put("CONTAINER_PORT", httpServerPort);
								}
							}
						}
					}else {
						discoveryTable.put("CONTAINER_PORT","0000");
					}

					if (BTMOffLoadConfig.isContainerStartUpDiscoveryEnabled() && isDockerContainer) {
						discoveryTable.put("DISCOVERED", "DISCOVERED");
					} else if (BTMOffLoadConfig.isContainerStartUpDiscoveryEnabled() && containerPortAvailable) {
						discoveryTable.put("DISCOVERED", "DISCOVERED");
					}

					discoveryTable.put("CONTAINER_SERVER_NAME", serverName +"");
					discoveryTable.put("CONTAINER_SERVER_VERSION_NAME", serverName +"");

					ContainerDiscovery.getDiscoveredDetailsByStartup().putAll(discoveryTable);
				} catch (Exception e) {
					BTMLog.logger.error("[Discovery] Exception occurs during container name discovery ", e);
				}

				BTMLog.logger.debug("[Discovery] Found container : {}", serverName);
			} else {
				BTMLog.logger.error("[Discovery] Unable to find container details due to ServletConfig object is null");
			}
		} catch (Exception e) {
			BTMLog.logger.error("[Discovery] Exception occurs during container name discovery ", e);
		}

		return;
	}
	
    public static void updateSessionID(Object request, MethodInfo mInfo, String logIdentifier, String urlValue) {
        Object retVal = null;
        try {
            Class cls = request.getClass();
            // getSession(false) returns the existing session or null and never creates one, so
            // tracing does not open sessions.
            Method method = cls.getMethod("getSession", boolean.class);
            method.setAccessible(true);
            retVal = method.invoke(request, false);
            if (retVal != null) {
                method = retVal.getClass().getMethod("getId");
                method.setAccessible(true);
                retVal = method.invoke(retVal, ARGS);
                // The id is stored only when the method info already has a property map.
                if (retVal != null && mInfo.getProperties() != null) {
                    mInfo.getProperties().put("SESSIONID", retVal);
                    BTMLog.logger.info("[updateSessionID] is updated : {}  for the GUID : {} URL : {} ", retVal, logIdentifier, urlValue);
                }
            }
        } catch (Exception e) {
            BTMLog.logger.error("Exception in the method updateSessionID {} ", e);
        }
    }
    
    /**
     * Chooses the business-transaction name for a request. Key transactions use the key
     * configuration with the current pattern as an extra input; others use the general
     * configuration. Both read RequestURI, QUERYSTRING and HEADERS from rootProps and the
     * request's parameter map, null when unavailable. A non-empty result replaces the pattern;
     * otherwise the given pattern is returned.
     */
    public static String updateCPCPattern(Object request, Map rootProps, String pattern, String logIdentifier) {
    	Class cls = null;
		try {
			cls = request.getClass();
		} catch (Exception e) {
		}
        if(cls == null) {
        	return pattern;
        }
        
        String newKeyPattern = null;
        if (rootProps.containsKey("KEY_TRANSACTION")) {
            if (CustomConfigurationManager.isKeyConfigurationExists()) {
                BTMLog.logger.debug("[UpdateCPCPattern] - Trying to get BTName for the GUID : {}", logIdentifier);
                Map reqParams = (Map) invokeRequestMethod(request, cls, REQUEST_METHODS[8], null);
                newKeyPattern = CustomConfigurationManager.getGroupedURLPattern((String) rootProps.get("RequestURI"), (String) rootProps.get("QUERYSTRING"), reqParams, (Hashtable) rootProps
                        .get("HEADERS"), pattern);
                BTMLog.logger.info("[UpdateCPCPattern] - for the GUID : {} - {} & Final Key BT is {} ",logIdentifier, pattern, newKeyPattern);
            }
        } else {
            if (CustomConfigurationManager.isConfigurationExists()) {
                BTMLog.logger.debug("[UpdateCPCPattern] - Trying to get BTName for the GUID : {}", logIdentifier);
                Map reqParams = (Map) invokeRequestMethod(request, cls, REQUEST_METHODS[8], null);
                
                newKeyPattern = CustomConfigurationManager.getGroupedURLPattern((String) rootProps.get("RequestURI"), (String) rootProps.get("QUERYSTRING"), reqParams, (Hashtable) rootProps.get("HEADERS"));
                BTMLog.logger.info("[UpdateCPCPattern] - for the GUID : {} - {} & Result BT is {} ",logIdentifier, pattern, newKeyPattern);
            }
        }
        
        if (newKeyPattern != null && newKeyPattern.length() != 0) {
            pattern = newKeyPattern;
        }
        BTMLog.logger.info("[UpdateCPCPattern] - for the GUID : {} & Decided Pattern is {} ",logIdentifier, pattern);
        return pattern;
    }
    
    public static boolean isDiscoveryDetailsSent() {
		return discoveryDetailsSent;
	}

	private static void setDiscoveryDetailsSent(boolean discoveryDetailsSent) {
		TraceUtils.discoveryDetailsSent = discoveryDetailsSent;
	}
    
    private static long getRequestInvokeCount() {
		return requestInvokeCount;
	}

	/**
	 * Increments the counter by one on each call rather than setting a value.
	 */
	private static void setRequestInvokeCount() {
		TraceUtils.requestInvokeCount++;
	}
	
	/** Used for JVM Level TFT or Response and Request Mapping */
    @SuppressWarnings("unchecked")
	private static void addUniqueJvmGuidToResponseHeader(Object response) {
    	// Sets a UNIQUE_JVM_GUID response header to this JVM's GUID; the outbound helpers read the
    	// same header from responses, which links a caller's HTTP call to the JVM that served it.
    	// setHeader replaces any earlier value of that header.
    	try {
    		if (response != null) {
    			Method method = response.getClass().getMethod("setHeader",
    					String.class, String.class);
    			method.setAccessible(true);
    			method.invoke(response, "UNIQUE_JVM_GUID", PropsManager.getJvmGUID());
    			BTMLog.logger.info("Successfully added JVM GUID {} into Response Header for TFT",PropsManager.getJvmGUID());
    		} else {
    			BTMLog.logger.warn("ServletResponse Object is null. So not adding JVM GUID to Response Header.");
    		}
    	} catch (Exception e) {
    		BTMLog.logger.error("Exception while adding JVM GUID into Response Header {} ",e);
    	}
    }
    
    /** Reads a request header value; a header name of "None" disables the lookup */
    private static Object getRequestHeaderValue(Object request, String headerValue) {
    	Object headerVal = null;
        // "None" matches in any letter case; the result is null when the header is missing, the
        // request is null or the lookup fails.
        if (headerValue != null && (!"None".equalsIgnoreCase(headerValue))) {
        	 try {
        		if(request != null) {
        			Method method = request.getClass().getMethod("getHeader", String.class);
        			if(method != null) {
        				method.setAccessible(true);
        				Object obj = method.invoke(request, headerValue);
        				if (obj != null) {
        					headerVal = obj;
        				}
        			}
        		}
        	} catch (Exception e) {
        		BTMLog.logger.warn("[TraceUtils - getRequestHeaderValue] Exception while getting request header {} {} ", headerValue, e);
        	}
        }
        return headerVal;
    }
    
    /** Used to get JVM Level TFT details for the HTTP Request Response Mapping  */
	@SuppressWarnings("unchecked")
	public static void getAndSetApacheResponseUniqueJvmGuid(Object response, boolean first, RequestIdentifier identifier) {
		// Reads the UNIQUE_JVM_GUID header from an Apache-style response: getFirstHeader when
		// first is true, getResponseHeader otherwise. A missing header makes the getValue lookup
		// fail on null; the warning is logged and the identifier is left unchanged.
		Object header = null;
		String methodName = null;
		if(first) {
			methodName = "getFirstHeader";
		}else {
			methodName = "getResponseHeader";
		}
		
		if(response == null){
			return;
		}
        
		try {
			Method method = response.getClass().getMethod(methodName, String.class);
			method.setAccessible(true);
			header = method.invoke(response, "UNIQUE_JVM_GUID");
			
			method = header.getClass().getMethod("getValue");
			method.setAccessible(true);
			identifier.setResponseUniqueJvmGuid((String)method.invoke(header, ARGS));
		} catch (Exception e) {
			BTMLog.logger.warn("Exception while fetching JVM GUID from Apache HTTP client : {} ", e);
		}
    }
	
     /**
      * Reads the UNIQUE_JVM_GUID header from the connection's internal responses field, searched
      * over the class and two superclasses, through findValue. The identifier collects it only
      * once per request. When the header is absent the request URL is stored instead, so the call
      * still gets a mapping key.
      */
     @SuppressWarnings("unchecked")
    private static void getAndSetResponseUniqueJvmGuid(HttpURLConnection connection, RequestIdentifier identifier, String requestURL) {
        try {
        	if(identifier.isResponseJVMGuidCollected()) {
        		return;
        	}
        	
        	Class cls = connection.getClass();
        	Object responses = getField(cls, "responses", connection);
        	Method method = responses.getClass().getMethod("findValue", String.class);
        	method.setAccessible(true);
        	Object uniqueGuidObj = method.invoke(responses, "UNIQUE_JVM_GUID");
        	if(uniqueGuidObj == null) {
        		uniqueGuidObj = requestURL;
        	}
        	String  uniqueStr = uniqueGuidObj.toString();
        	identifier.setResponseUniqueJvmGuid(uniqueStr);
        	identifier.updateHTTPResponseJVMGuidDetails(uniqueStr);
        	
        } catch (Exception e) {
            BTMLog.logger.warn("Exception while fetching JVM GUID from HTTP UrlConnection Object : {} ", e);
        }
    }
    
    /** This is useful In order to Set the Value of the Measure.
     * 
     * @param values
     * @param id
     * @param fullSignature
     * @param identifier
     */
    public static final void setMeasureValue(List values, String id, String fullSignature, RequestIdentifier identifier) {
        // Stores a captured method-argument value as the request's username or business context.
        // Field type 1 is skipped once a username was captured and type 2 once a business context
        // was; other types are always considered. The value is kept only when the root request URI
        // matches the measure's URL patterns, and isUserNameField, not the field type, chooses
        // which of the two values is set.
        try {
        	Measure measure = MeasureUtil.getMethodArgMeasureByKey(fullSignature, id);
        	if(measure != null){
        		int identifier_field = measure.getFieldType();
        		boolean capturedUsername = identifier.capturedIcUsernameValue();
        		boolean capturedBussInfo = identifier.capturedIcBusinessContextValue();
        		
        		boolean isNeedToMeasureVal = true;
				if(capturedUsername && identifier_field == 1) { 	
					// username already captured and this is a username measure
					isNeedToMeasureVal = false;
        		} else if(capturedBussInfo && identifier_field == 2){ 
    				// business context already captured and this is a business context measure
    				isNeedToMeasureVal = false;
        		} else {
        			isNeedToMeasureVal = true;
        		}
				
				// allowed only if the request URI matches the measure's URL patterns
				if(isNeedToMeasureVal && MeasureUtil.isPatternMatched(MeasureUtil.getRequestUriOnly(identifier.getRootMinfo().getRawURL()), measure.getUrlPatterns())) {
					// Only the first value is used; an empty list throws and is logged.
					// A null value is not stored.
					Object stringObj = values.get(0);
					String valueOfMeasure = stringObj == null ? null : String.valueOf(stringObj);
					
					if (valueOfMeasure != null) {
						if(measure.isUserNameField()) {
							identifier.setIcUsername(valueOfMeasure);
						} else {
							identifier.setIcBusinessContext(valueOfMeasure);
						}	
					    BTMLog.logger.debug("[IC_For_APM] Measured value set successfully; [Measure id = {}] ; Value = {} ", measure.getId(), valueOfMeasure);
					}
        		}
    		}
    	}catch (Exception e) {
    		BTMLog.logger.warn("[IC_For_APM] Exception occured while setting Method Argument Measure values... {} ", e);
        }
    }
	
    /**
     * Builds five characters drawn from the 62-character alphabet; nextFloat lies in [0,1), so the
     * index runs from 0 to 61, e.g. 0.5 gives index 31, 'F'. A new Random is created on each call.
     */
    private static String getRandomString() {
    	String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    	int N = 5;
    	StringBuilder sb = new StringBuilder();
    	Random r = new Random();
    	while(sb.length() < N) {
    		sb.append(alphabet.charAt((int)(r.nextFloat() * alphabet.length())));
    	}
    	return sb.toString();
    }
    
    private static String formatBtmDate(Date dt) {
        // Every caller shares one formatter, so access is serialised on that instance.
        synchronized (BTM_DATE_FORMAT) {
            return BTM_DATE_FORMAT.format(dt);
        }
    }
    
    /**
     * static synchronized locks on the TraceUtils class, which guards the shared UTC formatter;
     * the fallback reformats the current time if formatting the given date fails.
     */
    private static synchronized String getUTC(final Date dt) {
    	try {
    		final String utcDate = UTC_DATE_FORMATTER.format(dt);
    		BTMLog.logger.debug("UTC Date for the Request Time - {} is {} ", dt, utcDate);
    		return utcDate;
    	} catch (Exception e) {
			BTMLog.logger.warn("Exception during converting UTC Date from {} {} ", dt, e);
			long time = System.currentTimeMillis();
			final Date currentTimeDate = new Date(time);
			final String utcDate = UTC_DATE_FORMATTER.format(currentTimeDate);
			BTMLog.logger.debug("UTC Date for the Request Time - {} is {} ", currentTimeDate, utcDate);
			return utcDate;
		}
    }
    
    /**
     * AutoInstrumentation for existing Servlet injection method (onMethodBegin)
     * @param Object obj<SERVLET OBJECT>, String className<CLASS NAME>, String methodName<METHOD NAME>
     */
	public static void autoRumInjectionBegin(Object obj, String clsName, String methodName){
		// Records "class_method" of the first servlet method entered in a request; later calls
		// keep the first value, since only a null value is replaced.
		RequestIdentifier identifier = MethodEventProcessor.getRequestIdentifier();
		try {
			if(identifier != null && identifier.getAutoRumFirstServlet() == null) {
				//Identify First Servlet that needs to include RUM Script injection.
				String firstServlet = clsName + "_" + methodName;
				BTMLog.logger.debug("[AUTO-RUM] [injectMethodBegin] Identifying the  FirstServlet to inject RUMScript : {} ", firstServlet);
				identifier.setAutoRumFirstServlet(firstServlet, obj);
			}
		} catch(Exception e){
			BTMLog.logger.warn("[AUTO-RUM] [injectMethodBegin] Unable to identify the FirstServlet to inject RUMScript due to ", e);
		}
	}
    
    /**
     * AutoInstrumentation for existing Servlet injection method (onMethodExit)
     * @param Object obj<SERVLET OBJECT>, Object reqObj, String classNameKey, String className<CLASS NAME>, String methodName<METHOD NAME>, String description
     */
    public final static void autoRumInjectionEnd(final RequestIdentifier identifier, Object obj, Object reqObj, String classNameKey, final String clsName, final String methodName, final String description, int opcode){
    	// Skips the injection check when the key is empty, RUM is disabled or the method exits by
    	// throwing. An included URL always qualifies, and a URL that is neither included nor
    	// excluded also qualifies; only an excluded URL without an include match is skipped. The
    	// identifier must carry root method info with properties.
    	if(classNameKey.length() > 0 && RumPropsManager.isRumEnabled() && opcode != Opcodes.ATHROW){
    		
    		String patternName = (String) identifier.getRootMinfo().getProperties().get("RequestURI");
    	    boolean isThisMethodInstrumented = false;
    	    if(RumPropsManager.isRumIncludedUrl(patternName)){
    	    	isThisMethodInstrumented = true;
    	    } else { //check for Excluded URL
    	    	if(!RumPropsManager.isRumExcludedUrl(patternName)){
    	    		isThisMethodInstrumented = true;
    	    	}
    	    }
    		if(isThisMethodInstrumented) {
    			autoInstrumentationEnd(obj, reqObj, clsName, methodName, description, classNameKey, identifier);
    		}
    	}
    }
    
    /**
     * Injects the RUM script only at the exit of the first servlet recorded by
     * autoRumInjectionBegin. The comparison uses className + "_" + key, while the beginning
     * recorded className + "_" + methodName, so the key given here must equal that method name.
     * Returns true only when injection was requested.
     */
    private static boolean autoInstrumentationEnd(Object obj, Object reqObj, String className, String methodName, String description, String key, RequestIdentifier identifier) {
    	boolean ret = false;
		BTMLog.logger.debug("[AUTO-RUM][autoInstrumentationEnd] CLASS_NAME : {} \t METHOD_NAME : {} \t DESC: {} ", className, methodName, description);
    	try {
    		//Identify First Servlet that needs to include RUM Script injection.
    		String thisServelt = className + "_" + key;
    		String firstServelt = identifier.getAutoRumFirstServlet();
    		BTMLog.logger.debug("[AUTO-RUM][autoInstrumentationEnd] THIS_Servlet : {}  FIRST_Servlet : {} ", thisServelt, firstServelt);
    		if(!thisServelt.equals(firstServelt)){
    			BTMLog.logger.debug("[AUTO-RUM] [autoInstrumentationEnd]  RETURN : This is not the First Servlet.");
    			return ret;		
    		}
    		ret = true;			
    		
    		identifier.setInjectRumScript(true);
	        MethodEventProcessor.doRUMInjection(identifier, false);
			
		} catch (Exception e) {
			BTMLog.logger.warn("[AUTO-RUM][autoInstrumentationEnd]Exception occured {}", e.getMessage());
			BTMLog.logger.trace("Exception : {} ", e);
		}
		return ret;
	}
    
    /**
     * Finds the typeHandlerRegistry and configuration fields on the handler's class, or else on
     * its direct superclass only, and returns both in a two-element array whose entries may be
     * null.
     */
    private static Field[] getRequiredFields(Object getMapperInfoMethodObj, Object getBoundSqlParameterObject_parameterObj) {
		String typeHandlerRegistryFieldName = "typeHandlerRegistry";
		String configurationFieldName = "configuration";
		Field typeHandlerRegistryField = null;
		Field configurationField = null;
		try {
			Class getMapperInfoMethodObjClass = getMapperInfoMethodObj.getClass();
			try {
				typeHandlerRegistryField = getMapperInfoMethodObjClass.getDeclaredField(typeHandlerRegistryFieldName);

				if (typeHandlerRegistryField != null) {
					configurationField = getMapperInfoMethodObjClass.getDeclaredField(configurationFieldName);
				}
			} catch (NoSuchFieldException e) {
				
				try {
					Class superClass = getMapperInfoMethodObj.getClass().getSuperclass();
					superClass.getName();
					if (superClass != null) {
						typeHandlerRegistryField = superClass.getDeclaredField(typeHandlerRegistryFieldName);
						configurationField = superClass.getDeclaredField(configurationFieldName);
					}
				} catch (NoSuchFieldException e1) {
					BTMLog.logger.warn(
							"[getRequiredFields] - Fields {} or {} are not found in the super class {} ",
							typeHandlerRegistryFieldName, configurationFieldName, e1);
				}
			}

		} catch (Exception e) {
			BTMLog.logger.warn("[getRequiredFields] - Field {} not found {} ",
					typeHandlerRegistryFieldName, e);
		}
		return new Field[] { typeHandlerRegistryField, configurationField };
	}

	/**
	 * Calls hasTypeHandler with the parameter object's class; true means the parameter object is
	 * itself the single bind value. Any failure gives false.
	 */
	private static boolean isTypeHandlerRegistryContains(Field typeHandlerRegistryField, Object getMapperInfoMethodObj, Object getBoundSqlParameterObject_parameterObj) {
		Boolean resultObj;
		boolean ret = false;
		if (typeHandlerRegistryField != null) {

			try {
				typeHandlerRegistryField.setAccessible(true);
				Object typeHandlerRegistry = typeHandlerRegistryField.get(getMapperInfoMethodObj);
				Class<?>[] ARGS1 = new Class<?>[] { Class.class };
				Object[] param = new Object[] { getBoundSqlParameterObject_parameterObj.getClass() };
				resultObj = (Boolean) getInvokedObject(typeHandlerRegistry,
						typeHandlerRegistry.getClass(), "hasTypeHandler", ARGS1, param);
				if (resultObj != null) {
					ret = resultObj.booleanValue();
				}
			} catch (Exception e) {
				BTMLog.logger.warn("[isTypeHandlerRegistryContains] - Exception due to {} ",
						e);
			}
		}

		return ret;
	}

	/**
	 * Builds a meta object over the parameter object through configuration.newMetaObject so
	 * properties can be read by name; null when the field is missing, the parameter is null or the
	 * call fails.
	 */
	private static Object getMetaObject(Field configurationField, Object getMapperInfoMethodObj, Object getBoundSqlParameterObject_parameterObj) {
		Object metaObject = null;
		try {
			if (configurationField != null) {
				configurationField.setAccessible(true);
				Object configurationObject = configurationField.get(getMapperInfoMethodObj);
				BTMLog.logger.debug("[getMetaObject] - configurationObject {} ",
						configurationObject);
				if (getBoundSqlParameterObject_parameterObj != null) {
					Class<?>[] ARGS = new Class<?>[] { Object.class };
					Object[] param = new Object[] { getBoundSqlParameterObject_parameterObj };
					metaObject = (Object) getInvokedObject(configurationObject,
							configurationObject.getClass(), "newMetaObject",
							ARGS, param);
					BTMLog.logger.debug("[getMetaObject] - metaObject {} ", metaObject);
				}
			}

		} catch (Exception e) {
			BTMLog.logger.warn("[getMetaObject] - Exception due to {} ", e);
		}
		return metaObject;
	}
	
	/**
	 * Resolves and logs the bind value of each input mapping, mode IN or INOUT, in this order: an
	 * additional parameter of the bound SQL, null for a null parameter object, the parameter
	 * object itself when a type handler exists for its class, else the meta object's property
	 * value. Values are only logged, not returned, and a failure skips just that mapping.
	 */
	private static void getBindValues(List getBoundSqlparameterMappingsObjList, Object getBoundSqlParameterObject_parameterObj, Object BoundSqlObj, boolean istypeHandlerRegistryfieldContains, Object metaObject) {
		int listSize = getBoundSqlparameterMappingsObjList.size();
		for (int i = 0; i < listSize; i++) {
			Object parameterMappingObj = getBoundSqlparameterMappingsObjList.get(i);
			BTMLog.logger.debug("[getBindValues] - parameterMappingObj : {} - {}", i,
					parameterMappingObj);
			Object propertyObj = null;
			try {
				Class parameterMappingObjClass = parameterMappingObj.getClass();
				Object modeObj = getInvokedObject(parameterMappingObj, parameterMappingObjClass, "getMode");
				if (modeObj != null && modeObj.toString().startsWith("IN")) {

					propertyObj = (String) getInvokedObject(parameterMappingObj, parameterMappingObjClass, "getProperty");
					BTMLog.logger.debug("[getBindValues] - propertyName is {}", propertyObj);

					Object value = null;

					Class<?>[] ARGS = new Class<?>[] { String.class };
					Object[] param = new Object[] { propertyObj };
					Class boundSqlClass = BoundSqlObj.getClass();

					Boolean resultObj = (Boolean) getInvokedObject(BoundSqlObj, boundSqlClass, "hasAdditionalParameter", ARGS, param);
					BTMLog.logger.debug(
							"[getBindValues] - hasAdditionalParameter result {} - resultObj.booleanValue() {} ", resultObj, resultObj.booleanValue());
					if (resultObj != null && resultObj.booleanValue()) {
						value = getInvokedObject(BoundSqlObj,
								boundSqlClass, "getAdditionalParameter", ARGS,
								param);
					} else if (getBoundSqlParameterObject_parameterObj == null) {
						value = null;
					} else if (istypeHandlerRegistryfieldContains) {
						value = getBoundSqlParameterObject_parameterObj;
					} else {
						if (metaObject != null) {
							value = (Object) getInvokedObject(metaObject,
									metaObject.getClass(), "getValue", ARGS,
									param);
						}
					}
					BTMLog.logger.info("[getBindValues] - [{}]:{} - {}", i, propertyObj, value);
				}
			} catch (Exception e) {
				BTMLog.logger.warn("[getBindValues] - Excecption due to {} ", e);
			}
		}
	}
    
	/**
	 * Returns the SQL text of a statement handler, or DASH when it cannot be read, and logs the
	 * bind values as a side effect. The steps run in order: bound SQL, SQL text, parameter
	 * mappings, parameter object, fields, type-handler check, meta object, bind values. A failure
	 * after the SQL text was read still returns that text.
	 */
	public static String getSQL(Object statementHandlerObj) {
		String query = null;
		if (statementHandlerObj != null) {
			try {
				Class cls = statementHandlerObj.getClass();
				Object boundSqlObj = getInvokedObject(statementHandlerObj, cls, "getBoundSql");
				if (boundSqlObj != null) {
					Class boundSqlClass = boundSqlObj.getClass();
					query = (String) getInvokedObject(boundSqlObj,boundSqlClass, "getSql");
					BTMLog.logger.info("[MyBatis - getSql] - QUERY {} ", query);

					List getBoundSqlparameterMappingsObjList = (List) getInvokedObject(boundSqlObj, boundSqlClass, "getParameterMappings");
					BTMLog.logger.debug("[MyBatis - getParameterMappings] - mappingList {} ", getBoundSqlparameterMappingsObjList);

					if (getBoundSqlparameterMappingsObjList != null && (!getBoundSqlparameterMappingsObjList.isEmpty())) {

						Object getBoundSqlParameterObject_parameterObj = getInvokedObject(boundSqlObj, boundSqlClass, "getParameterObject");
						BTMLog.logger.debug("[MyBatis - getParameterObject] - parameterObject {} & Class is {}", getBoundSqlParameterObject_parameterObj, getBoundSqlParameterObject_parameterObj.getClass());
						
						Field[] fields = getRequiredFields(statementHandlerObj, getBoundSqlParameterObject_parameterObj);
						
						// The length check is always met because getRequiredFields returns two
						// entries; a null parameter object skips bind-value logging.
						if ((fields != null && fields.length == 2) && (getBoundSqlParameterObject_parameterObj != null)) {
							boolean istypeHandlerRegistryfieldContains = isTypeHandlerRegistryContains(fields[0], statementHandlerObj, getBoundSqlParameterObject_parameterObj);
							Object metaObject = getMetaObject(fields[1], statementHandlerObj, getBoundSqlParameterObject_parameterObj);
							
							getBindValues(getBoundSqlparameterMappingsObjList, getBoundSqlParameterObject_parameterObj, boundSqlObj, istypeHandlerRegistryfieldContains, metaObject);
						}
					} else {
						BTMLog.logger.debug("[MyBatis - getParameterMappings] is null or empty");
					}
				} else {
					BTMLog.logger.info("[MyBatis] - boundSqlObj is NULL");
				}
			} catch (Exception e) {
				BTMLog.logger.warn("[MyBatis] - Exception while getting Query Object {}",e);
			}
		}
		if(query == null) {
			query = DASH;
		}
		return query;
	}

	/**
	 * Calls a public no-argument method and returns its result, or null after logging any failure,
	 * so a null result and a failed call look the same.
	 */
	private static Object getInvokedObject(Object callObject, Class<?> cls, String methodName) {
		Method method;
		Object retValue = null;
		try {
			method = cls.getMethod(methodName);
			method.setAccessible(true);
			retValue = method.invoke(callObject);
		} catch (Exception e) {
			BTMLog.logger.warn("[getInvokedObject] - Exception when invoking {} on the {} due to {} ", methodName, callObject, e);
		}
		return retValue;
	}

	/**
	 * Same as the no-argument overload but looks the method up by the given parameter types and
	 * passes paramObjs; both arrays must match in length and order.
	 */
	private static Object getInvokedObject(Object callObject, Class<?> cls, String methodName, Class<?>[] args, Object[] paramObjs) {
		Method method;
		Object retValue = null;
		try {
			method = cls.getMethod(methodName, args);
			method.setAccessible(true);
			retValue = method.invoke(callObject, paramObjs);
		} catch (Exception e) {
			BTMLog.logger.warn("[getInvokedObject] - Exception when invoking {} on the {} due to {} ", methodName, callObject, e);
		}
		return retValue;
	}
}
