/*
 * Reads measure definitions from a Properties object into four in-memory tables chosen by fetch
 * type, and connects the method-argument measures to bytecode instrumentation. addMeasures splits
 * an ID list and then each measure's value on "~|~", checks the fields through isValidMeasure and
 * its helpers, stores valid measures via addToTables, and records each fetch-type-1 class with its
 * "method#desc" strings in currentProperties. doRetransformClasses then compares that set with the
 * previous load and passes the classes whose set changed to a RetransformThread. During class
 * transformation methodMeasure looks up the method-argument table by a "class.method.args" key and
 * wraps the MethodVisitor when a measure matches.
 */
package com.eg.agent.ux;

import com.eg.agent.RetransformThread;
import com.eg.agent.adapter.EgMeasureMethodVisitor;
import com.eg.jtm.BTMConstants;
import com.eg.jtm.BTMLog;
import com.eg.jtm.BTMUtils;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

public final class MeasureUtil {

	/**
	 * Holds fetch-type-1 measures keyed by "className.methodName.argDescriptor" from
	 * getKeyForMethodArgument; the other three tables are keyed by measure ID. In every table a
	 * later measure with the same key replaces the earlier one.
	 */
	private static final Hashtable<String, Measure> methodArgumentMeasureTable = new Hashtable<String, Measure>();
	private static final Hashtable<String, Measure> staticMethodMeasureTable = new Hashtable<String, Measure>();
	private static final Hashtable<String, Measure> sessionAttributeMeasureTable = new Hashtable<String, Measure>();
	private static final Hashtable<String, Measure> requestParameterMeasureTable = new Hashtable<String, Measure>();
	/**
	 * Set to true once a load finds at least one ID; nothing in this class sets it back to false.
	 */
	private static boolean isICExists = false;
	
	/**
	 * Maps a class name to a list of "method#desc" strings for the fetch-type-1 measures gathered
	 * during the current addMeasures call; doRetransformClasses copies it into previousProperties
	 * and then empties it.
	 */
	private static final Hashtable currentProperties = new Hashtable<String, ArrayList>();
	/**
	 * Snapshot of the previous load's class-to-methods map, used to find which classes need
	 * retransformation.
	 */
	private static final Hashtable previousProperties = new Hashtable<String, ArrayList>();

	private MeasureUtil(){}

	/**
	 * Reads IDs from "IC_IDS" and each measure from "IC_" plus the ID; for IDs "a~|~b" it reads
	 * "IC_a" and "IC_b".
	 */
	public static void addMeasures(Properties props){
		addMeasures(props, "IC_IDS", "IC_");
	}

	public static void addMeasures(Properties props, String propertyName){
		// Reads the ID list from "business.context.conf.bt.IC_IDS" and each measure from that
		// prefix plus the ID.
		addMeasures(props, "business.context.conf.bt.IC_IDS", "business.context.conf.bt.");
	}

	public static void addMeasures(Properties props, String propertyName, String propertyPrefix){

		BTMLog.logger.info("[IC_for_APM] Entering to add the IC Measure...");

		try {
			String ids = props.getProperty(propertyName, null);
			String [] measureIds = null;
			int measureIdsCount = 0;

			if(ids != null){
				// The backslashes make "|" a literal character rather than regex alternation, so
				// "m1~|~m2" splits into ["m1", "m2"].
				measureIds = ids.split("\\~\\|\\~");
				if(measureIds == null) measureIds = new String [] {ids};
				measureIdsCount = measureIds.length;

				// Splitting a non-null string always gives at least one element, so any present ID
				// property sets the flag, even an empty one, which yields a single empty ID.
				if(measureIdsCount > 0) isICExists = true;
			}

			if(BTMLog.logger.isDebugEnabled())
				BTMLog.logger.debug("[IC_for_APM] IC Measure IDs: "+ Arrays.toString(measureIds) );

			for(int i = 0; i < measureIdsCount; i++){
				String measureId = measureIds[i];
				String measure = null;

				measure = props.getProperty(propertyPrefix + measureId, null);

				BTMLog.logger.debug("[IC_for_APM] - Property & Value {} : {} ", propertyPrefix + measureId, measure);

				if(measure != null){
					// Measure fields are separated by ~|~ in the order read below
					String measureParseValues [] = measure.split("\\~\\|\\~");
					String measureDescription = null;
					int fieldType = -1;

					// Each field is read in its own try block, so a value with fewer than 12
					// fields keeps defaults for the rest. With 6 fields, methodArgIndex stays -1,
					// fetchOnce true, both request flags false, sessionKey null and urlPatterns
					// "*".
					try{
						measureDescription = measureParseValues[0];
					}catch(Exception e){
						BTMLog.logger.warn("[IC_For_APM] Exception while reading Measure Description from props!!.. Setting the default value..{Measure id = {} ", measureId);
					}

					try{
						// parseInt returns -1 for missing, "null", blank or non-numeric text, and
						// -1 then fails isValidFieldType.
						fieldType = parseInt(measureParseValues[1], -1);
					}catch(Exception e){
						BTMLog.logger.warn("[IC_For_APM] Exception while reading Field Type from props!!.. Setting the default value..{Measure id = {} ", measureId);
					}

					int fetchType = -1;
					try{
						fetchType = parseInt(measureParseValues[2], -1);
					}catch(Exception e){
						BTMLog.logger.warn("[IC_For_APM] Exception while reading Fetch Type from props!!.. Setting the default value..{Measure id = {}", measureId);
					}

					String className = null;
					try{
						className = measureParseValues[3];
						// For fetch type 2 a slash-separated name such as "com/acme/Util" becomes
						// "com.acme.Util". Other types keep the name as written, so a type-1 key
						// uses whatever separator the property used.
						if(fetchType == 2 && className != null)
							className = className.replaceAll("/", ".");
					}catch(Exception e){
						BTMLog.logger.warn("[IC_For_APM] Exception while reading Classname from props!!.. Setting the default value..{Measure id = {}", measureId);
					}

					String methodName = null;
					try{
						methodName = measureParseValues[4];
					}catch(Exception e){
						BTMLog.logger.warn("[IC_For_APM] Exception while reading Methodname from props!!.. Setting the default value..{Measure id = {}", measureId);
					}

					String methodDesc = null;
					try{
						methodDesc = measureParseValues[5];
					}catch(Exception e){
						BTMLog.logger.warn("[IC_For_APM] Exception while reading Method Signature from props!!.. Setting the default value..{Measure id = {}", measureId);
					}

					int methodArgIndex = -1;
					try{
						methodArgIndex = parseInt(measureParseValues[6], -1);
					}catch(Exception e){
						BTMLog.logger.warn("[IC_For_APM] Exception while reading Method Argument Index from props!!.. Setting the default value..{Measure id = {}", measureId);
					}

					boolean fetchOnce = true;
					try{
						fetchOnce = parseBoolean(measureParseValues[7], true);
					}catch(Exception e){
						BTMLog.logger.warn("[IC_For_APM] Exception while reading FetchOnce from props!!.. Setting the default value..{Measure id = {}", measureId);
					}

					boolean inputRequestObj = false;
					try{
						inputRequestObj = parseBoolean(measureParseValues[8], false);
					}catch(Exception e){
						BTMLog.logger.warn("[IC_For_APM] Exception while reading Request Object from props!!.. Setting the default value..{Measure id = {}", measureId);
					}

					boolean fetchOnReqStart = false;
					try{
						fetchOnReqStart = parseBoolean(measureParseValues[9], false);
					}catch(Exception e){
						BTMLog.logger.warn("[IC_For_APM] Exception while reading Execute at Begin or End from props!!.. Setting the default value..{Measure id = {}", measureId);
					}

					String sessionKey = null;
					try{
						sessionKey = measureParseValues[10];
					}catch(Exception e){
						BTMLog.logger.warn("[IC_For_APM] Exception while reading Session attribute name from props!!.. Setting the default value..{Measure id = {}", measureId);
					}

					String urlPatterns = "*";
					try{
						urlPatterns = measureParseValues[11];
					}catch(Exception e){
						BTMLog.logger.warn("[IC_For_APM] Exception while reading URL patterns from props!!.. Setting the default value..{Measure id = {}", measureId);
					}


					// For fetch types 1 and 2 className and methodName must be non-null, and for
					// type 1 methodDesc as well. A null there makes the measure invalid.
					boolean isValid = isValidMeasure(measureId, fieldType, fetchType, className, methodName, methodDesc, methodArgIndex, fetchOnce, inputRequestObj, fetchOnReqStart, sessionKey, urlPatterns);

					if(isValid){
						Measure measureObj = new Measure();

						measureObj.setId(measureId);
						measureObj.setDescription(measureDescription);
						measureObj.setFieldType(fieldType);
						measureObj.setFetchType(fetchType);
						measureObj.setClassName(className);
						measureObj.setMethodName(methodName);
						measureObj.setMethodDesc(methodDesc);
						measureObj.setMethodParamIndex(methodArgIndex);
						measureObj.setFetchOnce(fetchOnce);
						measureObj.setInputRequestObj(inputRequestObj);
						measureObj.setFetchOnReqStart(fetchOnReqStart);
						measureObj.setSessionKey(sessionKey);
						measureObj.setUrlPatterns(urlPatterns);

						addToTables(measureObj);

						// Only fetch type 1 is instrumented, so only those measures are recorded
						// for retransformation. The entry uses the raw methodDesc from the
						// property, not the converted form addToTables stored on measureObj, and
						// listing the same method twice adds it twice.
						if (fetchType == 1) {
							ArrayList methods = (ArrayList) currentProperties.get(className);
							if (methods == null){
								ArrayList list = new ArrayList();
								list.add(methodName+"#"+methodDesc);
								currentProperties.put(className, list);
							}else{
								methods.add(methodName+"#"+methodDesc);
							}
						}
					}

					BTMLog.logger.debug("_MEASURE_ID = {} ; _MEASURE_NAME= {} ; _MEASURE_METHOD_TYPE= {} ; _MEASURE_CLASS_NAME= {} ; _MEASURE_METHOD_NAME= {} ; _MEASURE_METHOD_DESC= {} ; _MEASURE_ARGUMENT_INDEX= {} ; _MEASURE_CAPTURE_FIRST_EXECUTION= {} ; _MEASURE_PASS_REQUEST_OBJ= {} ; _MEASURE_EXECUTE_AT_BEGIN= {} ; _MEASURE_SESSION_NAME= {} ; _MEASURE_URL_PATTERN= {} "
							, measureId, measureDescription, fetchType, className, methodName, methodDesc, methodArgIndex, fetchOnce, inputRequestObj, fetchOnReqStart, sessionKey, urlPatterns);
				}
			}
			
			// The field is final and initialised, so doRetransformClasses runs after every load,
			// including one with no measures, which lets removed classes be detected.
			if ( currentProperties != null ){
				doRetransformClasses();
			}
		}catch(Exception e){
			// An unexpected error stops the remaining measures, but the tables keep those already
			// added.
			BTMLog.logger.warn("[IC_For_APM] Error while setting the IC Measures  : {} ", e);
		}
	}

    /**
     * Must run after currentProperties has been filled for this load, because it rotates that map
     * into previousProperties and clears it.
     */
    private static void doRetransformClasses() {
    	Hashtable changedProperties = new Hashtable<String, ArrayList>();
    	for ( String thisKey: (Set<String>) currentProperties.keySet()){
    		ArrayList methods = (ArrayList) currentProperties.get(thisKey);
    		// Sorting both lists in place makes the comparison ignore order, so [b#()V, a#()V]
    		// equals [a#()V, b#()V]; duplicates still count.
    		Collections.sort(methods);
    		
    		if ( previousProperties.containsKey(thisKey)) {
    			ArrayList oldMethods = (ArrayList) previousProperties.get(thisKey);
    			Collections.sort(oldMethods);
    			if ( !methods.equals(oldMethods)){
    				changedProperties.put(thisKey, methods);
    			}
    		} else {
    			// We have a change
    			changedProperties.put(thisKey, methods);
    		}
    	}
    	
    	// A class left out of the new set has lost all its measures, unless the common props
    	// file is read too: then the previous set is the other file's.
    	for ( String oldKey: (Set<String>) previousProperties.keySet()){
    		// A class with measures last time but none now is recorded as changed with an empty
    		// method list. Its entries are also removed from methodArgumentMeasureTable, so
    		// methodMeasure stops matching them.
    		if ( !currentProperties.containsKey(oldKey) && !PropsManager.isCommonGuidPropsFileAvailable()) {
    			changedProperties.put(oldKey, new ArrayList());
    			// Iterating a Hashtable's values needs the table's own monitor; its get and put
    			// lock the same monitor, so they wait until the removal loop ends.
    			synchronized (methodArgumentMeasureTable) {
    				for (Iterator<Measure> it = methodArgumentMeasureTable.values().iterator(); it.hasNext();) {
    					if (oldKey.equals(it.next().getClassName())) it.remove();
    				}
    			}
    		}
    	}
    	
    	// previous is replaced before current is cleared, because clearing first would lose this
    	// load's snapshot. putAll copies references, so previousProperties holds the same list
    	// objects.
    	previousProperties.clear();
    	previousProperties.putAll(currentProperties);
    	currentProperties.clear();
    	
    	
    	if ( changedProperties.size() > 0 ){
    		ArrayList classList = new ArrayList(changedProperties.keySet());
	    	new RetransformThread(classList);
    	}
    }

	/**
	 * Checks run in a fixed order and the first failure logs and returns false. Field type must be
	 * 1 or 2 and fetch type 1 to 4. Names are checked only for types 1 and 2, and descriptor and
	 * argument index only for type 1. Type 4 also needs a non-null parameter name and URL pattern.
	 */
	private static boolean isValidMeasure(String measureId, int fieldType, int fetchType, String className, String methodName, String methodDesc, int methodArgIndex, boolean fetchOnce, boolean requestObj, boolean executeAtBegin, String sessionNameOrRequestParamName, String urlPattern){

		if(!isValidFieldType(fieldType)){
			BTMLog.logger.warn(" Invalid Measure, you have entered invalid FieldType.. [Measure id = {}]", measureId);
			return false;
		}
		if(!isValidFetchType(fetchType)){
			BTMLog.logger.warn(" Invalid Measure, you have entered invalid FetchType.. [Measure id = {}]", measureId);
			return false;
		}
		if(!isJavaClassNameOrMethodName(fetchType, className, true)){
			BTMLog.logger.warn(" Invalid Measure, you have entered invalid ClassName.. [Measure id = {}]", measureId);
			return false;
		}
		if(!isJavaClassNameOrMethodName(fetchType, methodName, false)){
			BTMLog.logger.warn(" Invalid Measure, you have entered invalid MethodName.. [Measure id = {}]", measureId);
			return false;
		}
		if(!isValidMethodDesc(fetchType, methodDesc)){
			BTMLog.logger.warn(" Invalid Measure, you have entered invalid MethodDesc.. [Measure id = {}]", measureId);
			return false;
		}
		if(!isValidMethodArgumentIndex(fetchType, methodArgIndex)){
			BTMLog.logger.warn(" Invalid Measure, you have entered invalid MethodArgumentIndex.. [Measure id = {}]", measureId);
			return false;
		}
		if(fetchType == 4){

			if(sessionNameOrRequestParamName == null){
				BTMLog.logger.warn(" Invalid Measure, Request Parameter Name is NULL.. [Measure id = {}]", measureId);
				return false;
			}
			if(urlPattern == null){
				BTMLog.logger.warn(" Invalid Measure, URL Pattern is NULL.. [Measure id = {}]", measureId);
				return false;
			}
		}
		return true;
	}

	private static boolean isValidFieldType(int fieldType){
		 boolean isValid = false;
		 if((1 == fieldType) || (2 == fieldType))
			 isValid = true;
		 return isValid;
	}

	private static boolean isValidFetchType(int fetchType){
		 boolean isValid = false;
		 if((1 == fetchType) || (2 == fetchType) || (3 == fetchType) || (4 == fetchType))
			 isValid = true;
		 return isValid;
	}


	private static boolean isJavaClassNameOrMethodName(int fetchType, String classNameOrMethodName, boolean isClassName){
		boolean isValid = false;
		if (1 == fetchType || 2 == fetchType) {
			// Each dot-separated part must start with a letter, "_" or "$", continue with letters,
			// digits, "_" or "$", and not be in BTMConstants.javaKeywords. "com/acme/Order"
			// becomes "com.acme.Order" and passes, while "com.acme.2nd" and "a..b" (empty part)
			// fail.
			Pattern p = Pattern.compile("[A-Za-z_$]+[a-zA-Z0-9_$]*");
			if (classNameOrMethodName == null) return false;
			if (isClassName && classNameOrMethodName.contains("/")) {
				classNameOrMethodName = classNameOrMethodName.replaceAll("/", ".");
			}
			final String [] classNameOrMethodNameArr = classNameOrMethodName.split("\\.");
			for (String classNameOrMethodNameParts : classNameOrMethodNameArr) {
				if (BTMConstants.javaKeywords.contains(classNameOrMethodNameParts) || !p.matcher(classNameOrMethodNameParts).matches()){
						return false;
				}
			}
			isValid = true;
		}else if(3 == fetchType || 4 == fetchType){
			isValid = true;
		}
		return isValid;
	}

	private static boolean isValidMethodDesc(int fetchType, String methodDesc){
		 boolean isValid = false;
		 // Fetch type 1 needs a descriptor containing both "(" and ")", such as
		 // "(java.lang.String,int)"; their order is not checked.
		 if((1 == fetchType) && (methodDesc != null) && (methodDesc.indexOf("(") > -1) && (methodDesc.indexOf(")") > -1))
			 isValid = true;
		 else if((2 == fetchType) || (3 == fetchType) || (4 == fetchType))
			 isValid = true;
		 return isValid;
	}

	private static boolean isValidMethodArgumentIndex(int fetchType, int argIndex){
		 boolean isValid = false;
		 // Fetch type 1 needs an index of at least 1, so the default -1 rejects it.
		 if((1 == fetchType) && (argIndex > 0))
			 isValid = true;
		 else if((2 == fetchType) || (3 == fetchType) || (4 == fetchType))
			 isValid = true;
		 return isValid;
	}

	private static void addToTables(Measure measure){
		final String  measureId = measure.getId();
		BTMLog.logger.info("[IC_For_APM] Started to add the Measure...[Measure id = {}]", measureId);

		final int fetchType = measure.getFetchType();

		if(fetchType == 1){
			// Converts the property's Java-style argument list into the dotted descriptor form.
			// The stored measure's desc is overwritten with it so that the key and the measure
			// agree.
			String methodDescUpdate = getMethodDescForMethodArgMeasure(measure.getMethodDesc());
			String classWithMethodKey =  getKeyForMethodArgument(measure.getClassName(), measure.getMethodName(), methodDescUpdate);
			if(classWithMethodKey != null){
				measure.setMethodDesc(methodDescUpdate);
				methodArgumentMeasureTable.put(classWithMethodKey, measure);
			}
		}else if(2 == fetchType){
			staticMethodMeasureTable.put(measureId, measure);
		}else if(3 == fetchType){
			sessionAttributeMeasureTable.put(measureId, measure);
		}else if(4 == fetchType){
			requestParameterMeasureTable.put(measureId, measure);
		}

	}

	/**
	 * Returns {measure, key} when the method-argument table holds the key, otherwise null.
	 */
	private static Object[] getMeasureForClassMethod(String className, String methodName, String methodDesc){
		Object [] methodMeasureArr = null;
		// Drops "(" and everything from the last ")" so that only the argument part is compared,
		// in the dotted form the measure's key holds. Example: "(Ljava/lang/String;I)V" becomes
		// "Ljava.lang.String;I".
		methodDesc = getMethodSignatureFromDesc(methodDesc);
		if(methodDesc != null){
			// The JVM descriptor's slashes become dots to match the dotted form built from the
			// property; className is used exactly as passed.
			String classWithMethodKey =  getKeyForMethodArgument(className, methodName, methodDesc.replace('/', '.'));

			if(methodArgumentMeasureTable.containsKey(classWithMethodKey)){
				BTMLog.logger.debug("[IC_for_APM] [MeasureUtil] Getting Meaure for classWithMethodKey : {} ", classWithMethodKey);

				final Measure measure = methodArgumentMeasureTable.get(classWithMethodKey);
				methodMeasureArr = new Object[2];
				methodMeasureArr[0] = measure;
				methodMeasureArr[1] = classWithMethodKey;

				BTMLog.logger.debug("[IC_for_APM] [MeasureUtil] Found Meaure: {} for classWithMethodKey : {} ", measure.getId(), classWithMethodKey);
			}
		}

		return methodMeasureArr;
	}

	/**
	 * Returns null if any part is null. For example "com.acme.Order", "submit" and
	 * "Ljava.lang.String;" give "com.acme.Order.submit.Ljava.lang.String;".
	 */
	private static String getKeyForMethodArgument(String className, String methodName, String methodDesc){
		String classWithMethodKey =  null;
		if(className != null && methodName != null && methodDesc != null)
			classWithMethodKey =  className + "." + methodName + "." + methodDesc;

		return classWithMethodKey;
	}

	public static Hashtable<String, Measure> getMethodMeasures(){
		return methodArgumentMeasureTable;
	}

	public static Hashtable<String, Measure> getStaticMethodMeasures(){
		return staticMethodMeasureTable;
	}

	public static Hashtable<String, Measure> getSessionMeasures(){
		return sessionAttributeMeasureTable;
	}

	public static Hashtable<String, Measure> getRequestParamMeasureTable(){
		return requestParameterMeasureTable;
	}

	public static String getRequestUriOnly(String requestURIString){
		String requestURI = null;

		// Keeps the trimmed text before the last "@", so "/shop/cart @ 12" gives "/shop/cart";
		// input with no "@" gives null.
		if(requestURIString != null && requestURIString.lastIndexOf("@") > -1) requestURI = requestURIString.substring(0, requestURIString.lastIndexOf("@")).trim();

		return requestURI;
	}

	/**
	 * Returns true at the first pattern BTMUtils.patternMatch accepts. A null URI or null entries
	 * are skipped, and an empty list gives false.
	 */
	public static boolean isPatternMatched(String requestURI, ArrayList urlPatterns){

		boolean urlMatched = false;

		for(int i = 0; i < urlPatterns.size(); i++){
			final String pattern = (String) urlPatterns.get(i);

			if(requestURI != null && pattern != null){
				urlMatched = BTMUtils.patternMatch(requestURI, pattern);

				if(urlMatched == true) break;
			}

		}

		return urlMatched;
	}

	/**
	 * Only fetch types 1 and 2 remove anything. The key must be the table's key: the class-method
	 * key for type 1 and the measure ID for type 2.
	 */
	public static void removeRuntimeInvalidMeasure(final String measureId, final String key, int fetchType){

		Hashtable requiredHash = null;
		if(measureId != null && key != null){

			try{
				if(1 == fetchType){
					requiredHash = MeasureUtil.getMethodMeasures();
				}else if(2 == fetchType){
					requiredHash = MeasureUtil.getStaticMethodMeasures();
				}

				if(requiredHash != null) requiredHash.remove(key);

				BTMLog.logger.debug("[IC_For_APM] Successfully removed the measure.. [Measure id = {}]", measureId);

			}catch(Exception e){
				BTMLog.logger.warn("[IC_For_APM] Couldnt able to remove the measure..[Measure id = {}]", measureId);
				BTMLog.logger.trace("Exception : {}", e);
			}

		}
	}

	public static Measure getMethodArgMeasureByKey(String classWithMethodKey, String measureId){

		Measure measure = null;

		try{

			// Hashtable.get throws NullPointerException on a null key; that exception is caught
			// here, so a null key returns null.
			measure = methodArgumentMeasureTable.get(classWithMethodKey);

		}catch(Exception e){
			BTMLog.logger.warn("Exception while retrieving Method Argument Measures by its key...[Measure id = {}]", measureId);
		}

		return measure;

	}

	/**
	 * Text is trimmed and "null" counts as missing, so " 7 " gives 7 and "7a" logs a warning and
	 * returns the default.
	 */
	private static Integer parseInt(String parseString,int defaultValue){
		try{
			if(parseString != null && !parseString.equals("null") && parseString.trim().length() > 0)
				defaultValue = Integer.parseInt(parseString.trim());
		}catch(Exception e){
			BTMLog.logger.warn("Exception while parsing String to int, so default value has set..{}",e);
		}
		return defaultValue;
	}

	private static Boolean parseBoolean(String parseString, boolean defaultValue) {
		try {
			// Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" gives
			// false rather than the default; only null or blank text keeps the default.
			if (parseString != null && parseString.trim().length() > 0)
				defaultValue = Boolean.parseBoolean(parseString.trim());
		} catch (Exception e) {
			BTMLog.logger.warn("Exception while parsing String to boolean, so default value has set..{}", e);
		}
		return defaultValue;
	}

	/**
	 * Removes all whitespace, drops the first and last characters as the parentheses, and splits
	 * on commas. A type found in BTMUtils.IC_INPUT_METHODDESC_MAPPING uses its mapped text, one
	 * ending in "[" becomes "[L<type>;", and any other becomes "L<type>;". "()" yields "", which
	 * matches getMethodSignatureFromDesc("()V"); input without "(" also yields "".
	 */
	private static String getMethodDescForMethodArgMeasure(String methodArgs){
		String updatedMethodDesc = "";
		String methodSignature = null;

		try {
			if (methodArgs != null)
				methodSignature = methodArgs.replaceAll("\\s", "");

			if (methodSignature != null && methodSignature.indexOf("(") > -1) {
				List<String> argsList = Arrays.asList(methodSignature.substring(1, methodSignature.length()-1).split(","));
				ArrayList argsTypeList = new ArrayList(argsList);

				if (argsTypeList != null) {
					for (int i = 0; i < argsTypeList.size(); i++) {
						String oneMethodArg = (String) argsTypeList.get(i);
						String oneMethodArgu = "";
						if (oneMethodArg != null && oneMethodArg.length() > 0) {
							if (BTMUtils.IC_INPUT_METHODDESC_MAPPING.containsKey(oneMethodArg)) {
								oneMethodArgu = BTMUtils.IC_INPUT_METHODDESC_MAPPING.get(oneMethodArg).toString();
								updatedMethodDesc = updatedMethodDesc + oneMethodArgu + "";
							} else if (oneMethodArg != null && oneMethodArg.lastIndexOf("[") > -1) { // Ex: java.lang.String[] - [Ljava.lang.String;
								String argType = oneMethodArg.substring(0, oneMethodArg.lastIndexOf("["));
								oneMethodArgu = argType.length() > 0 ? "[L" + argType + ";" : "";
								updatedMethodDesc = updatedMethodDesc + oneMethodArgu + "";
							} else { // Ex: java.lang.String - Ljava.lang.String;
								oneMethodArgu = "L" + oneMethodArg + ";";
								updatedMethodDesc = updatedMethodDesc + oneMethodArgu + "";
							}
						}
					}
				}
			}
		} catch (Exception e) {
			BTMLog.logger.warn("[IC_For_APM] Error while parsing the method description.. {}",
					e);
		}
		return updatedMethodDesc;
	}

	private static String getMethodSignatureFromDesc(String methodDesc) {

		String methodSignature = null;

		try {
			if (methodDesc != null) {
				// Takes the text from index 1 to the last ")", so "(Ljava/lang/String;I)V" gives
				// "Ljava/lang/String;I". Without ")" the substring call throws, which is logged
				// and returns null, so no measure matches.
				methodSignature = methodDesc.substring(1, methodDesc.lastIndexOf(")"));
			}
		} catch (Exception e) {
			BTMLog.logger.warn("[IC_For_APM] Exception while getting Method signature from Method description {} ", e);
		}

		return methodSignature;
	}

	/**
	 * Called once per method during class transformation. The empty-table check skips building a
	 * key when there are no method measures. With a match, mv is wrapped in an
	 * EgMeasureMethodVisitor carrying the measure ID, argument index and key; otherwise it is
	 * returned unchanged.
	 */
	public static MethodVisitor methodMeasure(int access, MethodVisitor mv, String methodName, String desc, String className){

		if(methodArgumentMeasureTable.isEmpty()){
			return mv;
		}

		Object [] measureForClassMethod = MeasureUtil.getMeasureForClassMethod(className, methodName, desc);
		if (measureForClassMethod != null && measureForClassMethod.length == 2) {

			final Measure measure = (Measure) measureForClassMethod[0];
			String classWithMethodKey = (String) measureForClassMethod[1];
			String measureId = measure.getId();
			int measureMethodArgIndex = measure.getMethodParamIndex();
			
			BTMLog.logger.debug("[IC_for_APM] [MeasureUtil] Instrumenting Meaure ID: {} ", measureId);

			mv = new EgMeasureMethodVisitor(access, mv, methodName, desc, className, measureId , measureMethodArgIndex, classWithMethodKey);
		}

		return mv;

	}

	
	/**
	 * Tries clazz.getMethod first. If that fails and searchSuperClasses is set, it moves up the
	 * superclass chain retrying getMethod until a method is found or java.lang.Object is reached.
	 * Each failed attempt is swallowed, and null is returned when nothing matches.
	 */
	public static Method getMethodFromClass(Class clazz, String methodName, Class[] parameterTypes, boolean searchSuperClasses){
		Method result = null;
			
			if (clazz != null) {
				try {
					result = clazz.getMethod(methodName, (Class<?>[])parameterTypes);
				}catch(Exception e){
					try {
						if (searchSuperClasses) {
							while (result == null && !clazz.getName().equals("java.lang.Object")) {
								if (result == null) {
									clazz = clazz.getSuperclass();
								}
								try {
									result = clazz.getMethod(methodName, (Class<?>[])parameterTypes);
								} catch (Exception e1) {}
							}
						}
					} catch (Exception e2) {
						BTMLog.logger.warn("[IC_For_APM] Exception while getting Method from available class.{}", e2);
					}
				}
			}
		
		return result;
	}

	public static boolean isICExists(){
		return isICExists;
	}

}
