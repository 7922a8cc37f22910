/*
 * Decides whether the running JVM hosts a container the agent can attach to, by scanning the
 * classes an Instrumentation reports as already loaded. isSupportProvided tries the non-OSGI table
 * first: a matching class name hands that class to its Attacher for a final check. Otherwise it
 * falls back to recognising an Equinox or Felix bundle class loader. The outcome is kept in the
 * containerType, osgiType and vmattach fields, and patchDone later reads osgiType to pick the
 * matching OSGi patch for a given loader.
 */
package com.eg.agent.attach;

import com.eg.jtm.BTMLog;

import java.lang.instrument.Instrumentation;
import java.util.HashMap;

/**
 * List of supported types for this attach functionality. 
 *
 */
public class AttachSupportedType {
    
	// Non OSGI servers List.
	private static final HashMap<String, Attacher> NON_OSGI_MAPPINGS = new HashMap<String, Attacher>();
	private final static String logPrefix = "[" + AttachSupportedType.class.getName() + "]";
	
	//Default value
	private ApplicationServerCategory containerType = ApplicationServerCategory.STANDALONE;
	/**
	 * Stays UNKNOWN unless isSupportedOSGI sees an Equinox or Felix loader, and it keeps that
	 * value even when isSupportedByEg then rejects the type.
	 */
	private OSGIType osgiType = OSGIType.UNKNOWN;	
	/**
	 * Set true on every call to isSupportProvided, whatever its result; isAttach reports it.
	 */
	private boolean vmattach = false;
	
	// Classes to look for OSGI containers. 
	private static final String FELIX_LOADER = "org.apache.felix.framework.BundleWiringImpl$BundleClassLoader";
	private static final String EQUIONX_LOADER = "org.eclipse.osgi.internal.loader.EquinoxClassLoader";
	
	/**
	 * Loaded classes that indicate a Non-OSGI container, mapped to the Attacher
	 * that checks the container.
	 */
		static {	
			// Filled once when the class loads and shared by all instances. Each Attacher is a
			// single object, so setClazz on it overwrites any class kept from an earlier lookup.
			NON_OSGI_MAPPINGS.put("org.apache.catalina.startup.Bootstrap", new Catalina());
			NON_OSGI_MAPPINGS.put("org.jboss.modules.Module", new JBossOSGI());
			NON_OSGI_MAPPINGS.put("org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory", new SpringBootApp("Tomcat"));
			NON_OSGI_MAPPINGS.put("org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory", new SpringBootApp("Jetty"));
			NON_OSGI_MAPPINGS.put("org.springframework.boot.web.embedded.undertow.UndertowServletWebServerFactory", new SpringBootApp("Undertow"));
		}
		
		public boolean isSupportProvided(final Instrumentation instrumentation) {
			
			vmattach = true;
			boolean isConditionOk = false;
			int isCondition = 0;
			
			// Only classes loaded by the time of this call are scanned.
			final Class[] loadedClasses = instrumentation.getAllLoadedClasses();
			final int length = loadedClasses.length; 
			BTMLog.logger.info("{} - No.of classes loaded already {}", logPrefix, Integer.valueOf(length));
			
			// Non-OSGI detection wins: the OSGI scan runs only when no mapped class passed its
			// Attacher check.
			isConditionOk = isSupportedNonOSGI(loadedClasses);
			if(isConditionOk){
				containerType = ApplicationServerCategory.NON_OSGI;
				// setFlag writes to the shared enum constant, so NON_OSGI.isProceed reflects this
				// result for every caller.
				containerType.setFlag(isConditionOk);
			}
			else{
				isCondition = isSupportedOSGI(loadedClasses);
				// isSupportedOSGI returns 1 for Equinox or 2 for Felix only when isSupportedByEg
				// also accepts the server. A 0 leaves containerType at STANDALONE and the result
				// false.
				if(isCondition == 1 || isCondition == 2){
					isConditionOk = true;
					containerType = ApplicationServerCategory.OSGI;
					containerType.setFlag(isConditionOk);
				}
			}
			
			return isConditionOk;
		}	
		
		
		/**
		 * Checks whether the OSGI container is the corresponding supported type
		 * @param loadedClasses classes already loaded in the VM
		 * @return 1 for Equinox, 2 for Felix, 0 if not found or not supported
		 */
		private int isSupportedOSGI(final Class<?>[] loadedClasses) {
			
			int isFound = 0;
			
			// Classes with a null class loader (bootstrap classes) are skipped. The scan stops at
			// the first loader that matches either OSGi loader name.
			for (int i = 0; i < loadedClasses.length; i++) {
				final Class clz = loadedClasses[i];
				try {
					final String className = clz.getName();
					if (className != null) {
						final ClassLoader clzLoader = clz.getClassLoader();
						if (clzLoader != null) {
							BTMLog.logger.debug("[isSupportedOSGI] - className - {}, its class loader {} ",className, clzLoader);
							
							if(clzLoader.toString()!=null){
								// Equinox is recognised from the loader instance's toString. Felix
								// below is matched against the loader's Class toString, which
								// reads "class " followed by the binary name, so contains still
								// finds FELIX_LOADER.
								if (clzLoader.toString().contains(EQUIONX_LOADER)) {
									BTMLog.logger.info("{} - Found Equinox OSGI container !!!", logPrefix);
									this.osgiType=OSGIType.EQUINOX;
									isFound = 1;
								}
							}	
													
							if (clzLoader.getClass().toString().contains(FELIX_LOADER)) {
								BTMLog.logger.info("{} - Found Felix OSGI container !!!", logPrefix);
								this.osgiType=OSGIType.FELIX;
								isFound = 2;
							}
							
							if(isFound > 0){
								boolean flag = isSupportedByEg(osgiType);
								if(flag)
									BTMLog.logger.info("{} - Acme BTM supports this server type for dynamic attach !!!", logPrefix);
								
								if(!flag){
									BTMLog.logger.warn("{} - Acme BTM doesn't supports this server type for dynamic attach !!!", logPrefix);
									// Rejection resets the code to 0, but the break that follows
									// still ends the scan, so no later loader is tried.
									isFound = 0;
								}	
								
								break;
							}	

						}
					}
				} catch (Exception exi) {
					// An exception from one class is logged and the scan moves on to the next
					// class.
					BTMLog.logger.warn("{}- Exception due to {}", logPrefix, exi);
				}
				
			}			
			
			return isFound;
		}

		
																
		/**
		 * Checks whether the Non-OSGI container is the corresponding supported type
		 * @param loadedClasses classes already loaded in the VM
		 * @return true if a supported Non-OSGI container is found
		 */
		private boolean isSupportedNonOSGI(final Class<?>[] loadedClasses) {
			
			boolean isFound = false;
			
			for (int i = 0; i < loadedClasses.length; i++) {
				final Class clz = loadedClasses[i];
				try {
					final String className = clz.getName();
					if (className != null) {
						// mappingExists both looks up the name and runs the Attacher, so a listed
						// class whose check fails lets the loop continue.
						isFound = mappingExists(className, clz);
						if (isFound) {
							break;
						}
					}
				} catch (Exception exi) {
					BTMLog.logger.warn("{}- Exception due to {}", logPrefix, exi);
				}
				
			}			
			
			return isFound;
		}
		
		
		private boolean mappingExists(final String clzName, final Class<?> clz) {
			boolean isFound = false;
			if (NON_OSGI_MAPPINGS.containsKey(clzName)) {
				final Attacher attacher = NON_OSGI_MAPPINGS.get(clzName);
				// The Attacher gets the matched class so it can reach that class's loader, as
				// JBossOSGI does; Catalina ignores it.
				attacher.setClazz(clz);
	            isFound = attacher.execute();
			}
			
			return isFound;
		}
		
		
		/**
		 * Returns whether OSGI or non-OSGI
		 */
		public ApplicationServerCategory getContainerType(){
			return this.containerType;
		}
		
		
		/**
		 * Returns what kind of OSGI
		 */
		public OSGIType getOSGIType(){
			return this.osgiType;
		}	
		
		public boolean isAttach(){
			return this.vmattach;
		}
		
		/**
		 * Returns 5 when the matching OSGi patch succeeded and 10 when it failed. It returns 0
		 * when no patch was attempted, either because the type is neither Felix nor Equinox or
		 * because the loader's class name does not match. Example: a Felix loader of class
		 * BundleWiringImpl$BundleClassLoader whose patch succeeds yields 5.
		 */
		public int patchDone(final ClassLoader loader){
			
			boolean result = true;
			final OSGIType osgiType = getOSGIType();
			// Class toString gives "class <name>", which the contains checks below still match.
			final String className = loader.getClass().toString();
			int accruredErrorNo = 0;
			
			if(osgiType==OSGIType.FELIX){
				if(className.contains(FELIX_LOADER)){
					result = JavaAttachHelper.patchOSGiFelix(loader);
					if(result)
						accruredErrorNo = 5;
					else
						accruredErrorNo = 10;
				}
			}
			else{
				if(osgiType==OSGIType.EQUINOX){
					if(className.contains(EQUIONX_LOADER)){
						result = JavaAttachHelper.patchOSGiForEquinox(loader);
						if(result)
							accruredErrorNo = 5;
						else
							accruredErrorNo = 10;
						
					}
				}
			}
			
			// When no patch was attempted, the agent-visibility probe only feeds debug logging;
			// the returned value stays 0.
			if(accruredErrorNo == 0) {
				BTMLog.logger.debug("patchDone is 0 , {} & osgiType is {} ", loader, osgiType);
				try {
					boolean flag = JavaAttachHelper.checkAgentCanBeLoaded(loader);
					BTMLog.logger.debug("patchDone is 0 , {} & osgiType is {} & agentBeLoaded {} ", loader, osgiType, Boolean.valueOf(flag));
				} catch (final ClassNotFoundException e) {
					BTMLog.logger.debug("patchDone is 0  ClassNotFoundException , {} & osgiType is {} & agentBeLoaded {} ,e is {} ", loader, osgiType, e);
				}
			}
			
			return accruredErrorNo;
		}
		
		
		/**
		 * The result depends only on sun.java.command starting with
		 * com.sun.enterprise.glassfish.bootstrap.ASMain; the ot argument is not read. A missing
		 * property gives false.
		 */
		private boolean isSupportedByEg(final OSGIType ot){
			boolean flag = false;
			final String commandString = System.getProperty("sun.java.command");
			if(commandString!=null){
				if(commandString.trim().startsWith("com.sun.enterprise.glassfish.bootstrap.ASMain")){
					flag = true;
				}
			}
				
			return flag;
		}		
		
	
}
