/*
 * Hands trace-correlation data from the server to the browser by calling servlet request and
 * response methods through reflection, so nothing here links against servlet classes at compile
 * time. setIntegrationCookie builds one "||"-joined value, adds a Server-Timing header when a
 * request time is known, and then sends the value either as an EGRUM_BTM response header or as a
 * short-lived cookie. On the cookie path it first reads the incoming Cookie header with
 * getRequestHeaderValue, and when EGRUM_BTM appears there, expireCookie resends the old cookie
 * emptied before the new one is added.
 */
package com.eg.rum;

import com.eg.agent.trace.utils.Base64Coder;
import com.eg.agent.trace.utils.TraceUtils;
import com.eg.jtm.BTMLog;
import com.eg.jtm.PropsManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class RumBtmIntegrationHelper {

	public static void setIntegrationCookie(Object rsp, Object request, String traceID, String allRequestTime, String cookiePath, boolean useHeader, String xSessionId, String egdebugid, String uuid) {
	    
		// splice the uuid into the session id after its first 7 characters
		if(xSessionId!=null && xSessionId.length()>7 && !xSessionId.equals("-")) {
		    // Example: session id "abcdefgh12" with uuid "U" becomes "abcdefg" + "U" + "h12" =
		    // "abcdefgUh12". Ids of seven characters or fewer are logged and left unchanged, and
		    // "-" passes through unchanged without logging.
		    xSessionId = xSessionId.substring(0, 7)+uuid+xSessionId.substring(7);
		}else if(xSessionId!=null && !xSessionId.equalsIgnoreCase("-")){
		    BTMLog.logger.info("[RumBtmIntegrationHelper - setIntegrationCookie] SessionID length should be greater than 7. SesssionID: {} ", xSessionId);
		} 
    
	    // The encoded text is "sessionid#|#debugid"; a null session id is concatenated as the text
	    // "null".
	    String egJetempxError = Base64Coder.encodeString(xSessionId + "#|#" + egdebugid);

	    
	    String jvmGUID = PropsManager.getJvmGUID();
	    
		// Example: trace "T1", time "120" and GUID "G" give "T1||120||G||" followed by the Base64
		// text.
		String cookieValue = traceID + "||" + allRequestTime + "||" + jvmGUID + "||" + egJetempxError;
		// Holds the whole Cookie request header, or null, and is used only to test whether the
		// browser already sent EGRUM_BTM.
		String xffIP = getRequestHeaderValue(request, "cookie");

		try {
		    if(rsp!=null) {
			    // A time of "-" means no duration is known, so no Server-Timing entry is added;
			    // otherwise the entry looks like eg-btm-guid;desc="T1";dur=120.
			    if (allRequestTime.equals("-")) {
				} else {
					Method addHeader = rsp.getClass().getMethod("addHeader", String.class, String.class);
					if (addHeader != null) {
						addHeader.setAccessible(true);
						addHeader.invoke(rsp, new String ("Server-Timing"),
								new String("eg-btm-guid;desc=\"" + traceID + "\";dur=" + allRequestTime));
					}
				}
		    }
			} catch (Exception e) {
				// Failures here are only logged, so the header or cookie step below still runs.
				BTMLog.logger.warn("[RumBtmIntegrationHelper - setIntegrationCookie] Exception while setting Ajax request cookieInfo {} ", e);
				}
		
		// The flag picks the delivery channel: setHeader replaces any earlier EGRUM_BTM header,
		// while the else branch uses a cookie.
		if(useHeader) {
			try {
				if(rsp!=null) {
					Method setHeader = rsp.getClass().getMethod("setHeader", String.class, String.class);
					if (setHeader != null) {
						setHeader.setAccessible(true);
						setHeader.invoke(rsp, new String("EGRUM_BTM"), new String(cookieValue));	
					}
				}
				
			} catch (Exception e) {
				BTMLog.logger.warn("[RumBtmIntegrationHelper - setIntegrationCookie] Exception while setting Ajax request cookieInfo {} ", e);
				}
		}else {
		
			// The test is a plain substring search over the whole header, so any cookie text
			// containing EGRUM_BTM triggers the expiry step.
			if (xffIP != null && xffIP.indexOf("EGRUM_BTM") > -1) {
				expireCookie(request, rsp, 0, "EGRUM_BTM");
			}
			
			Class cookieClass = null;
		    Object egRumCookie = null;

			try {
				// Loading Cookie through the response's own class loader makes the type match the
				// one its addCookie method expects; if the response is null this call throws and
				// the catch only logs, so no cookie is sent.
				cookieClass = rsp.getClass().getClassLoader().loadClass("javax.servlet.http.Cookie");
				Constructor cookieConst = cookieClass.getConstructor(String.class, String.class);
				egRumCookie = cookieConst.newInstance(new String("EGRUM_BTM"), new String(cookieValue));
				
				Method classMethod = cookieClass.getMethod("setPath", String.class);
				if (classMethod != null) {
					classMethod.setAccessible(true);
					classMethod.invoke(egRumCookie, cookiePath);
				}

				classMethod = cookieClass.getMethod("setMaxAge", Integer.TYPE);
				if (classMethod != null) {
					classMethod.setAccessible(true);
					// The browser keeps the cookie for 30 seconds.
					classMethod.invoke(egRumCookie, 30);
				}
				if(rsp!=null) {
					classMethod = rsp.getClass().getMethod("addCookie", cookieClass);
					if (classMethod != null) {
						classMethod.setAccessible(true);
						classMethod.invoke(rsp, egRumCookie);
					}
				}
			}catch (Exception e) {
				BTMLog.logger.warn("[RumBtmIntegrationHelper - setIntegrationCookie] Exception while setting Base/IFrame request cookieInfo {} ", e);
			}
		}
	}
	
	/**
	 * Returns the header value, or null when the request is null, the header is absent or the
	 * reflective call fails.
	 */
	private static String getRequestHeaderValue (Object request, String headerName) {
		String headerValue = null;
		try {
			if(request!=null) {
				Method classMethod = request.getClass().getMethod("getHeader", String.class);
			    if (classMethod != null) {
					classMethod.setAccessible(true);
					Object reqHeader = classMethod.invoke(request, headerName);
					if(reqHeader != null) {
						headerValue = (String) reqHeader;
					}
			    }
			}
		}catch(Exception e) {
			BTMLog.logger.warn("[RumBtmIntegrationHelper - getRequestHeaderValue] Exception while getting request header values {} ", e);
		}
		return headerValue;
				
	}
	
    /**
     * Resends each request cookie whose name matches case-insensitively with a null value and the
     * given max age; the caller passes 0, which tells the browser to delete it.
     */
    private static void expireCookie(Object request, Object rsp, int maxAge, String targetCookieName) {
    	
        Method classMethod=null;
        Method classMethod1=null;
        Method classMethod2=null;
        Method classMethod4=null;
        
        try {
        	if(request!=null && rsp!=null) {
            	classMethod = request.getClass().getMethod("getCookies");
    	        if (classMethod != null) {
    	        	classMethod.setAccessible(true);
    	
    	            Object requestCookies = classMethod.invoke(request, TraceUtils.ARGS);
    	            if (requestCookies != null) {
    	            	// getCookies yields null when the request has no cookies, which skips the
    	            	// loop.
    	            	Object[] respFormedCookies = (Object[]) requestCookies;
    	                for (int i = 0; i < respFormedCookies.length; i++) {
    	                    Object c = respFormedCookies[i];
    	                    Class xCookieClass = c.getClass();
    	
    	                    if (xCookieClass != null) {
    	                        classMethod = xCookieClass.getMethod("getName");
    	                        if (classMethod != null) {
    	                        	classMethod.setAccessible(true);
    	                        	String name = (String) classMethod.invoke(c, TraceUtils.ARGS);
    	
    	                            // Only when both setValue and setMaxAge are found is the
    	                            // cookie added to the response, so a half-changed cookie is
    	                            // never sent.
    	                            if (name.equalsIgnoreCase(targetCookieName)) {
    	                                classMethod2 = xCookieClass.getMethod("setValue", String.class);
    	                                if (classMethod2 != null) {
    	                                	classMethod2.setAccessible(true);
    	                                    classMethod2.invoke(c, new Object[]{null});
    	                                    
    	                                    classMethod4 = xCookieClass.getMethod("setMaxAge", Integer.TYPE);
    	                                	if(classMethod4!=null) {
    	            	        			classMethod4.setAccessible(true);
    	            	        			classMethod4.invoke(c, maxAge);
    	                                	
    	                                        classMethod1 = rsp.getClass().getMethod("addCookie", xCookieClass);
    	                            	        if(classMethod1!=null) {
    	                    					classMethod1.setAccessible(true);
    	                    					classMethod1.invoke(rsp, c);
    	                            	        }
    	                                	}
    	                                }
    	                            }
    	                        }
    	                    }
    	                }
    	            }
    	        } else {
    	        	return;
    	        }
        }
        }catch (Exception e) {
        	BTMLog.logger.warn("[RumBtmIntegrationHelper - expireCookie] Exception while setting cookie Max age {}", e);
        }
     
    }
	
}
