package com.eg.agent;

import com.eg.agent.trace.utils.CustomConfigurationManager;
import com.eg.agent.ux.MeasureUtil;
import com.eg.jtm.BTMLog;
import com.eg.jtm.PropsManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Static lists of slash-separated names and prefixes; prepareExcludeList replaces each list as a
 * whole.
 */
public class Utilities {

	static ArrayList<String> excludeClassList = new ArrayList<String>(); 
	static ArrayList<String> excludePackageList = new ArrayList<String>();
	static ArrayList<String> excludePojoList = new ArrayList<String>();
	static ArrayList<String> excludePatternList = new ArrayList<String>();
	static ArrayList<String> LazyList = new ArrayList<String>();
	static ArrayList<String> includePackageList = new ArrayList<String>();
	static ArrayList<String> includeClassList = new ArrayList<String>();
	
	/**
	 * JDBC driver package prefixes; they are also added to the
	 * exclude POJO list
	 */
	static ArrayList<String> jdbcClassList = new ArrayList<String>();
	
	/**
	 * Set all Lists to compute all excluded classes, packages, POJO's, Pattern
	 * From External File - Using Java Properties util API
	 */
	public static void prepareExcludeList(){
		
		Properties props = new Properties();
		// Falls back to the EG_BTM_HOME system property when the field is unset.
		if (PropsManager.EG_BTM_HOME == null || PropsManager.EG_BTM_HOME.length() == 0){
			PropsManager.EG_BTM_HOME = System.getProperty("EG_BTM_HOME");
		}
		
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(PropsManager.EG_BTM_HOME + "/exclude.props")))
		{
			// It will read from external file
			props.load(in);
		}
		catch (FileNotFoundException e1)
		{
			BTMLog.debugLogger.warn("[PROPERTIES] : {} ", PropsManager.EG_BTM_HOME+ "/exclude.props is not available");
		}
		catch (IOException e2)
		{
			BTMLog.debugLogger.warn("[PROPERTIES] : {} ", PropsManager.EG_BTM_HOME+ "/exclude.props is not available");
		}
		
		// With a missing or empty file the lists keep their previous contents, but custom
		// configuration and guideline measures are still processed.
		if (props.size() > 0){
			String exclude_class = props.getProperty("exclude.class");
			String exclude_package = props.getProperty("exclude.package.STARTSWITH");
			String exclude_pojo = props.getProperty("exclude.pojo");
			String exclude_pattern = props.getProperty("exclude.package.CONTAINS");
			String exclude_lazy = props.getProperty("lazy.retransform.packages");
			String include_package = props.getProperty("include.package");
			String include_class = props.getProperty("include.class");
			//Below is for eG JDBC solution
			String jdbc_class_list = props.getProperty("jdbc.driver.STARTSWITH");

			excludeClassList = getList(exclude_class,false);
			excludePackageList = getList(exclude_package,true);
			excludePojoList = getList(exclude_pojo,true); 
			excludePatternList = getExcludePatterns(exclude_pattern);
			LazyList = getLazyList(exclude_lazy);
			includePackageList = getList(include_package,true);
			includeClassList = getList(include_class,false);
			jdbcClassList = getList(jdbc_class_list,false); // eG JDBC List
			
			//eG JDBC POJO/BYTECODE update logic
			for(int i=0; i<jdbcClassList.size(); i++){
				// Must run after excludePojoList is reassigned above, or the driver prefixes would
				// be lost. contains() keeps them from being added twice.
				String driverClass = jdbcClassList.get(i);
				if(!excludePojoList.contains(driverClass)){
					excludePojoList.add(driverClass);
				}
			}
			
			//Measures
			MeasureUtil.addMeasures(props);
		}
		//Updating eG custom methods
		CustomConfigurationManager.getCustomConfiguredPatternMap(CustomConfigurationManager.readCPCProps());
		
		if(PropsManager.isCommonGuidPropsFileAvailable()) { //common guidelines processing of measures
			PropsManager.processIcMeasuresFromGuidPropsFile();
		}
		
		
		BTMLog.debugLogger.info(" ExcludeClassList        \t: {} ", excludeClassList);
		BTMLog.debugLogger.info(" IncludeClassList        \t: {} ", includeClassList);
		BTMLog.debugLogger.info(" ExcludePackageList \t\t: {} ", excludePackageList);
		BTMLog.debugLogger.info(" IncludePackageList \t\t: {} ", includePackageList);
		BTMLog.debugLogger.info(" ExcludePojoList    \t\t: {} ", excludePojoList);
		BTMLog.debugLogger.info(" ExcludePatternList \t\t: {} ", excludePatternList);
		BTMLog.debugLogger.info(" LazyList           \t\t: {} ", LazyList);
		BTMLog.debugLogger.info(" jdbcClassList           \t: {} ", jdbcClassList);

	}

	public static int getExcludeClassSize(){
		// -1 marks a null list, as distinct from an empty one.
		int size = -1;
		if (excludeClassList != null)
			size = excludeClassList.size();
		return size;
	}
	public static int getExcludePojoSize(){
		int size = -1;
		if (excludePojoList != null)
			size = excludePojoList.size();
		return size;
	}
	
	/**
	 * checks whether the ClassName is present in the ListofExcludePOJOs or not
	 * @param className
	 * @return boolean 
	 * true if matched any prefix otherwise false
	 */
	public static boolean isClassPresentExcludePojo(String className){
		
		boolean isMatched = false;
		for (int i = 0; i < excludePojoList.size(); i++)
		{
			// className must not be null, and entries match as prefixes.
			if (className.startsWith(excludePojoList.get(i)))
			{
				isMatched = true;
				break;
			}
		}
		return isMatched;
	}
	
	/**
	 * List of Patterns to determine I/P ClassName belongs to
	 * exclude pattern list?
	 * @param threadName
	 * @return boolean 
	 * if className belongs exclude list true otherwise false
	 */
	public static boolean isThreadClassExcluded(String threadName)
    {
		int len = 0;
		boolean isMatched = false;
		String patern = null;
		boolean isPackageExcluded = false;
		boolean isPatternExcluded = false;
    	
		// A null name counts as excluded.
		if (threadName == null){
			return true;
		}
		
		// Names are matched in slash form. An exact exclude class entry wins over the include
		// class list, and include packages cannot lift it.
		threadName = threadName.replace(".", "/");
		//Check Exclude Class List
		if (excludeClassList.contains(threadName)){
			return true;
		}
		//Check Include List
		else  if (includeClassList.contains(threadName)){
			return false;
		}
		//Check PackageList
		for (int i = 0; i < excludePackageList.size(); i++)
		{
			if (threadName.startsWith( (String)excludePackageList.get(i) ))
			{
				isPackageExcluded = true;
				break;
			}
		}
		//Check Pattern List
		len = excludePatternList.size();
		for (int i = 0; i < len; i++)
		{		
			patern = (String)excludePatternList.get(i);
			if ( (threadName.startsWith(patern)) || (threadName.indexOf("/" + patern) > 0) )
			{
				isPatternExcluded = true;
				break;
			}
		}
		// An include package prefix lifts both package and pattern exclusions.
		if ( (isPackageExcluded) || (isPatternExcluded) ){
			
			isMatched = true;
			
			for (int i = 0; i < includePackageList.size(); i++)
			{
				if (threadName.startsWith( (String)includePackageList.get(i) ))
				{
					isMatched = false;
					break;
				}
			}
		}	
		return isMatched;
    }
	
	/**
	 * checks className belongs to JDBC driver packages or not
	 * JDBC Request/Response requirement
	 * @param className
	 * @return boolean 
	 * true if matched any prefix otherwise false
	 */
	static boolean isDriverClass( String className){
		
		boolean isMatched = false;
		for (int i = 0; i < jdbcClassList.size(); i++)
		{
			if (className.startsWith(jdbcClassList.get(i)))
			{
				isMatched = true;
				break;
			}
		}
		return isMatched;
	}
	
	static ArrayList<String> getExcludePatternList(){
		return excludePatternList;
	}
	
	static ArrayList<String> getExcludePackageList(){
		return excludePackageList;
	}
	static ArrayList<String> getExcludeClassList(){
		return excludeClassList;
	}
	
	/**
	 * List of Patterns to determine I/P ClassName belongs to
	 * @param className
	 * @return boolean 
	 * if className belongs lazy initiation process
	 */
	static boolean isLazyList(String className){
		   		
		boolean isMatched = false;
		String patern = null;
		int len = LazyList.size();
		
		
		for (int i = 0; i < len; i++)
		{
			patern = (String)LazyList.get(i);
			// Same categories as getLazyList output: leading and trailing slash means contains,
			// leading only means ends-with, trailing only means starts-with, and neither means
			// exact. No exclusions are applied here.
			if (patern.startsWith("/"))
			{
				if ( (patern.endsWith("/")) && (className.indexOf(patern) > 0 ) )
				{
					isMatched = true;
				}
				else if ( className.endsWith(patern) )
				{
					isMatched = true;
				}
			}
			else if (patern.endsWith("/"))
			{
				if (className.startsWith(patern))
				{
					isMatched = true;
				}
			}
			else if (className.equals(patern))
			{
				isMatched = true;
			}
			if (isMatched)
				break;
		}
		return isMatched;
	}

	private static ArrayList<String> getList(String property, boolean fuzz ) {
		
		ArrayList<String> list = new ArrayList<String>();
		if (property != null && property.length() > 0)
		{
			// The set drops duplicates, so the returned list has no defined order.
			Set<String> set = new HashSet<String>();
			StringTokenizer tokens = new StringTokenizer(property, "|");

			if (fuzz)
			{
				while (tokens.hasMoreTokens())
				{
					String className = tokens.nextToken();
					if (className == null || className.length() <= 0)
					{
						continue;
					}
					className = className.trim();
					int iPos = className.length();
					if ( (iPos > 2) && (className.endsWith("/*")) )
					{
						//just copy the class name, excluding "*"
						className = className.substring(0, iPos-1);
						set.add(className);
					}
				}
			}
			else
			{
				while (tokens.hasMoreTokens())
				{
					String className = tokens.nextToken();
					if (className == null || className.length() <= 0)
					{
						continue;
					}
					className = className.trim();
					set.add(className);
				}
			}

			if (set != null && set.size() > 0)
			{
				list = new ArrayList<String>(set);
			}
		}
		return list;
	}
	
	/**
	 * getExcludePatterns - Get the Pattern List
	 * @param property
	 * @return ArrayList
	 */
	private static ArrayList<String> getExcludePatterns(String property ) {
		
		ArrayList<String> list = new ArrayList<String>();
		if (property != null && property.length() > 0)
		{
			StringTokenizer tokens = new StringTokenizer(property, "|");
			String packageName = null;
			Set<String> set = new HashSet<String>();
			while (tokens.hasMoreTokens())
			{
				packageName = tokens.nextToken();
				if (packageName == null || packageName.length() <= 0)
				{
					continue;
				}
				packageName = packageName.trim();
				int iPos = packageName.length();
				if ( (iPos > 4) && (packageName.startsWith("*/")) && (packageName.endsWith("/*")))
				{
					//just copy the package name, excluding the leading "*/" and the trailing "*"
					packageName = packageName.substring(2,iPos-1);
					set.add(packageName);
				}
			}

			if (set != null && set.size() > 0)
			{
				list = new ArrayList<String>(set);
			}
		}
		return list;
	}
	
	/**
	 * getLazyList
	 * @param property
	 * @return ArrayList
	 */
	private static ArrayList<String> getLazyList(String property ) {
		
		ArrayList<String> list = new ArrayList<String>();
		if (property != null && property.length() > 0)
		{
			Set<String> set = new HashSet<String>();
			StringTokenizer tokens = new StringTokenizer(property, "|");
			String className = null;

			while (tokens.hasMoreTokens())
			{
				className = tokens.nextToken();
				if (className == null || className.length() <= 0)
				{
					continue;
				}
				className = className.trim();
				int iPosStar = className.indexOf("*/");
				int iPosStar2 = className.lastIndexOf("/*");
				if ( (iPosStar < 0) && (iPosStar2 < 0) )
				{
					set.add(className);
				}
				else if ( (iPosStar >= 0) && (iPosStar2 > 0) )
				{
					//just copy the class name with its slashes, excluding the "*" wildcards
					className = className.substring(iPosStar + 1,iPosStar2+1);
					set.add(className);
				}
				else if (iPosStar >= 0)
				{
					//just copy the class name with its slashes, excluding the leading "*"
					className = className.substring(iPosStar + 1);
					set.add(className);
				}
				else if (iPosStar2 > 0)
				{
					//just copy the class name with its slashes, excluding the trailing "*"
					className = className.substring(0,iPosStar2+1);
					set.add(className);
				}
			}

			if (set != null && set.size() > 0)
			{
				list = new ArrayList<String>(set);
			}
		}
		return list;
	}
	
	/**
	 * checks the className package is excluded
	 * if className is not present in  IncludePackageList
	 * @param className
	 * @return boolean 
	 * return true only if passed className belongs in the excluded of package list
	 * return false if any exclude criteria is met
	 */
	static boolean isExcludedPackage(String className){
		
		boolean returnValue = false;
		// A class is excluded only if a prefix matches and it is neither under an include package
		// nor in the include class list. Only the first matching prefix is checked.
		for (int i = 0; i < excludePackageList.size(); i++)
		{
			if (className.startsWith(excludePackageList.get(i)))
			{
				if (isIncludedPackage(className))
				{
					returnValue = isNotPresentIncludedClass(className);
				}
				break;
			}
		}
		return returnValue;
	}

	/**
	 * checks whether the className exists in the IncludePackageList
	 * @param className
	 * @return boolean 
	 * return true only if not found as a prefix in the incudePackageList
	 */
	static boolean isIncludedPackage(String className){
		
		// Returns true when no include prefix matches, that is, when the class lies outside every
		// include package.
		boolean returnValue = true;
		for (int i = 0; i < includePackageList.size(); i++)
		{
			if (className.startsWith(includePackageList.get(i)))
			{
				returnValue = false;
				break;
			}
		}
		return returnValue;
	}
		
	/**
	 * checks whether the className exists in the IncludeClassList
	 * @param className
	 * @return boolean 
	 * return true only if not found as a class name in the IncudeClassList
	 */
	static boolean isNotPresentIncludedClass(String className){
		
		boolean returnValue = true;
		if ( includeClassList.contains(className))
		{
			returnValue = false;
		}
		return returnValue;
	}
	/**
	 * checks the className is excluded which has the specified pattern
	 * if className is not present in  IncludePackageList
	 * @param className
	 * @return boolean 
	 * true if if className has the specified pattern 
	 * false if any exclude criteria is met
	 */
	static boolean isExcludedPattern(String className){
	
		boolean returnValue = false;
		String patern = null;
		int len = excludePatternList.size();
		for (int i = 0; i < len; i++)
		{		
			patern = (String)excludePatternList.get(i);
			// The match rule is the same as in isThreadClassExcluded: "foo/" matches "foo/X" or
			// "a/foo/X".
			if ( (className.startsWith(patern)) || (className.indexOf("/" + patern) > 0) )
			{
				if (isIncludedPackage(className))
				{
					returnValue = isNotPresentIncludedClass(className);
				}
				break;
			}
		}
		return returnValue;
	}

	/**
	 * checks if className is eligible for instrumentation
	 * @param className
	 * @return boolean 
	 * true if not excluded class, not included , 
	 * false if any exclude criteria is met
	 */
	static boolean isEligible( String className )
	{
		// Checks run in the order class, package, pattern, and each one honours the include lists.
		if ( isExcludedClass(className) )
		{ 
			return false;
		}
		else if ( isExcludedPackage(className) )
		{	
			return false; 
		}
		else if ( isExcludedPattern(className) )
		{	
			return false; 
		}
		return true;
	}

	/**
	 * checks whether the className is excluded or not
	 * if className is not present in  IncludePackageList
	 * @param className
	 * @return boolean 
	 * return true only if passed className belongs in the exclude class list
	 * return false if any exclude criteria is met
	 */
	static boolean isExcludedClass(String className)
	{
		boolean returnValue = false;
		if (excludeClassList.contains(className))
		{
			if (isIncludedPackage(className))
			{
				returnValue = isNotPresentIncludedClass(className);
			}
		}
		return returnValue;
	}
	
	/**
	 * A match at index 0 does not count, so "/jdbc/" must follow another segment, e.g.
	 * "org/x/jdbc/Conn". Driver prefixes are kept verbatim, without fuzz.
	 */
	static boolean isSQLClass(String className)
    {
		// Begin - eG JDBC Requirement
		int iPos = 0;
		//Return true if its JDBC Connection class, classes under package jdbc/ jdbcx/ will are taken first
		if ( (className.indexOf("/jdbc/") > iPos) || (className.indexOf("/jdbcx/") > iPos) ){ 
			return true;
		}
		/**
		 * Check  whether the class is mentioned as class name or as a prefix 
		 * in the jdbcClassList settings defined in the exclude.props
		 */
		return isDriverClass(className);// return true if jdbc driver class
    }
}
