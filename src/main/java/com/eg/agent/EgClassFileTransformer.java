/*
 * Registers itself as a JVM class-file transformer and decides, for each class being loaded or
 * retransformed, which kind of call it stands for (HTTP, SQL, JMS, servlet and so on), so that
 * InstrumentationHelper can rewrite its bytes. The kind comes first from exact class-name lookup
 * in static tables, then from walking the superclass chain and the full interface set, which are
 * read back through the class's loader with ASM ClassReader. The main constructor prepares the
 * exclude list and learned methods, checks attach support, starts the lazy-instrumentation thread,
 * registers the transformer and then retransforms classes that are already loaded. The mapping
 * tables and the learned-method map are static and shared by all instances.
 */
package com.eg.agent;

import com.eg.agent.attach.ApplicationServerCategory;
import com.eg.agent.attach.AttachSupportedType;
import com.eg.jtm.BTMLog;
import com.eg.jtm.BTMOffLoadConfig;
import com.eg.jtm.PropsManager;
import com.eg.jtm.discovery.AutoDiscovery;
import com.eg.jtm.learning.EgJAXBContext;
import com.eg.jtm.learning.LearningProperties;
import com.eg.jtm.learning.Method;
import com.eg.jtm.learning.Methods;
import com.eg.org.apache.commons.lang3.StringUtils;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.util.CheckClassAdapter;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Eg System ClassFileTransformer
 *
 */
public final class EgClassFileTransformer implements ClassFileTransformer {
	/**
	 * When true, a class with no direct name mapping is passed to Utilities.isEligible, and only
	 * eligible classes go on to the hierarchy analysis; when false, such classes are returned
	 * unchanged by transform and are never picked for retransformation.
	 */
	private boolean checkExcludeFlag = false;
	/**
	 * Set when the transformer is registered without the retransform flag; transform then skips
	 * classes whose loader is null, i.e. bootstrap classes.
	 */
	private boolean isJDK5 = false;
	private static final String ThreadClassName = "java/lang/Thread";
	/**
	 * Learned class-to-Methods map, loaded only in learning mode by the main constructor and read
	 * by getMethodMap; it stays null otherwise.
	 */
	private static HashMap classNameMap = null;
	/**
	 * Keyed by dotted names as returned by Class.getName(), because getRetransformBaseClasses
	 * matches already loaded Class objects rather than internal names.
	 */
	private static final HashMap<String, String> LOOKUP = new HashMap<String, String>();
	/**
	 * Keys are internal names with slashes, as the JVM passes them to transform; the value is the
	 * call type handed to InstrumentationHelper. java/lang/Object maps to Others, so any
	 * superclass walk that reaches Object without an earlier hit ends in Others.
	 */
	private static final HashMap<String, String> MAPPINGS = new HashMap<String, String>();
	/**
	 * Consulted only after class and superclass lookups fail or give Others; the first interface
	 * in list order that has an entry here wins.
	 */
	private static final HashMap<String, String> INTERFACE_MAPPING = new HashMap<String, String>();
	/**
	 * Interface types in this set are kept as the call type itself; any other interface match is
	 * reported as the generic VALID type.
	 */
	private static final HashMap<String, String> SPECIAL_INTERFACE_MAPPING = new HashMap<String, String>();
	private AttachSupportedType attachSupported = null;
	static {
		MAPPINGS.put("java/net/HttpURLConnection", "HTTP");
		MAPPINGS.put("com/sun/net/ssl/internal/www/protocol/https/HttpsURLConnectionOldImpl", "HTTP");
		MAPPINGS.put("java/net/URLConnection", "HTTP");
		MAPPINGS.put("sun/net/www/protocol/http/HttpURLConnection", "HTTP");
		MAPPINGS.put("org/apache/commons/httpclient/HttpMethodDirector", "HTTP");
		MAPPINGS.put("org/apache/http/impl/client/CloseableHttpClient", "HTTP");
		MAPPINGS.put("sun/net/www/protocol/https/AbstractDelegateHttpsURLConnection", "HTTP");
		MAPPINGS.put("org/apache/struts/action/ActionServlet", "STRUTS");
		// Class Mapping for Struts layer
		MAPPINGS.put("org/apache/struts2/dispatcher/FilterDispatcher", "STRUTS2");
		MAPPINGS.put("org/apache/struts2/dispatcher/ng/filter/StrutsPrepareAndExecuteFilter", "STRUTS2");
		MAPPINGS.put("org/apache/struts2/dispatcher/ng/filter/StrutsPrepareFilter", "STRUTS2");
		MAPPINGS.put("org/apache/struts2/dispatcher/ng/filter/StrutsExecuteFilter", "STRUTS2");
		MAPPINGS.put("org/apache/struts2/dispatcher/ActionContextCleanUp", "STRUTS2");

		MAPPINGS.put("org/springframework/web/servlet/DispatcherServlet", "SpringDispatcher");
		MAPPINGS.put("org/apache/jasper/runtime/HttpJspBase", "JSP");
		MAPPINGS.put("com/caucho/jsp/JavaPage", "JSP");
		MAPPINGS.put("org/jboss/portal/core/servlet/jsp/PortalJsp", "JSP");
		MAPPINGS.put("com/bea/portlet/jsp/PortletJspBase", "JSP");
		MAPPINGS.put("com/ibm/ws/jsp/runtime/HttpJspBase", "JSP");
		MAPPINGS.put("com/ibm/ws/webcontainer/jsp/runtime/HttpJspBase", "JSP");
		MAPPINGS.put("weblogic/servlet/jsp/JspBase", "JSP");
		// FACES
		MAPPINGS.put("javax/faces/webapp/FacesServlet", "JSF");
		MAPPINGS.put("javax/faces/lifecycle/Lifecycle", "JSF");
		// SAP
		MAPPINGS.put("com/sap/mw/jco/JCO$Client", "SAP JCO");
		// WebService Client Side
		MAPPINGS.put("javax/xml/soap/SOAPConnection", "WEBSERVICE");
		MAPPINGS.put("org/apache/cxf/endpoint/ClientImpl", "WEBSERVICE");
		// WebService EntryPoint
		MAPPINGS.put("org/apache/cxf/interceptor/ServiceInvokerInterceptor", "WEBSERVICE_ENTRY");
		MAPPINGS.put("java/lang/Thread", "THREAD");
		MAPPINGS.put("javax/servlet/http/HttpServlet", "HTTPSERVLET");
		MAPPINGS.put("javax/servlet/GenericServlet", "GENERICSERVLET");
		MAPPINGS.put("java/lang/Object", "Others");
		MAPPINGS.put("javax/mail/Transport", "EMAIL");
		MAPPINGS.put("java/lang/Runtime", "RUNTIME");
		MAPPINGS.put("java/lang/ProcessBuilder", "RUNTIME");
		MAPPINGS.put("java/lang/ProcessImpl", "WAITFOR");
		//Remote Call
		MAPPINGS.put("sun/rmi/transport/StreamRemoteCall", "RMI");
		// LDAP
		MAPPINGS.put("com/sun/jndi/ldap/LdapClient", "LDAP1");
		MAPPINGS.put("com/sun/jndi/ldap/LdapClientFactory", "LDAP2");
		MAPPINGS.put("com/sun/jndi/ldap/LdapNamingEnumeration", "LDAP3");
		MAPPINGS.put("com/sun/jndi/ldap/AbstractLdapNamingEnumeration", "LDAP3");
		MAPPINGS.put("javax/naming/directory/InitialDirContext", "LDAP4");		
		// EJB
		MAPPINGS.put("weblogic/rmi/internal/BasicRemoteRef", "EJB_HIDE");
		MAPPINGS.put("weblogic/rmi/cluster/ClusterableRemoteRef", "EJB_HIDE");
		MAPPINGS.put("com/ibm/ws/wlm/client/WLMClientRequestInterceptor", "EJB_HIDE");
		MAPPINGS.put("org/jboss/ejb/client/remoting/RemotingConnectionEJBReceiver", "EJB_HIDE");						
		MAPPINGS.put("org/mule/transport/AbstractTransportMessageProcessTemplate","MULE");
		// MongoDb
		MAPPINGS.put("com/mongodb/DBCollection", "MONGODB");		
		//Redis
		MAPPINGS.put("redis/clients/jedis/Connection", "REDIS");						
		// CORBA Layer
		MAPPINGS.put("javax/rmi/CORBA/Stub", "EJB");
		MAPPINGS.put("org/omg/CORBA_2_3/portable/ObjectImpl", "EJB");
		MAPPINGS.put("weblogic/rmi/internal/Stub", "EJB");
		LOOKUP.put("java.net.URLConnection", "HTTP");
		LOOKUP.put("java.lang.Thread", "THREAD");
		LOOKUP.put("java.lang.Runtime", "RUNTIME");
		// The writer and stream classes are mapped only below trace level 3, so at level 3 and
		// above they fall through to the generic hierarchy analysis instead of getting their own
		// call type.
		if (PropsManager.getInstrumentationLevel().getTraceLevel() < 3) {
			MAPPINGS.put("java/io/PrintWriter", "PrintWriter");
			MAPPINGS.put("javax/servlet/jsp/JspWriter", "JspWriter");
			MAPPINGS.put("javax/servlet/jsp/JspContext", "JspContext");
			MAPPINGS.put("java/io/OutputStream", "OutputStream");
		}
		MAPPINGS.put("net/sf/ehcache/Cache", "EHCACHE");
		INTERFACE_MAPPING.put("java/sql/CallableStatement", "SQL");
		INTERFACE_MAPPING.put("java/sql/PreparedStatement", "SQL");
		INTERFACE_MAPPING.put("java/sql/Statement", "SQL");
		INTERFACE_MAPPING.put("java/sql/Driver", "SQL");		
		INTERFACE_MAPPING.put("java/sql/Connection", "SQL");
		INTERFACE_MAPPING.put("javax/servlet/Filter", "FILTER");
		INTERFACE_MAPPING.put("javax/servlet/http/HttpServletResponse", "HTTP_RESPONSE");
		INTERFACE_MAPPING.put("javax/jms/Connection", "JMS");
		INTERFACE_MAPPING.put("javax/jms/Session", "JMS");
		INTERFACE_MAPPING.put("javax/jms/JMSContext", "JMS");
		INTERFACE_MAPPING.put("javax/jms/MessageProducer", "JMS");
		INTERFACE_MAPPING.put("javax/jms/MessageConsumer", "JMS");
		INTERFACE_MAPPING.put("java/lang/Runnable", "THREAD");
		INTERFACE_MAPPING.put("javax/xml/rpc/Call", "WEBSERVICE");
		INTERFACE_MAPPING.put("javax/jms/MessageListener", "JMS_ENTRY");
		INTERFACE_MAPPING.put("javax/servlet/RequestDispatcher", "RequestDispatcher");
		// iBatis Interface Mapping
		INTERFACE_MAPPING.put("org/apache/ibatis/executor/statement/StatementHandler", "iBatis");
		SPECIAL_INTERFACE_MAPPING.put("WEBSERVICE", "WEBSERVICE");
		SPECIAL_INTERFACE_MAPPING.put("JMS_ENTRY", "JMS_ENTRY");
		SPECIAL_INTERFACE_MAPPING.put("RequestDispatcher", "RequestDispatcher");
		SPECIAL_INTERFACE_MAPPING.put("iBatis", "iBatis");
	}

	/**
	 * Setup runs in a fixed order: exclude list and learned methods first, then the attach check,
	 * which can stop everything. When attach is not used, isToStart stays true and only the
	 * retransform capability decides whether anything is registered.
	 */
	public EgClassFileTransformer(Instrumentation inst, boolean isJREVersionFlag, boolean checkExcludeFlag, boolean useAttachJar) {
		this.checkExcludeFlag = checkExcludeFlag;
		// Prepared before registration because transform and isRetransformRequired consult
		// Utilities.isEligible for every unmapped class.
		Utilities.prepareExcludeList();
		if (LearningProperties.isLearningMode())
			classNameMap = EgJAXBContext.loadLearnedMethods();
		boolean isToStart = true;
		attachSupported = new AttachSupportedType();
		if (useAttachJar) {
			// With the attach jar, a failed support check leaves the transformer unregistered and
			// nothing is retransformed.
			isToStart = attachSupported.isSupportProvided(inst);
		}
		boolean isRetransFormClassSupported = inst.isRetransformClassesSupported();
		if (isToStart) {
			if (isRetransFormClassSupported) { // this should be true, otherwise you can't capture anything
				// The lazy thread gets the same Instrumentation and the lazy class list, so
				// classes held back by transform during the lazy period can be retransformed by it
				// later.
				if (Utilities.LazyList != null && Utilities.LazyList.size() > 0) {
					try {
						Thread lazyThread = new LazyInstrumentationThread(inst, isRetransFormClassSupported, Utilities.LazyList);
						lazyThread.start();
					} catch (Exception e) {
						BTMLog.logger.warn("Exception occured while starting LazyInstrumentationThread {}", e.getMessage());
						BTMLog.logger.error("{}", e);
					}
				}
				// Registration must come before retransformClasses, since a retransform only
				// reaches transformers that are already registered as retransform-capable.
				attachTranformer(inst, isJREVersionFlag, isRetransFormClassSupported);
				Class[] loadedClasses = inst.getAllLoadedClasses();
				ArrayList classList = null;
				String logPrefix = "[BASE Class] ";
				if (useAttachJar) {
					logPrefix = "[VM Attach] ";
					BTMLog.logger.debug("{} - Retransforming already loaded classes", logPrefix);
					// In attach mode every modifiable loaded class is screened by
					// isRetransformRequired; otherwise only the three base classes in LOOKUP are
					// retransformed.
					classList = getRetransformAllClasses(inst, loadedClasses, logPrefix);
				} else {
					BTMLog.logger.debug("Retransforming only java.net.URLConnection, java.lang.Thread & java.lang.Runtime classes");
					classList = getRetransformBaseClasses(inst, loadedClasses, logPrefix);
				}

				int count = classList.size();
				BTMLog.logger.info("{} - No of Retransform class list size is  {} ", logPrefix, count);
				if (count > 0) {
					startRetransformProcess(inst, classList, logPrefix);
				}

			}
		} else {
			BTMLog.logger.warn("eG BTM does not trace anything, since not able to find Web (or) Application servertype !!!");
		}
	}

	/**
	 * The two-argument addTransformer that enables retransformation is used only when the JRE flag
	 * is set; otherwise the single-argument form is used and isJDK5 is set, which changes how
	 * transform treats bootstrap classes.
	 */
	private void attachTranformer(Instrumentation inst, boolean isJREVersionFlag, boolean isRetransFormSupported) {
		if (isJREVersionFlag) {
			BTMLog.logger.info("isRetransformClassesSupported ? :{}  Is JRE 6 or above? :{}", isRetransFormSupported, isJREVersionFlag);
			try {
				inst.addTransformer(this, isRetransFormSupported);
			} catch (Exception e) {
				BTMLog.logger.warn("Exception occured while doing Instrumentation.addTransformer(ClassFileTransformer,boolean)");
				BTMLog.logger.error("{}", e);
			}
		} else {
			isJDK5 = true;
			try {
				inst.addTransformer(this);
			} catch (Exception e) {
				BTMLog.logger.warn("Exception occured while doing Instrumentation.addTransformer(ClassFileTransformer)");
				BTMLog.logger.error("{}", e);
			}
		}
		BTMLog.logger.info("BTM Home : {}", PropsManager.EG_BTM_HOME);
		BTMLog.logger.info("BTM-Debug is enabled and can be viewed {}", PropsManager.EG_BTM_HOME + BTMOffLoadConfig.getBtmLogFolderName());
	}

	/**
	 * Sets only the exclude flag; it does not register with Instrumentation, load learned methods
	 * or retransform anything.
	 */
	public EgClassFileTransformer(boolean flag) {
		checkExcludeFlag = flag;
	}

	private boolean isValidClassByteArray(byte[] buf) {
		return buf.length >= 4 && buf[0] == (byte) 0xCA && buf[0] == (byte) 0xFE && buf[0] == (byte) 0xBA && buf[0] == (byte) 0xBE;
	}

	public boolean isInterface(ClassReader cr) {
		return (cr.getAccess() & Opcodes.ACC_INTERFACE) != 0;
	}

	/**
	 * Reads the unsigned short at byte offset 6 of the class file, which is the major version
	 * after the 4-byte magic and 2-byte minor version, e.g. 52 for Java 8 classes.
	 */
	private static int getClassJavaVersion(ClassReader cr) {
		return cr.readUnsignedShort(6);
	}

	/**
	 * Runs ASM's CheckClassAdapter verifier over the bytes, resolving referenced types through the
	 * given loader, and returns whatever report text it printed.
	 */
	public static String verifyClass(byte[] bytes, ClassLoader parent) {
		StringWriter buffer = new StringWriter();
		PrintWriter pw = new PrintWriter(buffer);
		CheckClassAdapter.verify(new ClassReader(bytes), parent, false, pw);
		return buffer.toString();
	}


	/**
	 * Mirrors transform's decision for an already loaded class: a direct name mapping means yes;
	 * otherwise an eligible class is analysed by hierarchy, and only a result other than POJO or
	 * Others requires retransformation.
	 */
	private boolean isRetransformRequired(Class<?> classNames, Instrumentation instrumentation) {
		boolean isRetransformReq = false;
		String currClass = classNames.getName();
		if (currClass == null)
			return isRetransformReq;
		// Enum or Interface Names are excluded.
		if ((classNames.isEnum()) || (classNames.isInterface()))
			return isRetransformReq;
		// Get the internal class
		String internalClass = StringUtils.replace(currClass, ".", "/");
		// Also feeds server-type discovery, so a server can be identified from classes that were
		// loaded before the agent attached.
		classNameBasedDiscovery(internalClass);
		String callType = getCallType(internalClass);
		if (callType != null) {
			return true;
		}

		boolean isExclude = false;
		if (checkExcludeFlag) {
			isExclude = Utilities.isEligible(internalClass);
		}

		if (isExclude) {
			// The list starts empty, so it holds the ancestors only, nearest first; for a class
			// whose direct superclass is Object it is just java/lang/Object.
			ArrayList superClassNames = getSuperClassNames(internalClass, new ArrayList(), classNames.getClassLoader());
			boolean isInterfaceArray = false;
			/* check for the interfaces */
			Class[] interfaceClassNames = classNames.getInterfaces();
			if (interfaceClassNames != null && interfaceClassNames.length > 0) {
				isInterfaceArray = true;
			}
			// Skips classes that declare no interfaces and extend Object directly; any other class
			// is typed from its ancestors and interface closure.
			if (!(!isInterfaceArray && (superClassNames != null && superClassNames.size() == 1 && superClassNames.contains("java/lang/Object")))) {
				callType = findType(currClass, superClassNames, getAllInterFaces(currClass, superClassNames, classNames.getClassLoader()));					
				BTMLog.logger.debug("isRetransformRequired - callType - {} - {} ", callType, currClass);
				// POJO and Others need no retransform
				if ((!callType.equals("POJO")) && (!callType.equals("Others"))) {
					isRetransformReq = true;
				}
			}
		}
		return isRetransformReq;
	}

	/**
	 * Returns the mapping of the first listed interface found in INTERFACE_MAPPING, or null when
	 * none match or the list is null.
	 */
	private String getInterfaceMatchingType(ArrayList<String> interfaces) {
		String callBackType = null;
		if (interfaces != null) {
			for (int i = 0; i < interfaces.size(); i++) {
				String interfaceClass = interfaces.get(i);
				if (INTERFACE_MAPPING.containsKey(interfaceClass)) {
					callBackType = INTERFACE_MAPPING.get(interfaceClass);
					break;
				}
			}
		}
		return callBackType;
	}

	/**
	 * Retransforms one class per call, so a failure is logged and affects only that class; the 10
	 * ms pause between classes spreads the work out, and an interrupted sleep is ignored.
	 */
	private void startRetransformProcess(Instrumentation instr, ArrayList<Class<?>> classList, String logPrefix) {
		for (int i = 0; i < classList.size(); i++) {
			Class[] classes = new Class[1];
			try {
				classes[0] = classList.get(i);
				BTMLog.logger.debug("{} - Retransforming the class {} isRetransformClassesSupported ? {} :", logPrefix, classes[0].getName(), instr.isRetransformClassesSupported());
				instr.retransformClasses(classes);

			} catch (Throwable t) {
				BTMLog.logger.warn("{} - Failure occured while retransforming class {} : {} ", logPrefix, classes[0].getName(), t.getMessage());
				BTMLog.logger.error("{} {} ", t);
			}
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
	}

	private ArrayList<Class<?>> getRetransformBaseClasses(Instrumentation inst, Class<?>[] classList, String logPrefix) {
		ArrayList<Class<?>> list = new ArrayList<Class<?>>();
		try {
			for (int i = 0; i < classList.length; i++) {
				// isModifiableClass is checked first, because passing an unmodifiable class to
				// retransformClasses throws.
				if ((inst.isModifiableClass(classList[i])) && (LOOKUP.get(classList[i].getName()) != null)) {
					list.add(classList[i]);
				}
			}
		} catch (Exception e) {
			BTMLog.logger.warn("{} - Exception occured while adding Retransform classs {}", logPrefix, e.getMessage());
			BTMLog.logger.error("{} {}", logPrefix, e);
		}
		return list;
	}

	private ArrayList<Class<?>> getRetransformAllClasses(Instrumentation inst, Class<?>[] classList, String logPrefix) {
		ArrayList<Class<?>> list = new ArrayList<Class<?>>();
		try {
			for (int i = 0; i < classList.length; i++) {
				// The 1 ms pause per loaded class makes screening slow on large heaps, e.g.
				// roughly 5 seconds or more for 5000 loaded classes. An exception escaping the
				// loop ends the scan and returns the classes collected so far.
				if ((inst.isModifiableClass(classList[i])) && (isRetransformRequired(classList[i], inst))) {
					list.add(classList[i]);
				}
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			BTMLog.logger.warn("{} - Exception occured while adding Retransform classs {}", logPrefix, e.getMessage());
			BTMLog.logger.error("{} {}", logPrefix, e);
		}
		return list;
	}

	/**
	 * Transforms the class data in any way it sees fit.
	 */
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// Classes without a name are left untouched.
		if (className == null) {
			return classfileBuffer;
		}

		// Under the single-argument registration, bootstrap-loaded classes (null loader) are not
		// instrumented.
		if (loader == null && isJDK5) {
			return classfileBuffer;
		}
		if (isValidClassByteArray(classfileBuffer)) {
			return classfileBuffer;
		}

		// Checking the underlying container for OSGI
		if (attachSupported.isAttach()) {
			// When attached to a container that should not be processed, every class is returned
			// unchanged.
			if (!attachSupported.getContainerType().isProceed()) {
				return classfileBuffer;
			}
			// patchDone returns 10 when bootdelegation could not be added
			if (attachSupported.getContainerType() == ApplicationServerCategory.OSGI) {
				try {
					if (attachSupported.patchDone(loader) == 10) {
						BTMLog.logger.warn("eG BTM found this as OSGI {}, but unable to add bootdelegation !!!", attachSupported.getOSGIType());
						return classfileBuffer;
					}
				} catch (Throwable e) {
					// If patching the OSGi loader throws, only classes with an exact MAPPINGS
					// entry are instrumented; all others pass through unchanged.
					String callType = MAPPINGS.get(className);
					if (callType == null) {
						return classfileBuffer;
					}
					BTMLog.debugLogger.info ("[CLASS NAME (loaded by BootClassLoader)] {} ==> [CALL TYPE] : {} ", className, callType);
					return InstrumentationHelper.getModifiedClassFileBuffer(className, classfileBuffer, callType, loader);
				}
			}
		} else {
			// Server discovery runs here only without attach; in attach mode it happens during the
			// retransform screening instead.
			classNameBasedDiscovery(className);
		}
		// An exact or IBM MQ prefix match decides the call type outright, before the exclude
		// check, so mapped classes are instrumented even when not eligible.
		String callType = getCallType(className);
		if (callType != null) {
			BTMLog.debugLogger.info ("[CLASS NAME] {} ==> [CALL TYPE] : {} ", className, callType);
			return InstrumentationHelper.getModifiedClassFileBuffer(className, classfileBuffer, callType, loader);
		}

		boolean isExclude = false;
		if (checkExcludeFlag) {
			isExclude = Utilities.isEligible(className);
		}
		// Unmapped classes that are not eligible, or all unmapped classes when the exclude check
		// is off, are returned unchanged.
		if (!(isExclude)) {
			return classfileBuffer;
		}
		// A lazily listed class that loads during the lazy period is left alone;
		// LazyInstrumentationThread retransforms it once the period is over. One that loads later
		// is instrumented at once.
		if (classBeingRedefined == null && !LazyInstrumentationThread.lazyPeriodOver && Utilities.isLazyList(className))
			return classfileBuffer;
		ClassReader cr = null;
		try {
			// Bytes that ASM cannot parse are returned unchanged rather than failing the load.
			cr = new ClassReader(classfileBuffer);
		} catch (Throwable t) {
			return classfileBuffer;
		}
		// Class file version, used for logging
		int classfileVersion = getClassJavaVersion(cr);
		String superClassName = cr.getSuperName();
		boolean isInterfaceArray = false;
		/* check for the interfaces */
		String[] interFaces = cr.getInterfaces();
		if (interFaces != null && interFaces.length > 0) {
			isInterfaceArray = true;
		}
		// The direct superclass comes from the bytes themselves, and its ancestors are then read
		// through the loader. For C extends B extends Object the list becomes [B,
		// java/lang/Object]; if B cannot be read, it stays [B].
		ArrayList superClassNames = new ArrayList();
		ArrayList allInterFaceNames = null;
		superClassNames.add(superClassName);
		superClassNames = getSuperClassNames(superClassName, superClassNames, loader);
		// A class with no interfaces that extends Object directly gets its name mapping or POJO
		// and skips the interface walk.
		if (!isInterfaceArray && superClassNames != null && superClassNames.size() == 1 && superClassNames.contains("java/lang/Object")) {
			callType = MAPPINGS.get(className);
			if (callType == null) {
				callType = "POJO";
			}
		} else {
			allInterFaceNames = getAllInterFaces(className, superClassNames, loader);
			// The interface closure can come back empty even though the bytes declare interfaces,
			// e.g. when the class file could not be read back through the loader; the declared
			// interfaces are then used directly.
			if (allInterFaceNames != null && allInterFaceNames.size() == 0) {
				if (isInterfaceArray) {
					for (int i = 0; i < interFaces.length; i++) {
						allInterFaceNames.add(interFaces[i]);
					}
				}
			}
		}
		// Example: a class implementing java/sql/PreparedStatement and extending Object gets
		// Others from the superclass walk, then SQL from the interface lookup, which is not in the
		// special set, so the type is VALID.
		if (callType == null) {
			callType = findType(className, superClassNames, allInterFaceNames);
		}
		BTMLog.debugLogger.info ("[CLASS NAME] :{} ==> [SUPER CLASSES] :{} ==> [CALL TYPE] :{} ==> [ALL-INTERFACES] :{}  classfileVersion {}", className, superClassNames, callType, allInterFaceNames, classfileVersion);
		try {
			// Generic types go to the overload that receives the interface and superclass lists,
			// while specific types go to the one that receives the call type.
			if (callType.equals("Others") || callType.equals("VALID")) {
				return InstrumentationHelper.getModifiedClassFileBuffer(className, classfileBuffer, allInterFaceNames, superClassNames, loader);
			} else {
				return InstrumentationHelper.getModifiedClassFileBuffer(className, classfileBuffer, superClassNames, callType, loader);
			}
		} catch (Exception e) {
			BTMLog.debugLogger.warn(" {} ", e.getMessage());
			BTMLog.debugLogger.error(" {} ", e);
		}
		// Returning null tells the JVM the class is left untransformed, which is what happens when
		// the helper throws.
		return null;
	}

	/**
	 * Runs only until a server is found: the first class name that is a key in the discovery table
	 * sets the flag and collects details, and later calls look nothing up.
	 */
	public void classNameBasedDiscovery (String className) {
		if (!AutoDiscovery.isServerNameFound()) {
			String serverName = PropsManager.autoDiscoveryHTable.get(className);
			if (serverName != null) {
				BTMLog.logger.info("[Server Type Discovery] Identification of server type is sucessfull : {}", serverName);
				AutoDiscovery.setServerNameFound(true);
				AutoDiscovery.collectOtherServerDetails(serverName);
			}
		}
	}

	// Utility Methods
	private String getCallType(String className) {
		// Exact MAPPINGS lookup first; failing that, any class in the com/ibm/mq/ package tree,
		// such as com/ibm/mq/MQQueue, is typed IBMMQ.
		String callType = null;
		callType = MAPPINGS.get(className);
		if (callType == null) {
			if ((className.startsWith("com/ibm/mq/"))) {
				callType = "IBMMQ";
			}
		}
		return callType;
	}

	private String findType(String className, ArrayList superClass, ArrayList interfaces) {
		// Checks the class, then its superclasses nearest first, stopping at the first match. A
		// result of Others, usually from reaching java/lang/Object, still falls back to the
		// interface lookup.
		String callType = getCallType(className);
		if (callType == null) {
			int count = 0;
			if (superClass != null) {
				count = superClass.size();
				for (int i = 0; i < count; i++) {
					callType = getCallType((String) superClass.get(i));
					if (callType != null) {
						break;
					}
				}
			}
		}
		// Fall back to the interface mapping
		if ((callType == null) || (callType.equals("Others"))) {
			String callBackIntfType = getInterfaceMatchingType(interfaces);
			// No matching interface leaves Others, a special interface keeps its own name, and any
			// other match becomes VALID.
			if (callBackIntfType == null) {
				callType = "Others";
			} else if (SPECIAL_INTERFACE_MAPPING.containsKey(callBackIntfType)) {
				callType = callBackIntfType;
			} else {
				callType = "VALID";
			}
		}
		if ((callType != null) && callType.equals("EJB")) {
			if ((interfaces != null) && (interfaces.indexOf("java/rmi/Remote") < 0) && (!((superClass.indexOf("org/omg/CORBA/portable/ObjectImpl") >= 0) && (interfaces.indexOf("org/omg/CORBA/Object") >= 0)))) {
				if (interfaces.indexOf("weblogic/rmi/extensions/server/Stub") >= 0) {
					callType = "EJB";
				}
			} else {
				callType = "EJB";
			}
		}

		// Guarantees a non-null result, which transform relies on when it compares callType.
		if (callType == null)
			callType = "Others";

		return callType;
	}

	/**
	 * Recursively appends each ancestor's internal name, nearest first, and stops at
	 * java/lang/Object or at the first class that cannot be read, since a failed read leaves
	 * superClassName null.
	 */
	private static ArrayList<String> getSuperClassNames(String inputClassname, ArrayList<String> superClassList, ClassLoader parentClassLoader) {
		String superClassName = null;

		try {
			superClassName = getClassReader(inputClassname, parentClassLoader).getSuperName();
		} catch (Exception e) {
		}

		if (superClassName != null) {
			superClassList.add(superClassName);
			if (!superClassName.equals("java/lang/Object")) {
				getSuperClassNames(StringUtils.replace(superClassName, ".", "/"), superClassList, parentClassLoader);
			}
		}
		return superClassList;
	}

	/**
	 * Reads the class file as a resource of the given loader, or through the system class loader's
	 * resources when the loader is null. Any Exception yields null; other Throwables are rethrown
	 * after trying to close the stream.
	 */
	private static ClassReader getClassReader(String className, ClassLoader parent) {
		ClassReader classReader = null;
		InputStream iStream = null;
		try {
			if (parent != null) {
				iStream = parent.getResourceAsStream(StringUtils.replace(className, ".", "/") + ".class");
				classReader = new ClassReader(iStream);
			} else {
				classReader = new ClassReader(className);
			}
		} catch (Exception e) {
			try {
				iStream.close();
			} catch (Exception e2) {
			}
		} catch (Throwable e) {
			try {
				iStream.close();
			} catch (Exception e2) {
			}
			throw e;
		}
		try {
			iStream.close();
		} catch (Exception e) {
		}
		return classReader;
	}

	/**
	 * Depth-first: each super-interface is appended and then its own parents, so an interface
	 * reachable by two paths appears more than once. A failure is logged at debug level and the
	 * partial list is returned.
	 */
	public static ArrayList findSuperInterface(String className, ArrayList interfaceList, ClassLoader parent) {
		String[] iInterfaces = null;
		try {
			ClassReader cReader = getClassReader(className, parent);
			if (cReader != null) {
				iInterfaces = cReader.getInterfaces();
			}

			if (iInterfaces != null && iInterfaces.length > 0) {
				for (int i = 0; i < iInterfaces.length; i++) {
					String interfaceName = iInterfaces[i];
					interfaceList.add(interfaceName);
					findSuperInterface(interfaceName, interfaceList, parent);
				}
			}
		} catch (Exception e) {
			BTMLog.debugLogger.debug("InterFACE NAME :{}", className);
		}

		return interfaceList;
	}

	/**
	 * Collects the class's own interfaces with their super-interfaces, then those declared by each
	 * listed superclass, in that order; the order decides which mapping getInterfaceMatchingType
	 * picks first. An unreadable superclass is skipped, and any other failure returns what was
	 * gathered so far.
	 */
	public static ArrayList getAllInterFaces(String inputClassName, ArrayList superClassList, ClassLoader parent) {
		ArrayList interFaceList = new ArrayList();
		String[] interfaces = null;
		try {
			ClassReader classReader = getClassReader(inputClassName, parent);
			if (classReader != null) {
				String interfaceName;
				interfaces = classReader.getInterfaces();
				if (interfaces != null && interfaces.length > 0) {
					for (int i = 0; i < interfaces.length; i++) {
						interfaceName = interfaces[i];
						interFaceList.add(interfaceName);
						ArrayList superInterFaceList = findSuperInterface(interfaceName, new ArrayList(), parent);
						if (superInterFaceList != null && superInterFaceList.size() > 0) {
							interFaceList.addAll(superInterFaceList);
						}
					}
				}
			}
			// Interfaces of the super classes
			for (int i = 0; i < superClassList.size(); i++) {
				String superClassName = (String) superClassList.get(i);
				interfaces = null;
				try {
					ClassReader superClassReader = getClassReader(superClassName, parent);
					if (superClassReader != null) {
						interfaces = superClassReader.getInterfaces();
					}
				} catch (Exception ee) {
				}
				if (interfaces != null && interfaces.length > 0) {
					for (int ii = 0; ii < interfaces.length; ii++) {
						String interfaceName = interfaces[ii];
						interFaceList.add(interfaceName);
						ArrayList superInterFaceList = findSuperInterface(interfaceName, new ArrayList(), parent);
						if (superInterFaceList != null && superInterFaceList.size() > 0) {
							interFaceList.addAll(superInterFaceList);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return interFaceList;
	}

	/**
	 * Builds a map from method name to signature for one class from the learned data; it is empty
	 * when learning mode never loaded the data or the class is absent.
	 */
	public static HashMap getMethodMap(String className) {
		HashMap methodHtable = new HashMap();
		if (classNameMap == null)
			return methodHtable;
		Methods methods = (Methods) classNameMap.get(className);
		if (methods != null) {
			List mList = methods.getList();
			if (mList != null && mList.size() > 0) {
				Method method = null;
				for (int i = 0; i < mList.size(); i++) {
					method = (Method) mList.get(i);
					if (method != null) {
						// Overloaded methods share a name, so the last one listed replaces the
						// earlier signatures.
						methodHtable.put(method.getMethod(), method.getSignature());
					}
				}
			}
		}
		return methodHtable;
	}

}
