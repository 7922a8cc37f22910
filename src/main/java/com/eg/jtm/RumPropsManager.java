/*
 * Keeps RUM settings in static fields: updateRumProperties re-reads them from PropsManager, and
 * the query methods then read the stored values. Include and exclude checks test a URL against
 * each stored pattern through BTMUtils.patternMatch and answer true on the first match.
 */
package com.eg.jtm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/*
 *
 * Class : RumPropsManager class
 * 
 * 
 */

public final class RumPropsManager {

	private static final String RUMFLAG = "RUMFLAG" ;
	
	private static boolean isRumEnabled = false ;

	private static final String RUM_SCRIPT = "RUM_SCRIPT" ;

	private static final String EXCLUDE_URL_PATTERN = "Rum_Exclude_Url_Pattern" ;

	private static final String INCLUDE_URL_PATTERN = "Rum_Include_Url_Pattern" ;

	/**
	 * Two spaces by default; a configured script is stored with the same two-space prefix.
	 */
	private static String rumScript = "  " ;

	private static ArrayList<String> rumExcludeUrlList = new ArrayList<String>();

	private static ArrayList<String> rumIncludeUrlList = new ArrayList<String>();
	
	// this flag checks whether RUM will be integrated with BTM seamlessly.
	private static final String RUM_BTM_FLAG = "RUM_BTM_FLAG" ;
	private static boolean isRumBtmIntegrationEnabled = false;

	private RumPropsManager(){
	}

	/*
	 * This method gets all rum related properties from config properties 
	 */

	static void updateRumProperties(){

		String rumFlagStr = PropsManager.getProperty(RUMFLAG) ;
		
		// RUM is enabled only when the instrumentation trace level is 2 or lower
		try{
			// Needs the text "true" in any case and a trace level of at most 2: TRUE at level 2
			// enables RUM, while TRUE at level 3 disables it.
			if((rumFlagStr != null && rumFlagStr.length() >0 && rumFlagStr.equalsIgnoreCase("true")) 
					&& PropsManager.getInstrumentationLevel().getTraceLevel() <=2 ){
				isRumEnabled = true ;
				BTMLog.logger.info("Assigned {} Value as {}", RUMFLAG, isRumEnabled ) ;
			}else{
				isRumEnabled = false ;
			}
		}catch(Exception ex){
			// Any exception here, including one from reading the trace level, leaves RUM disabled.
			BTMLog.logger.warn("Problem while getting value for {}, Assigning default value of \"false\" " ,RUMFLAG) ;
			isRumEnabled = false ;

		}

		// This property is to enable RUM with seamless BTM integration
		
		String rumBtmFlagStr = PropsManager.getProperty(RUM_BTM_FLAG) ;
		
		try{
			// There is no else branch, so a missing or empty value keeps the previous setting,
			// while any text other than true, in any case, sets false.
			if(rumBtmFlagStr != null && rumBtmFlagStr.length() >0 ){
				isRumBtmIntegrationEnabled = Boolean.parseBoolean(rumBtmFlagStr) ;
				BTMLog.logger.info("Assigned {} Value as {}", RUM_BTM_FLAG, isRumBtmIntegrationEnabled ) ;
			}
		}catch(Exception ex){
			BTMLog.logger.warn("Problem while getting value for {}, Assigning default value of \"false\" " ,RUM_BTM_FLAG) ;
		}

		String tempRumScript = PropsManager.getProperty(RUM_SCRIPT) ;
		// Null or none keeps the previous script rather than resetting it.
		if((tempRumScript != null) && (!tempRumScript.trim().equalsIgnoreCase("none"))){
			rumScript = "  "+tempRumScript ;
		}

		// Each call assigns freshly built lists instead of clearing the old ones.
		rumExcludeUrlList =  getRumUrlList(PropsManager.getProperty(EXCLUDE_URL_PATTERN),EXCLUDE_URL_PATTERN) ;
		
		rumIncludeUrlList =  getRumUrlList(PropsManager.getProperty(INCLUDE_URL_PATTERN),INCLUDE_URL_PATTERN) ;

	}

	// This method fetches All Rum URL's as a Array List.
	private static ArrayList<String> getRumUrlList(String urlString, String propName){

		BTMLog.logger.debug("[RumPropsManager] UrlString for {} from props file : {}",propName,urlString );

		ArrayList<String> tempUrlList = new ArrayList<String>();

		try{
				
		// Null, empty, or none in any case yields an empty list.
		if(urlString != null && urlString.length()>0 && (!urlString.equalsIgnoreCase("none"))){

			Set<String> urlSet = new HashSet<String>() ; // to avoid duplicate url's

			// StringTokenizer skips empty fields, so a||b gives two tokens; entries that are
			// duplicates after trimming, as in a| a, collapse to one.
			StringTokenizer stringTokenizer = new StringTokenizer(urlString, "|");

			while(stringTokenizer.hasMoreTokens()){

				String url = stringTokenizer.nextToken() ;

				if(url != null && url.length()>0){
					urlSet.add(url.trim());
				}

			}
			// The order follows HashSet iteration, not the order in the property.
			tempUrlList = new ArrayList<String>(urlSet);

		}

		BTMLog.logger.debug("[RumPropsManager] {} of URL's   : {} ", propName,tempUrlList );
		}catch(Exception ex){
			BTMLog.logger.warn("Exception occured while parsing {} {} ",propName,ex) ;
		}

		return tempUrlList ;

	}
	
	public static boolean isRumIncludedUrl(String urlL){
		
		return rumUrlChecker(urlL, rumIncludeUrlList);
	}
	
	public static boolean isRumExcludedUrl(String urlE){
		
		return rumUrlChecker(urlE, rumExcludeUrlList);
	}

	public static boolean rumUrlChecker(String urlInSt, ArrayList<String> urlInAL){
		
		boolean urlMatched = false ;
		
		try{
			
			int arySize = urlInAL.size() ;
			
			// An empty list gives false, and an exception is logged and also yields false.
			if(arySize <= 0) return urlMatched ;
			for(int m=0 ; m<arySize ; m++){
				
				urlMatched = BTMUtils.patternMatch(urlInSt,urlInAL.get(m)) ;
				if(urlMatched) return urlMatched ;
			}
			
		}catch(Exception ex){
			BTMLog.logger.warn("Exception occured while checking URL List : {} ", ex);
		}
		
		return urlMatched ;
		
	}
	
	public static boolean isRumEnabled(){

		return isRumEnabled ;
	}

	public static String  getRumScript(){

		return rumScript ;
	}

	public static boolean isRumBtmIntegrationEnabled() {
		return isRumBtmIntegrationEnabled;
	}
	

}
