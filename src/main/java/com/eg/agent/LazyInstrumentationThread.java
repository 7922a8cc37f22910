/*
 * Runs as a daemon thread that waits the configured lazy period and then retransforms
 * already-loaded classes whose names match the lazy list. It first classifies each lazy entry by
 * its leading and trailing slashes into a match category. It then tests every modifiable loaded
 * class against those entries and against the exclude lists held in Utilities. The matches are
 * handed to the Java agent in one batch, and the static flag is raised just before that work
 * begins.
 */
package com.eg.agent;

import com.eg.jtm.BTMLog;
import com.eg.jtm.PropsManager;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Hashtable;

public class LazyInstrumentationThread extends Thread
{
	
	private Instrumentation instrumentation;
	private ArrayList<String> lazyList = null;
	/**
	 * When false, run returns at once without sleeping or retransforming anything.
	 */
	private boolean isRetransSupported;
	/** Set once the lazy period is over: from then on, listed classes are instrumented as they load. */
	static volatile boolean lazyPeriodOver = false;
	
	public LazyInstrumentationThread(final Instrumentation instrumentation,boolean isRetransSupported, ArrayList<String> lazyList)
	{
		this.instrumentation = instrumentation;
		this.lazyList = lazyList;
		this.isRetransSupported = isRetransSupported;
		this.setName("eG BTM Lazy Retransform");
		// As a daemon, this thread does not keep the JVM alive during its long sleep.
		this.setDaemon(true);
	}
	
	@Override
	public void run() {
	
		// With no lazy entries there is nothing to match, so the thread ends without waiting.
		if (lazyList == null || lazyList.size() == 0)
		{
			return;
		}
		if(!isRetransSupported)
		{
			return; 
		}
		
		int lazyPeriod = PropsManager.getLazyPeriod();
		BTMLog.logger.info("[LAZY] Lazy time period for class retransform :{} ", lazyPeriod);
		// The period is in seconds; for example, 30 gives a sleep of 30000 ms.
		try
		{
			//Sleep as per lazy time period 
			Thread.sleep(lazyPeriod * 1000L);
			// Set only after the full sleep; an interrupt during the sleep goes to the catch and
			// leaves the flag false.
			lazyPeriodOver = true;
			BTMLog.debugLogger.info("[LAZY] - R  E  T  R  A  N  S  F  O  R  M  Starting now !!!");
			BTMLog.debugLogger.info("[LAZY] - lazyList : {}", lazyList);
			
			Hashtable hashtable = new Hashtable();
			for (int i = 0; i < lazyList.size(); i++)
			{
				String entry = lazyList.get(i);
				int length = entry.length();
				boolean startStar = false;
				boolean endStar = false;
				Category category = Category.EXACT;
				
				// A slash at either end marks the open side: "/foo/" gives CONTAINS, "/Bar"
				// ENDS_WITH, "com/x/" STARTS_WITH and "com/x/Y" EXACT. The entry is stored with
				// its slashes kept, so lookups by the same string in isRetransformRequired find
				// it.
				char start = entry.charAt(0);
				char end = entry.charAt(length - 1);
				if (start == '/'){
					startStar = true;
				}
				if (end == '/'){
					endStar = true;
				}
				if (startStar == true && endStar == true){
					category = Category.CONTAINS;
				}else if (startStar == true){
					category = Category.ENDS_WITH;
				}else if (endStar == true){
					category = Category.STARTS_WITH;
				}else
					category = Category.EXACT;
				
				if (category != null){
					hashtable.put(entry, category);
				}
			}
			
			// This is a snapshot, so classes loaded after this call are not retransformed by this
			// thread; the transformer instruments them as they load.
			Class[] cList = instrumentation.getAllLoadedClasses();
			ArrayList<Class<?>> list = new ArrayList<Class<?>>();

			for (int i = 0; i < cList.length; i++)
			{
				// isModifiableClass is false for primitive and array classes, so those are never
				// queued.
				if (instrumentation.isModifiableClass(cList[i]))
				{
					String className = cList[i].getName();
					boolean isMatched = false;
					if (isRetransformRequired(className, hashtable) )
					{
						BTMLog.debugLogger.info("[LAZY] - className  ==>" + className);
						list.add(cList[i]);
					}
				}
			}

			BTMLog.debugLogger.info("[LAZY] - No.Of Classes : {} isRetransSupported : {}", list.size(), isRetransSupported);
			BTMLog.debugLogger.info("[LAZY] - Retransform the Following classes only : {}", list);

			if (list.size() > 0)
			{
				
				JavaAgent egJavaAgent = Agent.getJavaAgentObject();
				if (egJavaAgent != null)
				{
					egJavaAgent.startRetransformProcess(list);
				}else{
					BTMLog.logger.warn("[LAZY] Object egJavaAgent is either null or invalid, Retransform not possible.");
				}
			}
		}
		catch (Exception e)
		{
			BTMLog.debugLogger.error("[LAZY] - Exception during Lazy Retransform {} ", e);

		}

	}
	
	/**
	 * List of Patterns to determine I/P ClassName belongs to
	 * @param className
	 * @param hashtable
	 * @return boolean 
	 * if className belongs lazy initiation process
	 */
	
	private boolean isRetransformRequired(String className, Hashtable hashtable) {
		boolean retransform = false;
		if (className == null){
			return retransform;
		}
		
		// Loaded names use dots and lazy entries use slashes, so "com.a.foo.B" becomes
		// "com/a/foo/B" before comparison.
		className = className.replace('.', '/');
				
		int j = 0;
		boolean isFound = false;
		Category category = null;
		// Entries are tried in list order, and the first match ends the loop; its category decides
		// which exclude checks follow.
		for (  ; j < lazyList.size(); j++){
			String key = lazyList.get(j);
			Category cat = (Category)hashtable.get(key);
			switch(cat)
			{
				case CONTAINS:
					
					// For key "/foo/" and "com/a/foo/B", indexOf returns 5, so it matches; a hit
					// at index 0 does not count.
					if (className.indexOf(key) > 0)
					{
						isFound = true;
						category = cat;
					}
					break;
				case ENDS_WITH:
					
					if (className.endsWith(key)){
						isFound = true;
						category = cat;
					}
					
					break;
				case STARTS_WITH:
					if (className.startsWith(key)){
						isFound = true;
						category = cat;
					}
					break;
				case EXACT:
					if (className.equals(key)){
						isFound = true;
						category = cat;
					}
			}
			if (isFound)
				break;
		} 
		if (isFound){
			retransform = true;
			// Exact entries are vetoed only by the exclude class list, while wildcard entries are
			// also vetoed by exclude package prefixes and exclude patterns.
			if (category == Category.EXACT){
				if ( checkClasses(className)){
					retransform = false;
				}
			}else{
				if (checkClasses(className)){
					retransform = false;
				}
				if (retransform && checkPackages(className)){
					retransform = false;
				}
				if (retransform && checkPatterns(className)){
					retransform = false;
				}
			}
			
		}
		return retransform;
	}
	
	private boolean checkPatterns(String className) {
		
		boolean isMatched = false;
		String patern = null;		
		ArrayList<String> list = Utilities.getExcludePatternList();
		int len = list.size();
		for (int i = 0; i < len; i++)
		{		
			patern = list.get(i);
			// A pattern counts at the start or right after a slash; "test/" matches "com/test/A"
			// because indexOf("/test/") is 3.
			if ( (className.startsWith(patern)) || (className.indexOf("/" + patern) > 0) )
			{
				isMatched = true;
				break;
			}
		}
		return isMatched;
	}

	private boolean checkPackages(String className) {
		
		boolean isMatched = false;
		ArrayList<String> list = Utilities.getExcludePackageList();
		for (int i = 0; i < list.size(); i++)
		{
			if (className.startsWith(list.get(i)))
			{
				isMatched = true;
				break;
			}
		}
		return isMatched;
	}

	private boolean checkClasses(String className){
		
		boolean isMatched = false;
		if ( Utilities.getExcludeClassList().contains(className))
			isMatched = true;
		
		return isMatched;
	}
	
	private enum Category
	{
		CONTAINS, ENDS_WITH, STARTS_WITH, EXACT;
	}

}
