package com.eg.jtm;

import java.util.ArrayList;

/**
 * The <strong>URLPatternData</strong> class is used to store statistics for URL patterns.
 * 
 *         This class stores the statistics related to a single Pattern.
 *         For a pattern, it stores the following lists:
 *         - URls which take more time than the threshold
 *         - URLs which return with errors
 *         - URLs which have stalled
 *         - Healthy URLs, if configured
 *         
 * Also the class stores the statistics related to:
 *         - SQL execution within URLs belonging to this pattern
 *         - Thread Timings for URLs belonging to this pattern
 *          
 */
public class URLPatternData {

		String pName;
		boolean modified;
		double[] sumOf;				//Summations of the Values
		double[] numOf;				//Counts of the entries
		private ArrayList<MethodInfo> SlowURLsList = null;
		private ArrayList<MethodInfo> ErrorURLsList = null;
		private ArrayList<MethodInfo> AllURLsList = null;
		private ArrayList<MethodInfo> HealthyTHREADList = null;
		private ArrayList<MethodInfo> SlowTHREADsList = null;
		private ArrayList<MethodInfo> ErrorTHREADsList = null;
		private ArrayList<MethodInfo> StalledURLsList = null;
		private ArrayList<MethodInfo> StalledTHREADsList = null;

		static final double defaultValue = 0.0000;
				
		URLPatternData(String patternName){
			pName = patternName;
			modified = false;
			// The sums use fixed slots 0 to 11, so this length must be at least 12. Slot 0 is all
			// Web URLs, 1/2/3 are slow/error/stalled, 4 is slow SQL, 5 to 8 are the matching
			// totals, and 9/10/11 are cpu/user/wait.
			int subCompNameLength = PropsManager.getSubCompNameLength();
			sumOf = new double[subCompNameLength];
			numOf = new double[subCompNameLength];
		}
		
		/**
		 * The getters return the live lists. They are null until the first matching entry arrives
		 * and again after the matching clean call.
		 */
		public ArrayList<MethodInfo> getAllURLsList() {
			return AllURLsList;
		}
		public ArrayList<MethodInfo> getHealthyThreadList() {
			return HealthyTHREADList;
		}


		public ArrayList<MethodInfo> getSlowURLsList() {
			return SlowURLsList;
		}
		
		public ArrayList<MethodInfo> getErrorURLsList() {
			return ErrorURLsList;
		}

        public ArrayList<MethodInfo> getSlowTHREADsList() {
            return SlowTHREADsList;
        }

		public ArrayList<MethodInfo> getErrorTHREADsList() {
			return ErrorTHREADsList;
		}

        public ArrayList<MethodInfo> getStalledURLsList() {
            return StalledURLsList;
        }

		public ArrayList<MethodInfo> getStalledTHREADsList() {
			return StalledTHREADsList;
		}

		public void cleanStalledURLsList() { StalledURLsList = null;}

		public void cleanStalledTHREADsList() { StalledTHREADsList = null;}

        /**
         * Setting a list to null makes the next matching add start a new, empty list.
         */
        public void cleanAllURLsList() { AllURLsList = null;}

        public void cleanHealthyThreadList() { HealthyTHREADList = null; }

		public void cleanSlowURLsList()
		{
			SlowURLsList = null;
		}
		public void cleanErrorURLsList()
		{
			ErrorURLsList = null;
		}
		public void cleanSlowTHREADsList()
		{
			SlowTHREADsList = null;
		}
		public void cleanErrorTHREADsList()
		{
			ErrorTHREADsList = null;
		}

		
		/**
		 * Update the hashtable with value of <code>value</code> added to the number.
		 * Also counting the number of entries being made
		 * 
		 * @param key - the index in the tables to be modified
		 * @param value - value to be added to <code>key</code> measurable
		 * @param num - count to be added to <code>key</code> frequency of a type
		 */
		private void updateHashtables(int key, double value, double num){
			// A negative value is dropped together with its count, so the average sumOf[key] /
			// numOf[key] for slow, error, stalled, total and SQL slots only ever covers entries
			// with a non-negative time.
			if(value >= 0)
			{
				// Each sum and its count change together under the object's lock, so concurrent
				// adds do not lose increments or leave a pair out of step.
				synchronized (this){
					sumOf[key] += value;
					numOf[key] += num;
				}
			}
			
		}
		
		private void updateThreadTimingHashtables(int key, double value, double num){
				// Unlike updateHashtables there is no sign check here. The caller filters out
				// negative times first.
				synchronized (this){
					sumOf[key] += value;
					numOf[key] += num;
				}
		}
		
		/**
		 * parse the method info extracting useful data within.
		 * Populate the hashtables.
		 * @param minfo - methodInfo
		 */
		private void parseMinfoAndCalc(MethodInfo minfo) {

			// The entry is removed rather than read, so a second parse of the same MethodInfo adds
			// nothing to slot 4 again.
			Object SQLData = minfo.getProperties().remove("SlowSQLTime");
			double slowSQLcount = 0;
			double slowSQLtime = 0;

			if (SQLData != null) {
				if (SQLData instanceof ArrayList<?>) {

					@SuppressWarnings("unchecked")
					ArrayList<Double> values = (ArrayList<Double>) SQLData;

					// Only statements at or above the SQL cut-off are counted. With values 50, 200
					// and 300 and a cut-off of 100, count is 2 and time is 500.
					for (int i = 0; i < values.size(); i++) {
						double currentSlowSQL = (Double) values.get(i);
						if (currentSlowSQL >= PropsManager.getSQLExecCutOff()) {
							slowSQLcount++;
							slowSQLtime += currentSlowSQL;
						}
					}
				} else {

					// Pre-aggregated data: [count, time]
					double[] values = (double[]) SQLData;
					// A pre-aggregated array is taken as is, with no cut-off applied. Any type
					// other than ArrayList or double[] fails the cast.
					slowSQLcount = values[0];
					slowSQLtime = values[1];
				}

				updateHashtables(4, slowSQLtime, slowSQLcount);
			}
		}
			
		/**
		 * Sorted Adding The Info into an ArrayList. The elements inside the
		 * ArrayList are kept in descending order of execution time
		 * 
		 * @param methodInfoList
		 * ArrayList in which the info is to be added
		 * @param minfo
		 * MethodInfo object
		 * @param infoType
		 * Type of Info ("SLOW_URLS", "ERROR_URLS", "STALLED_URLS", "ALL_URLS")
		 * @param listElementCount
		 * Maximum elements allowed in the list.
		 */
		void SortedAddToURLList(ArrayList<MethodInfo> methodInfoList, MethodInfo minfo, String infoType, int listElementCount){

			double infoValue = minfo.getExecutionTime();	
			
			int i = 0;
			MethodInfo tempMinfo;
			//Sorting the List
			for(i = 0; i < methodInfoList.size(); i++)
			{
				tempMinfo = (MethodInfo)methodInfoList.get(i);
				double tempMinfoExecTime = tempMinfo.getExecutionTime();
				if(tempMinfoExecTime < infoValue)
					break;
			}
			methodInfoList.add(i, minfo);					
			
			// When the list is over its limit, the shortest entry is dropped and its tree is
			// cleared. That entry can be the one just added, and a limit of 0 drops every entry.
			if (methodInfoList.size() > listElementCount) {
				tempMinfo = (MethodInfo) methodInfoList.remove(methodInfoList.size() - 1);
				if (tempMinfo != null) {
				    tempMinfo.clearURLTree();
                }
			}
		}
		
		/**
		 * Stores the URL in the healthy list
		 * 	
		 * @param minfo
		 */
		private synchronized void storeAllURLInfo(MethodInfo minfo, String type){

			//With the HealthyURL option on, we do need to log Healthy URLs as well
            BTMLog.logger.info("Added the following Healthy URL to All urls list for pattern {} ", pName);
            BTMLog.logger.info(minfo.printTree());
			if(type.equals("Web"))
			{
				if (AllURLsList == null)
					AllURLsList = new ArrayList<MethodInfo>();
				SortedAddToURLList(AllURLsList, minfo,  "ALL_URLS", PropsManager.getHelathyURLs());
			}
			else if(type.equals("Thread"))
			{
			    if (HealthyTHREADList == null)
			        HealthyTHREADList = new ArrayList<MethodInfo>();
			    SortedAddToURLList(HealthyTHREADList , minfo, "ALL_URLS", PropsManager.getHelathyURLs());
			}
		}
		
		/**
		 * Stores the URL if it is slow, error or stalled
		 * 
		 * @param minfo
		 * MethodInfo object
		 * @param updateTotals
		 * update total sums
		 * @param type
		 * Web or Thread
		 */
		private synchronized boolean storeURLIfNeeded(MethodInfo minfo, boolean updateTotals, String type){

			int maxURLSallowed = 0;
			
			double executionTime = minfo.getExecutionTime();
			// Unflagged entries, and entries with a negative execution time, are not stored and
			// give false.
			if (!((minfo.isSlowURL() || minfo.isErrorURL() || minfo.isStalled()) && executionTime >= 0))
				return false;
			
			// Error outranks stalled, which outranks slow. An entry with several flags lands in
			// one list and one pair of slots only.
			if(minfo.isErrorURL())	{
				
				maxURLSallowed = PropsManager.getMaxErrorURLs();
				if(type.equals("Web"))	{
					BTMLog.logger.info("Added the following ERROR URL to error urls list for pattern {} ", pName);
                    BTMLog.logger.debug(minfo.printTree());
					if (ErrorURLsList == null)
						ErrorURLsList = new ArrayList<MethodInfo>();
					
					updateHashtables(2, executionTime, 1);
					if (updateTotals)
						updateHashtables(7, executionTime, 1);
					
					SortedAddToURLList(ErrorURLsList, minfo, "ERROR_URLS", maxURLSallowed);
				} else if(type.equals("Thread"))	{
                    BTMLog.logger.info("Added the following ERROR URL to error urls list for pattern {} ", pName);
                    BTMLog.logger.info(minfo.printTree());
					// Thread entries only go into the thread lists. The sums in slots 1 to 3 and 6
					// to 8 are updated for Web only, and any other type stores nothing yet still
					// returns true.
					if (ErrorTHREADsList == null)
                        ErrorTHREADsList = new ArrayList<MethodInfo>();

                    SortedAddToURLList(ErrorTHREADsList, minfo, "ERROR_URLS", maxURLSallowed);
				}
			}			
			else if(minfo.isStalled()){
				
				maxURLSallowed = PropsManager.getMaxStalledURLs();
				if(type.equals("Web")) {
					BTMLog.logger.info("Added the following STALLED URL to stalled urls list for pattern {}", pName);
                    BTMLog.logger.debug(minfo.printTree());
					if (StalledURLsList == null)
						StalledURLsList = new ArrayList<MethodInfo>();
					
					updateHashtables(3, executionTime, 1);
					if (updateTotals)
						updateHashtables(8, executionTime, 1);

					SortedAddToURLList(StalledURLsList, minfo, "STALLED_URLS", maxURLSallowed);
				}
				else if(type.equals("Thread")) {
					BTMLog.logger.info("Added the following STALLED URL to stalled urls list for pattern {}", pName);
					BTMLog.logger.debug(minfo.printTree());

					if (StalledTHREADsList == null)
						StalledTHREADsList = new ArrayList<MethodInfo>();

					SortedAddToURLList(StalledTHREADsList, minfo, "STALLED_URLS", maxURLSallowed);
				}
			}
			else if(minfo.isSlowURL())	{				
				maxURLSallowed = PropsManager.getMaxSlowURLs();
				if(type.equals("Web")) {
					BTMLog.logger.info("Added the following SLOW URL to slow urls list for pattern {} ", pName);
                    BTMLog.logger.debug(minfo.printTree());
					if (SlowURLsList == null)
						SlowURLsList = new ArrayList<MethodInfo>();
					
					updateHashtables(1, executionTime, 1);
					if (updateTotals)
						updateHashtables(6, executionTime, 1);

					SortedAddToURLList(SlowURLsList, minfo, "SLOW_URLS", maxURLSallowed);
				}
				else if(type.equals("Thread")) {
					BTMLog.logger.info("Added the following SLOW URL to slow urls list for pattern {} ", pName);
                    BTMLog.logger.debug(minfo.printTree());

					if (SlowTHREADsList == null)
						SlowTHREADsList = new ArrayList<MethodInfo>();

					SortedAddToURLList(SlowTHREADsList, minfo, "SLOW_URLS", maxURLSallowed);
				}
			}
			
			return true;
		}

		/**
		 * Update All Url Counters - irrespective of the type of URL
		 * @param minfo URL Information
		 * @param updateTotals update totals for all URls
		 * @param type Web or Thread agent
		 * @param cpuTime cpu time logged
		 * @param userTime user time logged
		 * @param waitTime wait time logged
		 */
		public void updateAllUrlCount(MethodInfo minfo, boolean updateTotals, String type, long cpuTime, long userTime, long waitTime){
			// The flag is set only when there is a usable time, and nothing in this class resets
			// it.
			if (minfo.getExecutionTime() >= 0)
				modified = true;

			if (type != null && type.equals("Web")) {
				updateHashtables(0, minfo.getExecutionTime(), 1);
				updateThreadDiagonosis(cpuTime, userTime, waitTime);

				if (updateTotals) {
					updateHashtables(5, minfo.getExecutionTime(), 1);
				}
			}

			// SQL is parsed for every type here and in addURLInfo, but only for Web in
			// addStalledURLInfo.
			if (minfo.isSQLPresent()) {
				parseMinfoAndCalc(minfo);
			}

			//If configured, storage of all URLs is allowed
			if (PropsManager.isTraceHealthyURL())
				storeAllURLInfo(minfo, type);
            else
                minfo.clearURLTree(); //No need to store healthy URL
		}

		/**
         * Adds a MethodInfo to the list of the stalled Method Info
         *
         * @param minfo MethodInfo Object
         * @param updateTotals update total sums
         * @param type Web or Thread
         * @param cpuTime cpu time logged
         * @param userTime user time logged
         * @param waitTime wait time logged
         */
		public void addStalledURLInfo(MethodInfo minfo, boolean updateTotals, String type, long cpuTime, long userTime, long waitTime){
			if (minfo.getExecutionTime() >= 0)
				modified = true;

			if (type != null && type.equals("Web")) {
				updateHashtables(0, minfo.getExecutionTime(), 1);
				updateThreadDiagonosis(cpuTime, userTime, waitTime);

				if (updateTotals)
					updateHashtables(5, minfo.getExecutionTime(), 1);

				if (minfo.isSQLPresent())
					parseMinfoAndCalc(minfo);
			}
			
			storeURLIfNeeded(minfo, updateTotals, type);
		}

		/**
		 * Adds a MethodInfo to the list and updates the various Info maintained
		 * by the pattern
		 * 
		 * @param minfo
		 * MethodInfo object
		 * @param updateTotals
		 * update total sums
		 * @param type
		 * Web or Thread
         * @param cpuTime cpu time logged
         * @param userTime user time logged
         * @param waitTime wait time logged
		 */
		public void addURLInfo(MethodInfo minfo, boolean updateTotals, String type, long cpuTime, long userTime, long waitTime){
			if (minfo.getExecutionTime() >= 0)
				modified = true;

			if (type != null && type.equals("Web")) {
				updateHashtables(0, minfo.getExecutionTime(), 1);
				updateThreadDiagonosis(cpuTime, userTime, waitTime);

				if (updateTotals)
					updateHashtables(5, minfo.getExecutionTime(), 1);				
			}
			
			if (minfo.isSQLPresent())
				parseMinfoAndCalc(minfo);
			
		    storeURLIfNeeded(minfo, updateTotals, type);
		}

        /**
         * Update CPU, User and wait Time - summed up
         * @param cpuTime cpu time logged
         * @param userTime user time logged
         * @param waitTime wait time logged
         */
		private void updateThreadDiagonosis(long cpuTime, long userTime, long waitTime){
            // Summing it up
			if(cpuTime >= 0)
				updateThreadTimingHashtables(9, cpuTime, 1);
			if(userTime >= 0)
				updateThreadTimingHashtables(10, userTime, 1);
			if(waitTime >= 0)
				updateThreadTimingHashtables(11, waitTime, 1);
		}
}
