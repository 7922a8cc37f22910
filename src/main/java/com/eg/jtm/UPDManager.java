package com.eg.jtm;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds, per pattern, two alternating working copies and a transmit copy for auto and manual
 * patterns, plus one summary entry. All state is static and shared.
 */
public class UPDManager {
	
	/*
	 *  This first table is used only to maintain transactions 
	 *  (transactions List) of different patterns which are currently
	 *  processing. So, while transmitting this table is not sent to agent
	 *  
	 *   URLPatternData Table for Auto task. This table is used for
	 *   storing matching URLPatternData objects for every patterns which are
	 *   automatically got grouped
	 */
    private static Hashtable<String, URLPatternData> UPDTblWC1_AUTO;
    private static Hashtable<String, URLPatternData> UPDTblWC2_AUTO;
	
    // this table is used to till from last cycle data of every patterns
	private static Hashtable<String, URLPatternMeasure> UPMTblTC_AUTO;
	
	// this indicates which table is under processing now for Auto
	private static boolean workingCopy1_isProcessing_auto;
	
	
	/*
	 *  This first table is used only to maintain transactions 
	 *  (transactions List) of different pattersn which are currently
	 *  processing. So, while transmitting this table is not sent to agent
	 */
    private static Hashtable<String,URLPatternData>UPDTblWC1_MANUAL;
    private static Hashtable<String,URLPatternData>UPDTblWC2_MANUAL;

	
	// this table used for indicates data of previous cycle
	private static Hashtable<String, URLPatternMeasure>UPMTblTC_MANUAL;
	// this variable indicates which table is under processing now
	
	private static boolean workingCopy1_isProcessing_manual=false;
	
	// This table always maintain the information about all summary transaction  
	  
	private static Hashtable<String, URLPatternMeasure>UPMTblTC_SUMMARY;
	
	
	/**
	 * Each list holds at most the last accepted raw filter string.
	 */
	private static ArrayList previousAutoFilteredPatternList = new ArrayList();
	private static ArrayList previousManualFilteredPatternList = new ArrayList();
	
	/** The timestamp when dead patterns cleanup happened last */
	private static long lastCleanUpTime = BTMUtils.getTimeStamp();
	
	// this hashtable is used for storing not modified patterns for every measurement periods
    private static Hashtable<String, Integer> unModifiedPatterns;
	
	// this is used to indicate the property of keyURLPattern is valid or not
	private static boolean isValidPattern;
	
	  static {
		    UPDTblWC1_AUTO = new Hashtable<String,URLPatternData>();
		    UPDTblWC2_AUTO = new Hashtable<String,URLPatternData>();
			UPMTblTC_AUTO = new Hashtable<String, URLPatternMeasure>();
			workingCopy1_isProcessing_auto=false;
			UPDTblWC1_MANUAL = new Hashtable<String,URLPatternData>();
		    UPDTblWC2_MANUAL = new Hashtable<String,URLPatternData>();
			UPMTblTC_MANUAL = new Hashtable<String, URLPatternMeasure>();
			workingCopy1_isProcessing_manual = false;
			UPMTblTC_SUMMARY = new Hashtable<String, URLPatternMeasure>();
			unModifiedPatterns = new Hashtable<String, Integer>();
			isValidPattern = true;
	  }
	  public static void updateKeyPatternData(String pPattern){
		  
		  // This method is used to update the Key Pattern Data
		  ArrayList cp = new ArrayList();
		  Hashtable cv = new Hashtable();
		  
		  if(pPattern!=null){
		  // "none" in any case, like null, clears all manual patterns and their tables.
		  if(pPattern.equalsIgnoreCase("none")){
			  setValidPattern(false);
		  }
		  else
		  {
			  // Input is "pattern:value" pairs separated by commas. Every pair must contain a
			  // colon, or s[1] throws ArrayIndexOutOfBoundsException.
			  String [] entry = pPattern.split(",");
			  // Input made only of commas splits to an empty array, which leaves isValidPattern
			  // and the manual table unchanged.
			  if(entry.length !=0){
				  for(String patternAndValue : entry){
					  String s[]=patternAndValue.split(":");
					  String patrn=s[0].trim();
					  String value=s[1].trim();
					  //Put the pattern into the array list
					  cp.add(patrn);
					  // put the pattern and value into the hashtable
					  cv.put(patrn, value);
				  }
				  if(cv.size() >0){
					  isValidPattern = true;
				  }
				  else
				  {
					  setValidPattern(false);
				  }
			  }
		  }
		  }
		  else
		  {
			  setValidPattern(false);
		  }
		  
		  
		  // if the pattern is valid, replace the manual patterns with the new ones
		  if(isValidPattern){
			  // A snapshot is iterated because removeManualPatternData deletes from
			  // manualPatternTable while the keys are walked.
			  Enumeration mpl=((Hashtable)(PropsManager.manualPatternTable.clone())).keys();
			  setValidPattern(true);
			  //Remove all the pattern from manualPatternTable
			  while(mpl.hasMoreElements()){
				  //Remove the pattern
				  String key=(String)mpl.nextElement();
				  removeManualPatternData(key);
			  }
			  // grpcount is 0 here, since every manual pattern was just removed.
			  int grpcount = PropsManager.manualPatternTable.size();
			  // Put the latest patterns into the manual pattern table
			  for (int j = 0; j < cp.size(); j++) {
				  String key = (String)cp.get(j);
				  // Patterns are taken in input order up to the limit. Example: a limit of 5 with
				  // seven entries keeps the first five and logs the last two. A pattern listed
				  // twice is put twice, keeps the later value and counts twice.
				  if (grpcount < PropsManager.getMaxLimit4ManualGroupedURL()) {
					String value= (String)cv.get(key);
				  	BTMLog.logger.info("Updating Key Pattern : {}  with its value : {} ", key, value);
				  
				  	//Put into manualpatternTable
				  	PropsManager.manualPatternTable.put(key, value);
				  	grpcount++;
				  }
				  else{
				  			BTMLog.logger.warn
							("Could not be added the Pattern {} Since max grouped URL limit {} is reached ",
									 key,PropsManager.getMaxLimit4ManualGroupedURL());
				  }
			  }
			  
		  }   
		  // after adding into the manualpatternTable , then
		  updateTables4Manual();
		  
		  cp.clear();
		  cp = null;
		  cv.clear();
		  cv=null;
		  BTMLog.logger.info
			("URL Pattern data updated with {} ", PropsManager.manualPatternTable.toString());
		  
	  }
	  /**
	   * Passing false also wipes the manual configuration and all three manual tables. Passing
	   * true changes nothing else.
	   */
	  public static void setValidPattern(boolean pIsValid){
		  isValidPattern = pIsValid;
		  if(!isValidPattern){
			  PropsManager.manualPatternTable.clear();
			  UPDTblWC1_MANUAL.clear();
			  UPDTblWC2_MANUAL.clear();
			  UPMTblTC_MANUAL.clear();
		  }
	  }
	  public static void updateAutoFilteredPatternsTbl(String pattern){
  		  
		  // This method is used to update Auto Filtered Pattern Table Data
		  // "None" or a blank value is ignored
		    if(pattern.equalsIgnoreCase("None") || 
		    		pattern.trim().length() == 0){
		    	return;
		    }

		    // Only the last raw string is remembered and it is compared exactly, so an identical
		    // string skips the rebuild while a reordered or respaced one triggers it.
		    if(previousAutoFilteredPatternList.contains(pattern)){
		    	BTMLog.logger.info("Both current Filtered Pattern and Previous Filterd Patterns are Same");
		    	return;
		    }
		   
		    PropsManager.autoFilteredPatternsList.clear();
		    String [] entry = pattern.split(",");
		    for(String s:entry)
		    	PropsManager.autoFilteredPatternsList.add(s.trim());
		    previousAutoFilteredPatternList.clear();
		    previousAutoFilteredPatternList.add(pattern);
	  }
	  
	  public static void updateManualFilteredPatternsTbl(String pattern){
		  
		  // This method is used to update Manual Filtered Pattern Table Data
		  // "None" or a blank value is ignored
		    if(pattern.equalsIgnoreCase("None") || 
		    		pattern.trim().length() == 0){
		    	return;
		    }
		    if(previousManualFilteredPatternList.contains(pattern)){
		    	BTMLog.logger.info("Both current Filtered Pattern and Previous Filterd Patterns are Same");
		    	return;
		    }
		   
		    PropsManager.manualFilteredPatternsList.clear();
		    String [] entry = pattern.split(",");
		    for(String s:entry)
		    	PropsManager.manualFilteredPatternsList.add(s.trim());
		    previousManualFilteredPatternList.clear();
		    previousManualFilteredPatternList.add(pattern);
	  }
	  
	  /** 
	   * This method returns the latest URLPatternData table. If Working Copy
	   * is under processing, it shall return the previous working copy else
	   * the current working copy
	   * @return URLPatternData table
	   */
	  public static Hashtable getUPDTblWC(boolean pIsManualPattern) {
		  
		  // This method is used to return the URLPatternData table
		  if(pIsManualPattern){
			  // While working copy 1 is being processed callers get copy 2, and the other way
			  // round. The flag is flipped by updateTransmitCopy4Manual.
			  return  (workingCopy1_isProcessing_manual) ? UPDTblWC2_MANUAL:UPDTblWC1_MANUAL;  
		  }
		  else{
			  return (workingCopy1_isProcessing_auto)?UPDTblWC2_AUTO:UPDTblWC1_AUTO;
		  }
	  }

	  /**
	   * This method returns the URLPatternMeasure table for Auto Task. Since
	   * TC (Transmit copy of table) is not under processing, only this table
	   * alone will be returned
	   * @return URLPatternMeasure table
	   */
	  private static Hashtable getUPMTablesAutoTC() {
		  return UPMTblTC_AUTO;
	  }	 
	  private static Hashtable getUPMTablesManualTC() {
		  return UPMTblTC_MANUAL;
	  }
	  /**
	   * This method updates the Transmit copy table from the working copy
	   * that was under processing and switches the working copies.
	   * 
	   */
	  public static void updateTransmitCopy4Auto(){
		  
		  URLPatternMeasure summaryData=UPMTblTC_SUMMARY.get("SUMMARY_PATTERN");
		  // The flag is flipped before draining, so callers of getUPDTblWC start filling WC1 while
		  // WC2, which they filled until now, is folded into UPMTblTC_AUTO. Every auto pattern
		  // must already have entries in WC2 and UPMTblTC_AUTO (see updateTables4Auto), otherwise
		  // this throws NullPointerException.
		  if(workingCopy1_isProcessing_auto) {
			  workingCopy1_isProcessing_auto = false;
			  
			   // This method is used to update the data 
			  // Remove it from the table
			  for (String pattern : PropsManager.autoPatternTable.keySet()) {
				  URLPatternData removedTold = UPDTblWC2_AUTO.remove(pattern);
				  // A fresh URLPatternData replaces the drained one, so the next cycle on this
				  // copy starts from zero.
				  UPDTblWC2_AUTO.put(pattern,new URLPatternData(pattern));
				  if (removedTold.modified) {
					  UPMTblTC_AUTO.get(pattern).update(removedTold,summaryData,true);
					  unModifiedPatterns.remove(pattern);
				  } else {
					  // update this to the hashtable 
					  Integer ctr = unModifiedPatterns.get(pattern);
					  if(ctr==null){
						  ctr = new Integer(1);
						  unModifiedPatterns.put(pattern, ctr);
					  } else {
						  ctr = ctr + 1;
						  unModifiedPatterns.put(pattern, ctr); 
					  }
				  }
				  removedTold = null;
			 }
		  }
		  else {
			  
			  // This mirrors the branch above: afterwards callers fill WC2 and WC1 is drained.
			  workingCopy1_isProcessing_auto = true;
			  for(String pattern:PropsManager.autoPatternTable.keySet()) {
				  URLPatternData removedTbl = UPDTblWC1_AUTO.remove(pattern);
				  UPDTblWC1_AUTO.put(pattern,new URLPatternData(pattern));
				  
				  if (removedTbl.modified) { 
					  UPMTblTC_AUTO.get(pattern).update(removedTbl,summaryData,true);
					  unModifiedPatterns.remove(pattern);
				  } else {
					  // update this to the hashtable 
					  Integer ctr = unModifiedPatterns.get(pattern);
					  if(ctr==null){
						  ctr = new Integer(1);
						  unModifiedPatterns.put(pattern, ctr);
					  }else{
						  ctr = ctr + 1;
						  unModifiedPatterns.put(pattern, ctr); 
					  }
				  }
				  removedTbl = null;
			  }
		  }
	  }
	  
	  /**
	   * This is the same double-buffer flip as updateTransmitCopy4Auto, but idle manual patterns
	   * are not counted in unModifiedPatterns, so cleanupDeadPatterns never removes them.
	   */
	  public static void updateTransmitCopy4Manual(){
		  
		  URLPatternMeasure summaryData = UPMTblTC_SUMMARY.get("SUMMARY_PATTERN");
		  if(workingCopy1_isProcessing_manual)
		  {
			  workingCopy1_isProcessing_manual = false;
			  
			   // This method is used to update the data 
			  // Remove it from the table
			  for(String pattern:PropsManager.manualPatternTable.keySet())
			  {
				  URLPatternData removedTold = UPDTblWC2_MANUAL.remove(pattern);
				  UPDTblWC2_MANUAL.put(pattern,new URLPatternData(pattern));
				  if(removedTold.modified)
				  {
					  UPMTblTC_MANUAL.get(pattern).update(removedTold,summaryData,false);
				  }
				  removedTold = null;
			 }
		  }
		  else
		  {
			  workingCopy1_isProcessing_manual = true;
			  for(String pattern:PropsManager.manualPatternTable.keySet())
			  {
				  URLPatternData removedTbl = UPDTblWC1_MANUAL.remove(pattern);
				  UPDTblWC1_MANUAL.put(pattern,new URLPatternData(pattern));
				  
				  if(removedTbl.modified)
				  {
					  UPMTblTC_MANUAL.get(pattern).update(removedTbl,summaryData,false);
				  }
				  removedTbl = null;
			  }
		  }
	  }
	  
	  /**
	   * Creates the working copy and transmit copy entries for every
	   * auto pattern which doesn't have them yet.
	   * 
	   */
	  public static void updateTables4Auto() {
		  
		   // This method is used to update the Tables
		  for(Enumeration e=PropsManager.autoPatternTable.keys();e.hasMoreElements();)
		  {
			  // Only missing entries are created, so repeated calls keep data already collected.
			  String key=(String)e.nextElement();
			  updateTblWC4Auto(key,null);
			  updateTblTC4Auto(key,null);
		  }
	  }
	  
	  /**
	   * This method updates the SUMMARY table for storing the total transactions
	   * both for Auto and Manual tasks 
	   *
	   */
	  static void updateTables4Summary(){
		  
		  // Each call replaces the summary with a new empty measure, dropping collected totals.
		  URLPatternMeasure summary = new URLPatternMeasure();
		  UPMTblTC_SUMMARY.put("SUMMARY_PATTERN",summary);
	  }
	  
	  private static void updateTblWC4Auto(String pattern,String kk) {
		  
		  if(UPDTblWC1_AUTO.get(pattern) == null)
		  {
			   URLPatternData upd = new URLPatternData(pattern);
			  UPDTblWC1_AUTO.put(pattern,upd);
		  }
		
		  if(UPDTblWC2_AUTO.get(pattern) == null)
		  {
			  URLPatternData upd = new URLPatternData(pattern);
			  UPDTblWC2_AUTO.put(pattern,upd);
		  }
	  }
	  
	  private static void updateTblTC4Auto(String pattern,String kk) {
		  
		  if(UPMTblTC_AUTO.get(pattern) == null)
		  {
			 URLPatternMeasure upm = new URLPatternMeasure(pattern);
			 UPMTblTC_AUTO.put(pattern,upm);
		  }
	  }
	  
	  public static void updateTables4Manual() {
		  
		   // This method is used to update the Tables
		  for(Enumeration e=PropsManager.manualPatternTable.keys();e.hasMoreElements();)
		  {
			  String key=(String)e.nextElement();
			  updateTblWC4Manual(key,null);
			  updateTblTC4Manual(key,null);
		  }
	  }
	  
	  private static void updateTblTC4Manual(String pattern,String kk) {
		  
		  if(UPMTblTC_MANUAL.get(pattern) == null)
		  {
			 URLPatternMeasure upm = new URLPatternMeasure(pattern);
			 UPMTblTC_MANUAL.put(pattern,upm);
		  }
	  }
	  
	  private static void updateTblWC4Manual(String pattern,String kk) {
		  
		  if(UPDTblWC1_MANUAL.get(pattern) == null)
		  {
			   URLPatternData upd = new URLPatternData(pattern);
			   UPDTblWC1_MANUAL.put(pattern,upd);
		  }
		
		  if(UPDTblWC2_MANUAL.get(pattern) == null)
		  {
			  URLPatternData upd = new URLPatternData(pattern);
			  UPDTblWC2_MANUAL.put(pattern,upd);
		  }
	  }
	  
	  /**
	   * This removes the pattern from the configuration and all three auto tables. Its
	   * unModifiedPatterns counter is left alone.
	   */
	  private static void removeAutoPatternData(String pKey){
		  
		  // This method is used to remove the Auto Pattern Data
		  PropsManager.autoPatternTable.remove(pKey);
		  UPDTblWC1_AUTO.remove(pKey);
		  UPDTblWC2_AUTO.remove(pKey);
		  UPMTblTC_AUTO.remove(pKey);
	  }
	  
	  private static void removeManualPatternData(String pKey){
		  
		  // This method is used to remove the Manual Pattern Data
		  PropsManager.manualPatternTable.remove(pKey);
		  UPDTblWC1_MANUAL.remove(pKey);
		  UPDTblWC2_MANUAL.remove(pKey);
		  UPMTblTC_MANUAL.remove(pKey);
	  }
	  
	  public static void setBTMPort(String port) {

			try {
				// The previous port is recorded before parsing. A non-numeric value therefore
				// still sets prev_BTM_Port to the current port, but leaves BTM_Port and
				// portChanged untouched.
				savePrevBTMPort();
				PropsManager.BTM_Port = Integer.parseInt(port);
				BTMLog.logger.info("BTM_Port parsed and set to {} ", getBTMPort());
				// portChanged is set even when the new port equals the old one.
				setPortChanged();
			} catch (NumberFormatException e) {}
				
	  }
	  
	  public static int getBTMPort() {
			return PropsManager.BTM_Port;
		}
		
		private static void savePrevBTMPort() {
			PropsManager.prev_BTM_Port = getBTMPort();
			BTMLog.logger.info("Previous BTM_Port set to {} ", getPrevBTMPort());
		}
		
		public static int getPrevBTMPort() {
			return PropsManager.prev_BTM_Port;
		}
		
		public static double getMethExecCutOff() {
			return PropsManager.getMethExecCutOff();
		}
		
		public static boolean getPortChanged(){
			return PropsManager.portChanged;
		}
		
		public static void resetPortChanged() {
			BTMLog.logger.info("Port change handled");
			PropsManager.portChanged = false;
		}
		
		public static void setPortChanged() {
			BTMLog.logger.info("Registered port change in properties");
			PropsManager.portChanged = true;
		}
		
		/**
		 * Checks if measurement period changed
		 * @return true, if changed, false otherwise
		 */
		public static boolean getMeasPeriodChanged(){
			return PropsManager.measPeriodChanged;
		}
		
		/**
		 * Sets measure period changed to false after changes are taken
		 * care of
		 */
		public static void resetMeasPeriodChanged() {
			BTMLog.logger.info("Measure Period change handled");
			PropsManager.measPeriodChanged = false;
		}
		
		/**
		 * Sets measure period changed to true when properties come
		 * with a different measure period
		 */
		public static void setMeasPeriodChanged() {
			BTMLog.logger.info("Registered measure period change in properties");
			PropsManager.measPeriodChanged = true;
		}
		
		public static void setDesigAgtInetAddr(String pHostname) {
			
			try{
				// The lookup happens first, so a failed resolution leaves the designated-agent
				// settings and the change flag as they were.
				PropsManager.DesigAgtInetAddr = InetAddress.getByName(pHostname);
				PropsManager.useDesigAgtOnly = true;
				PropsManager.desigAgtChanged = true;
				BTMLog.logger.info("Accepting requests from Designated Agents only. " +
						"Designated agent is now {} ", pHostname);
			} catch (Exception ex) {}
		}
		
		/**
		 * desigAgtChanged is left as it is here.
		 */
		public static void resetDesigAgtInetAddr() {			
			PropsManager.DesigAgtInetAddr = null;
			PropsManager.useDesigAgtOnly = false;
			BTMLog.logger.info("Not using designated agents any more.");
		}

		public static InetAddress getDesigAgtInetAddr() {
			return PropsManager.DesigAgtInetAddr;
		}
		
		public static boolean isUseDesigAgtOnly() {
			return PropsManager.useDesigAgtOnly;
		}
		
		public static boolean hasDesigAgtChanged() {
			return PropsManager.desigAgtChanged;
		}
		
		public static void resetDesigAgtChanged() {
			PropsManager.desigAgtChanged = false;
		}
		
	  public static void sendMeasures(ObjectOutputStream pWriter,
			  ObjectInputStream pReader,boolean pResend, String pType) {
		  
       	    Hashtable lHsh = new Hashtable();
       	    
       	    ArrayList<Map.Entry<String, Double>> matchedPatternEntries = null;
       	    int ctr = 0;
       	    
       	    // "BusinessTransTest" sends auto patterns and "KBusinessTransTest" sends manual ones.
       	    // Any other type sends an empty table. pType must not be null.
       	    if (pType.equals("BusinessTransTest")) {

       	    	 //handle max grouped URL limit here
       	    	if (PropsManager.autoPatternTable.size() > 
       	    					PropsManager.getMaxLimit4AutoGroupedURL()) {
       	    		
       	    		// On resend no pattern data is added to lHsh.
       	    		if (pResend) {

       	    			for (Enumeration<?> galp = PropsManager.autoPatternTable.keys();galp.hasMoreElements();) {
	       	    			String alpPtrn = (String) galp.nextElement();
	       	    			URLPatternMeasure alpPMeas = (URLPatternMeasure) getUPMTablesAutoTC().get(alpPtrn);
	       	    			if(alpPMeas != null) {
	       		   	      	  	Hashtable alpTt = alpPMeas.getMeasureTbl();
	       		   	      	  	alpTt = null;
	       	    			}
       	    			} 
       	    		} else {
       	    			//tmp hashtable, used for sort purpose
       	    			Enumeration<?> alp = PropsManager.autoPatternTable.keys();
       	    			Hashtable<String, Double> matchedPatternTable = new Hashtable<String, Double>();
       	    			Hashtable<String, Double> notMatchedPatternTable = new Hashtable<String, Double>();
       	    			BTMLog.logger.info("Deciding Top 'N' Patterns from the pattern list of  {} "
       	    					, PropsManager.autoPatternTable.size());
       	    			while(alp.hasMoreElements()) {
       	    				 String alpPtrn = (String)alp.nextElement();
       	    				 URLPatternMeasure alpPMeas = (URLPatternMeasure) getUPMTablesAutoTC().get(alpPtrn);
       	    				 // Every auto pattern must have a transmit-copy entry here, or this
       	    				 // throws NullPointerException.
       	    				 boolean  isErrorExists = alpPMeas.isErrorURLExists();
       	    				 double mm = alpPMeas.getAverageResponseTime();
       	    				 if (isErrorExists) {
	       	    				 //patterns having error URLs
	       	    				matchedPatternTable.put(alpPtrn, mm);
	       	    			} else {
		      	       	    //patterns without error URLs
		      	       	    notMatchedPatternTable.put(alpPtrn, mm);
	       	    			}
       	    			}
       	    			//error pattern entries, to be sorted on the avg response time
       	    			ArrayList<Map.Entry<String, Double>> sortedmatchedPatternEntries = 
       	    				new ArrayList<Map.Entry<String, Double>>(matchedPatternTable .entrySet());
	
       	    			//entries of patterns without error URLs
       	    			matchedPatternEntries = 
       	    				new ArrayList<Map.Entry<String, Double>>(notMatchedPatternTable .entrySet());
       	    			
       	    			//sort error parterns entries
       	    			Collections.sort(sortedmatchedPatternEntries, new Comparator() {
       	    				public int compare(Object o1, Object o2) {
       	    					Map.Entry e1=(Map.Entry)o1;
       	    					Map.Entry e2=(Map.Entry)o2;
       	    					Double d1=(Double)e1.getValue();
       	    					Double d2=(Double)e2.getValue();
       	    					return d2.compareTo(d1);
       	    				}
       	    			});
       	    			BTMLog.logger.warn("No.of Patterns with Error URLs - {} "
       	    					, sortedmatchedPatternEntries);
       	    			// Over the limit, patterns with error URLs go first, highest average
       	    			// response time first, then the others, which are sorted the same way only
       	    			// when the error patterns alone are under the limit. Once ctr reaches the
       	    			// limit isPMax becomes 1, and every later pattern has its measure table
       	    			// cleared instead of sent. Example: limit 3, two error patterns and four
       	    			// others: both error patterns and the slowest other pattern are sent, and
       	    			// the remaining three are cleared.
       	    			int isPMax = 0;
       	    			if (sortedmatchedPatternEntries.size() >= 
       	    				PropsManager.getMaxLimit4AutoGroupedURL()) {
       	    				BTMLog.logger.warn
								("No.of Patterns with Error URLs MaxLimit {}  is reached, So discarding remaining Gropued URLs"
									, PropsManager.getMaxLimit4AutoGroupedURL());
       	    			} else {
	       	    			//sort matcherd patterns based on avg response time 
	       	    			Collections.sort(matchedPatternEntries, new Comparator() {
	       	    				public int compare(Object o1, Object o2) {
	       	    					Map.Entry e1=(Map.Entry)o1;
	       	    					Map.Entry e2=(Map.Entry)o2;
	       	    					Double d1=(Double)e1.getValue();
	       	    					Double d2=(Double)e2.getValue();
	       	    					return d2.compareTo(d1);
	       	    				}
	       	    			});
	       	    			BTMLog.logger.warn
	       	    				("Grouped URL's are sorted based on the avg.response time. Sorted list is : {} "
	       	    					, matchedPatternEntries);
       	    			}
       	    			
       	    			Iterator it = sortedmatchedPatternEntries.iterator();
       	    			
       	    			while(it.hasNext()) {
       	    				String patrn = (String)((Map.Entry)it.next()).getKey();
       	    				URLPatternMeasure upd = (URLPatternMeasure) getUPMTablesAutoTC().get(patrn);
	       	    			if (upd != null) {
	       		   	      	  Hashtable tt = upd.getMeasureTbl();
	       		   	      	  if (isPMax == 1){
	       		   	      		try{
	       		   	      			tt.clear();
	       		   	      			tt = null;
	       		   	      		}catch(Exception e){}
	
	       		   	      	  }else {
	       		   	      		  // Hashtable rejects null values, hence the check before put.
	       		   	      		  if (tt != null){ 
	       		   	      			  lHsh.put(patrn, tt);
	       		   	      			  ctr++;
	       		   	      		  } else {
	       		   	      			  BTMLog.logger.info("{}  -> No data to transmit.......",patrn);
	       		   	      		  }
	       		   	      	  }
       	    				}
	       	    			// The check follows each pattern, so exactly the limit is sent when
	       	    			// every table is non-null. A null table is not counted.
	       	    			if (ctr >= PropsManager.getMaxLimit4AutoGroupedURL()) {
	       	    				isPMax = 1;
	       	    			} 
       	    			}
	       	    			
	       	    		int matchedPatSize = matchedPatternEntries.size();
	       	    			
	       	    		for(int i = 0; i< matchedPatSize; i++) {
       	       	     	       String patrn = (String)((Map.Entry)(matchedPatternEntries.get(i))).getKey();
       	       	    	       URLPatternMeasure upd = (URLPatternMeasure) getUPMTablesAutoTC().get(patrn);
       			   	    	  if (upd != null) {
       			   	    	      Hashtable tt = upd.getMeasureTbl();
       			   	    	      if (isPMax == 1){
       			   	    	    	  try{
       			   	    	    		  tt.clear();
       			   	    	    		  tt = null;
       			   	    	    	  }catch(Exception e){}
       			   	    	      } else {
       			   	    	    	  if (tt != null) { 
       			   	    	    		  lHsh.put(patrn, tt);
       			   	    	    		  ctr++;
       			   	    	    	  } else {
       			   	    	    		  BTMLog.logger.info("{}  -> No data to transmit.......",patrn);
       			   	    	    	  }
           			    	      }
       			   	    	  }
       			   	    	if (ctr >= PropsManager.getMaxLimit4AutoGroupedURL()) {
       	    				isPMax = 1;
       	    			} 
	       	    		}
       	    		}
       	    		
       	    		//check sumary table data
          	      	URLPatternMeasure si= UPMTblTC_SUMMARY.get("SUMMARY_PATTERN");
	      	      	// The summary shares the key space of lHsh with pattern names, so a pattern
	      	      	// called SUMMARY_PATTERN would be replaced by the summary.
	      	      	if( si != null) {
	      	      		Hashtable StbList = si.getSummaryMeasures();
	      	      		if (pResend) {
		   	      			StbList = null;
		   	      		}
	      	      		else if(StbList != null) {
			      			  lHsh.put("SUMMARY_PATTERN", StbList);
			      			  BTMLog.logger.info("Included summary about total transactions");
		      	      	}else {
		      	      		BTMLog.logger.info("{} -> No data to transmit.......","SUMMARY_PATTERN");
		      	      	}
	      	      	}

       	    		
       	    	} else {
   	      	     
   	  	       		Enumeration<?>alp = PropsManager.autoPatternTable.keys();
   	  	       		String alpPtrn = "";
	   	      	    while(alp.hasMoreElements()) {
	   	      	    
	   	      	      //Get the pattern Table
	   	      	      alpPtrn = (String)alp.nextElement();
	   	      	      URLPatternMeasure upd = (URLPatternMeasure) getUPMTablesAutoTC().get(alpPtrn);
	   	      	      if (upd != null) {
	   	      	      	  Hashtable tt = upd.getMeasureTbl();
	   	      	      	  if(pResend) {
		   	      			tt = null;
		   	      		  }
		   	      		  else if(tt != null) {
			   	      			  //Put into the hashtable
			   	      			lHsh.put(alpPtrn, tt);
		   	      		  }else {
			   	      		BTMLog.logger.info("{}  -> No data to transmit.......",alpPtrn);
		   	      		  }
	   	      	      }else {
				      		  BTMLog.logger.warn
						  ("Mismatch between current pattern list and pattern measure data. No data found for pattern : {} "
							  ,alpPtrn);
				      }
	   	      	    }   	
	   	      	 URLPatternMeasure si= UPMTblTC_SUMMARY.get("SUMMARY_PATTERN");
	      	      	if( si != null) {
	      	      		Hashtable StbList = si.getSummaryMeasures();
	      	      		if (pResend) {
		   	      			StbList = null;
		   	      		}
	      	      		else if(StbList != null) {
			      			  lHsh.put("SUMMARY_PATTERN", StbList);
			      			  BTMLog.logger.info("Included summary about total transactions");
		      	      	}else {
		      	      		BTMLog.logger.info("{}  -> No data to transmit.......","SUMMARY_PATTERN");
		      	      	}
	      	      	}

       	    	} 
       	    }
	  	      	else if(pType.equals("KBusinessTransTest")) {
	  	      	   
	  	      		Enumeration<?>alp = PropsManager.manualPatternTable.keys();
	  	      		String alpPtrn="";
	  	      	   while(alp.hasMoreElements()) {
	  	      	     
	  	      	     //Get the pattern Table
	  	      	     alpPtrn = (String)alp.nextElement();
	  	      	     URLPatternMeasure upd = (URLPatternMeasure) getUPMTablesManualTC().get(alpPtrn);
	  	      	     if (upd != null) {
	  	      	      	  Hashtable tt = upd.getMeasureTbl();
	  	      	      	  if(pResend) {
		       	      			tt = null;
		       	      		 }
	  	      		      else if(tt != null) {
	  	      			  //Put into the hashtable
	  	      			lHsh.put(alpPtrn, tt);
	  	      			}
	  	      		    else {
	  	      		      BTMLog.logger.info("{}  -> No data to transmit.......",alpPtrn);
	  	      		  		}
	  	      	     	} else {
	  	      		  BTMLog.logger.warn
					  ("Mismatch between current pattern list and pattern measure data. No data found for pattern : {} "
						  ,alpPtrn);
	  	      		  }
	  	      		} 
	  	      	}
  	  	      try {	
  	      	    
	  	      	//Send hashtable and the discovery details
  	      	    if (pResend) {
  	      			pWriter.writeObject("Hi eG Agent, Please re-send config data");
  	      		}
	  	      	else {
	  	      		pWriter.writeObject(lHsh);
	  	      		//send the discovery details
	 	      	    //cumulative discovery details to be send
				    pWriter.writeObject(BTMDiscovery.getGlobalDetails());
				    //remove the session user key since discovery already happened
				    BTMDiscovery.removeSessionUserKey();
	  	      	}
			    
			    pWriter.flush();
			    if(lHsh != null) {
			    	lHsh.clear();
			    	lHsh = null;
			    }
			    SnapshotManager.resetSnapshotCtr();
				BTMLog.logger.debug("Successfully sent data to agent");
				
				if (matchedPatternEntries != null && ctr < matchedPatternEntries.size()) {
      	       	    for(int i = ctr; i< matchedPatternEntries.size(); i++) {
      	       	     String patrn = (String)((Map.Entry)(matchedPatternEntries.get(i))).getKey();
      	       	     URLPatternMeasure upd = (URLPatternMeasure) getUPMTablesAutoTC().get(patrn);
      	       	    if (upd != null) {
      	       	    	Hashtable tt = upd.getMeasureTbl();				    	
      	       	    	tt = null;
      	       	    }
	       	    	}
	       	    }
				
	  	    	 } catch (IOException e) {
			    // The failure is logged and not rethrown, so callers cannot tell a failed send
			    // from a successful one.
			    BTMLog.logger.warn ("Exception sending data back to agent. {}",e);
	  	     }
     }
	  
	  public static void setNoOfURLSegments(String pLevel) {
		  
		  int clvl = PropsManager.getURLLevel();
		  boolean isUpdated = false;
		  
		  try {
			  
			  int lvl = Integer.parseInt(pLevel);
			  // Non-positive or non-numeric input falls back to 3 segments. Example: "0" and "abc"
			  // give 3, and "5" gives 5.
			  lvl = (lvl <=0) ? 3 : lvl;
				  
			  if (clvl != lvl) {
				  PropsManager.setURLLevel(lvl);
				  isUpdated = true;
			  }				  
			  
		  } catch(NumberFormatException e) {
				 
			  if (clvl != 3) {
				  PropsManager.setURLLevel(3);
				  isUpdated = true;
			  }
		  } 
		  
		  if (isUpdated) {
			  /** 
			   * change in segment level indicates that the already created
			   * patterns cannot be used anymore. So, re-initialize
			   */
			  removeAutoPatternData(PropsManager.getURLLevel());
		  }
	  }
	  
	  private static void removeAutoPatternData(int pLvl) {

		  // A snapshot is walked because each removal deletes from autoPatternTable.
		  for (Enumeration<?> alp = ((Hashtable) (PropsManager.autoPatternTable.clone())).keys(); alp.hasMoreElements();) {
			  String alpPtrn = (String) alp.nextElement();
			  removeAutoPatternData(alpPtrn);
		  } 
	  }

	  /**
	   * This method is used to clear the stored data in master array. 
	   */
	  public static void clearStoredData() {
		  
		   // This method is used to clear the stored data in masterarray
		   UPDTblWC1_AUTO.clear();
		   UPDTblWC2_AUTO.clear();
		   UPMTblTC_AUTO.clear();
		   
		   // New tables replace the cleared ones, so references handed out earlier by getUPDTblWC
		   // keep pointing at the old, empty tables.
		   UPDTblWC1_AUTO = new Hashtable<String,URLPatternData>();
		   UPDTblWC2_AUTO = new Hashtable<String,URLPatternData>();
		   UPMTblTC_AUTO = new Hashtable<String, URLPatternMeasure>();
		   
		   PropsManager.autoPatternTable.clear();
		    UPDTblWC1_MANUAL.clear();
		    UPDTblWC2_MANUAL.clear();
			UPMTblTC_MANUAL.clear();
			
			UPDTblWC1_MANUAL = new Hashtable<String,URLPatternData>();
		    UPDTblWC2_MANUAL = new Hashtable<String,URLPatternData>();
			UPMTblTC_MANUAL = new Hashtable<String, URLPatternMeasure>();
			
			PropsManager.manualPatternTable.clear();
			
			UPMTblTC_SUMMARY.clear();
			// The summary is recreated so SUMMARY_PATTERN is present again after a clear.
			// unModifiedPatterns is not cleared here.
			updateTables4Summary();
		   
	  }
	  
	  /**
	   * Cleanup pattern data for pattern which hasn't been modified in last 
	   * twice the measure duration.
	   * 
	   * @param pMesurInterval current measure interval  
	   */
	  public static void cleanupDeadPatterns(long pMesurInterval) {
		  
		  if (unModifiedPatterns != null && unModifiedPatterns.size() > 0 ) {
			  
			  long cTime = BTMUtils.getTimeStamp();
			  long tDiff = cTime - lastCleanUpTime;
			  long twiceMDur = 2L * PropsManager.getEgMeasPeriod();			   
			  // A pass runs at most once per twice the measure period, measured from the last
			  // pass.
			  if( tDiff > twiceMDur ) {
				  
				  Iterator<String> itr;
				  /** max # of measure durations being considered before removing */
				  int cTimes = (int)(twiceMDur/pMesurInterval);
				  for(itr = unModifiedPatterns.keySet().iterator();itr.hasNext();) {
					  String key = (String)itr.next();
					  int mTimes = unModifiedPatterns.get(key);
					  if(mTimes >= cTimes) {
						  removeAutoPatternData(key);
						  // removeAutoPatternData does not touch unModifiedPatterns, so removal
						  // through the iterator is the only change to it during the walk.
						  itr.remove();
						  BTMLog.logger.warn("Since the pattern {} is not active, so removed", key);
					  }
				  }
				  lastCleanUpTime = cTime;
			  }
		  }		  
		  
	  }
}
