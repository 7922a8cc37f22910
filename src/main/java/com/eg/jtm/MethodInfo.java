/*
 * Models one node of a traced call tree. Each node records its method identity, timing and status,
 * and links to its children by numeric id rather than by reference. The registering constructors
 * and child operations therefore also write nodes into a caller-supplied id-to-node map that acts
 * as the shared registry. A tree top (start component) carries a properties map holding request
 * data and, under CHILD_MAP, the id-to-node map used to resolve children. When the request ends,
 * calculateMinfo classifies the top as slow, stalled or error against configured thresholds.
 * getTree then walks the children depth first to build a delimited text report of the nodes.
 */
package com.eg.jtm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class MethodInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays "Unknown" unless setType is called; the report uses it to choose extra columns and, in
	 * the short report, which nodes to keep.
	 */
	private String type = "Unknown";
	/**
	 * Holds child ids, not nodes; each id is looked up in the shared id-to-node map.
	 */
	private List<Long> children = null;
    private MethodInfo parent = null;
	private long startTime = 0;
	private long endTime = 0;

	/**
	 * -1 means not yet cached; getExecutionTime fills it once the node is completed.
	 */
	private long executionTime = -1;

	/**
	 * GUID, requestID, CHILD_MAP and threshold entries are read from and written to this map
	 * without a null check, so it must be set before those calls.
	 */
	private Map properties = null;
	/**
	 * 0 while running, 1 after a normal end, 2 after an end flagged in setEndTime; being
	 * transient, it reads 0 again after deserialization.
	 */
	private transient int status = 0;
	private transient boolean isStartComponent = false;
	private transient boolean slowURL = false;
	private transient boolean errorURL = false;
	private transient boolean isStalled=false;
	
	private transient boolean isSQLPresent = false;

	/**
	 * Column, row and extra-column separators of the text report built by getTree.
	 */
	private static final transient String DDCellColSep =  "#=#";
	private static final transient String DDCellRowSep =  "%*%";
	private static final transient String ExtCallSep =  "[*#*]";
	
	private transient String urlPatternsMatched=null;
	private String className=null;
	private String methodName=null;
	private String desc=null;
	/**
	 * The URL constructor leaves -999; the no-argument constructor sets -1.
	 */
	private long id=-999L;
	
	public MethodInfo()
	{
		this.isStartComponent=false;
		children= new ArrayList<Long>();

		id=-1L;
	}
	
	/**
	 * Registers the new node in jtMInfo under the given id, replacing any node already stored
	 * there; it is not added to the parent's child list.
	 */
	public MethodInfo(String className, String methodName, String desc, MethodInfo parent, long id, HashMap<Long, MethodInfo> jtMInfo)
	{
		this.className=className;
		this.methodName=methodName;
		
		this.desc=desc;
		this.parent=parent;

		children= new ArrayList<Long>();
		this.isStartComponent=false;
		
		this.id=id;

		jtMInfo.put(this.id, this);
	
	}
	
	/**
	 * Builds a tree top: marks it as start component and stores and registers it under id 0,
	 * whatever id is passed.
	 */
	public MethodInfo(String className, String methodName, String desc, MethodInfo parent, String urlPatternsMatched, long id, HashMap<Long, MethodInfo> jtMInfo)
	{
		this.className=className;
		this.methodName=methodName;
		
		this.desc=desc;
		this.parent=parent;

		this.urlPatternsMatched=urlPatternsMatched;
		children= new ArrayList<Long>();
		this.isStartComponent=true;
		
		this.id=0L;

		jtMInfo.put(this.id, this);
	}
	
	public MethodInfo(String url) {
	}

	
	/**
	 * Example: class a.B, method run, descriptor ()V gives "a.B#run#()V".
	 */
	public String getLearningKey() {
		return this.className + "#" + this.methodName + "#" + this.desc;
	}

	/**
	 * Produces "class.method.descriptor." with a trailing dot, e.g. "a.B.run.()V.".
	 */
	public StringBuffer getMethodDisplayName() {
		StringBuffer str = new StringBuffer();
		str.append(className).append(".").append(methodName).append(".").append(desc).append(".");
		return str;
	}

	
	public String getUrlPatternsMatched() { 
		return this.urlPatternsMatched;
	}
	
	/**
	 * Non-top nodes get an empty string; tops read GUID from properties, which must already be
	 * set.
	 */
	public String getGuidString() {
		if(isStartComponent)	{ return (String) ((String)properties.get("GUID")); }
		else {
			return "";
		}
		
	}

	public void setErrorURL(boolean errorURL) {
		this.errorURL = errorURL;
	}

	public String getMethodName() {
		return methodName;
	}
	
	public String getClassName() { return className; }

	public String getRawURL() {
		if(isStartComponent)	{ 
			return (String) ((String)properties.get("requestID")); 
		}
		else {
			return "";
		}
	}

	public boolean isStartComponent() { return isStartComponent; }
	
	public List<Long> getChildMinfos() { return children; }
	
	/**
	 * Appends the id and registers the child; calling it twice for one child puts the id in the
	 * list twice while the map keeps one entry.
	 */
	public void addToChildInfo(HashMap<Long, MethodInfo> jtMInfo, MethodInfo childMInfo)
	{
		long id=childMInfo.getId();
		children.add(id);
		jtMInfo.put(id, childMInfo);
	}
	
	/**
	 * Removes only the direct children from the shared map; grandchildren stay registered.
	 */
	public void clearAllChildInfos(HashMap<Long, MethodInfo> jtMInfo)
	{
		
		int count=children.size();
		for(int i=0;i<count;i++)
		{
			jtMInfo.remove((Long) children.get(i));
		}
		
		
		children.clear();
	}
	
	/**
	 * Registers the child first and undoes that registration if the list rejects the id.
	 */
	void addChildMinfo(MethodInfo child, HashMap<Long, MethodInfo> jtMInfo)
	{
		long childId=child.getId();
		jtMInfo.put(childId, child);

		if (children.add(childId)) return;
		BTMLog.logger.warn("Could not add child Minfo to list. Child Minfo {} ", child.toSimpleString());
		jtMInfo.remove(childId);
	}

	void removeChildMinfo(MethodInfo child, HashMap<Long, MethodInfo> jtMInfo)
	{
		long childId=child.getId();
		jtMInfo.remove(childId);
		// The long is boxed, so this removes by value rather than by index; when the id was not
		// listed, the map entry is restored so map and list stay in step.
		if(children.remove(childId)) return;
		jtMInfo.put(childId, child);
	}
	
	public MethodInfo getParent() {
		return parent;
	}

	public void setParent(MethodInfo parent) {
		this.parent = parent;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Resetting status to 0 marks the node running again, so isCompleted turns false.
	 */
	void setStartTime(long startTime) {
		this.startTime = startTime;
		this.status = 0;
	}

	public long getEndTime() {
		return endTime;
	}

	/**
	 * The flag selects status 2 when true and 1 when false; either value makes isCompleted true.
	 */
	void setEndTime(long l, boolean i) {
		this.endTime = l;
		if(i) {
			status = 2;
		} else {
			status =1;
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isStalled()	{
		return this.isStalled;
	}



	public static boolean isFrontEndComponent(String url) {
		if (BTMUtils.FRONT_END_MAPPING.containsKey(url)) {
			return true;
		}
		return false;
	}

	/**
	 * While running, returns live elapsed time without caching; once completed, caches end minus
	 * start. Example: start 1000 and end 1250 give 250, reused on later calls.
	 */
	public long getExecutionTime() {
		if(executionTime == -1) {
			if(isCompleted()) {
				executionTime = (this.endTime - this.startTime);
			} else {
				return System.currentTimeMillis() - this.startTime;
			}
		}

		return this.executionTime;

	}

	/**
	 * Sets the cached time to 0, so later calls return 0 instead of measuring.
	 */
	public void setExecutionTime()	{
		executionTime =0 ;
	}

	public int getStatus() {
		return status;
	}

	
	public Map getProperties() {
		return properties;
	}

	
	public void setProperties(Map properties) {
		this.properties = properties;

	}

	public boolean isCompleted() {

		return (status != 0);
	}

	private String toSimpleString()
	{
		if(isStartComponent) {
			BTMLog.logger.info(printTree());
			return ( getMethodDisplayName() +" - "+ getExecutionTime() );
		} else {
			return ( getMethodDisplayName() + " - "+ getExecutionTime() );
		}
	}
	
	/**
	 * Statuses 0 to 2 map to messages and any other value to the unknown one; requestID is read
	 * from properties, so they must be set.
	 */
	public String printTree() {

		String statusMsg;

		if(status == 0) {
			statusMsg= "Starting.";
		} else if (status == 1) {
			statusMsg = "Completed successfully.";
		} else if (status == 2) {
			statusMsg = "Completed with Execption!.";
		} else {
			statusMsg = "Completed with unknown status!!!!.";
		}
		
		return  ( new StringBuffer( ((String) getProperties().get("requestID"))).append(" - "+(getExecutionTime()) + ". [ SLOW = " + isSlowURL() + " ] [ ERROR = " + isErrorURL() + " ] [ STALLED = " + isStalled() + " ]" )
				  			.append(" [ Patterns = " + ( (getUrlPatternsMatched()!=null)?getUrlPatternsMatched().toString():"none" ) + " ]")
				  			.append(" [ AT TREE TOP = " + isStartComponent + " ]. ")
				  			.append(statusMsg)
				  			.toString() 
				  			
				  			+ "GUID :" + getGuidString()
				);
	}

	/**
	 * Passes "0" as the root order; printNodes rebuilds the order keys itself.
	 */
	private String getTree(boolean isLengthyReport)	{
		StringBuilder sb = new StringBuilder();
		printNodes(sb, this, this, "0", isLengthyReport);
		return sb.toString();
	}

	/**
	 * Row body: duration, display name and type joined by #=#. For types in EXTERNAL_MAPPING it
	 * then adds [*#*], the order and one column per configured property key, using "-" when a key
	 * is absent. Example: a mapping "url,status" with only url set ends in
	 * "HTTP[*#*]0.1#=#<url>#=#-".
	 */
	private StringBuffer getNodeLabelAndURLParam(MethodInfo minfo, String nodeOrder) {
		String minfoType = minfo.getType();
		long execDuration = minfo.getExecutionTime();
		StringBuffer sb = new StringBuffer();
		sb.append(execDuration);
		sb.append(DDCellColSep).append(minfo.getMethodDisplayName());
		sb.append(DDCellColSep).append(minfoType);
		String colsForExternalCalls = (String) BTMUtils.EXTERNAL_MAPPING.get(minfoType);

		if(colsForExternalCalls != null) {
			StringTokenizer st = new StringTokenizer(colsForExternalCalls, ",");
			sb.append(ExtCallSep).append(nodeOrder);
			while ( st.hasMoreTokens() ) {
				String key = st.nextToken();
				String value = (String)minfo.getProperties().get(key);				
				if(value == null)	{
					value = "-";
				}
				
				sb.append(DDCellColSep).append(value);
			}
		}
		else if(minfoType.equals("EXCEPTION")){
			String minfoException = (String) minfo.getProperties().get ("EXCEPTION");
			if(minfoException != null && minfoException.length() > 0) {				
				sb.append(ExtCallSep).append(nodeOrder);
				// The first column is the exception text up to the first "?^?" marker; the second
				// is the full text.
				sb.append(DDCellColSep).append(minfoException.substring(0, minfoException.indexOf("?^?")));
				sb.append(DDCellColSep).append(minfoException);
			}			
		}
		else if(minfoType.startsWith("Custom_")){			
			String customPointCutDisplayName = EgCustomPointCutManager.getInstance().getCustomPointCutDisplayName(minfoType);
			if(customPointCutDisplayName != null && customPointCutDisplayName.length() > 0) {				
				sb.append(ExtCallSep).append(nodeOrder);
				sb.append(DDCellColSep).append(customPointCutDisplayName);				
			}			
		}

		return sb;
	}

	/**
	 * Order keys are sorted as strings, so "0.10" comes before "0.2". The lengthy report keeps
	 * every node, while the short one keeps only the listed external-call and thread types and
	 * Custom_ types. A row separator follows each kept row unless it is the last node overall.
	 */
	private void printNodes(StringBuilder sb, MethodInfo startNode, MethodInfo mainStartNode, String nodeOrder, boolean isLengthyReport)	{
		HashMap nodeMap = prepareOrderMap();
		if(nodeMap == null || nodeMap.isEmpty()) {
			return;
		}
		
		Set sortedSet = new TreeSet( nodeMap.keySet());	
		int size = sortedSet.size();
		int counter = 1;
		MethodInfo minfo;
		Iterator itr = sortedSet.iterator();		
		while ( itr.hasNext() ) {
			nodeOrder = (String) itr.next();
			minfo = (MethodInfo)nodeMap.get(nodeOrder);
			String minfoType = minfo.getType();

			if(isLengthyReport)	{
				sb.append(nodeOrder);
				sb.append(DDCellColSep).append(getNodeLabelAndURLParam(minfo, nodeOrder));
				if(counter < size) {
					sb.append(DDCellRowSep);
				}
			} else {
				if (	minfoType.equals("SQL")
						|| minfoType.equals("HTTP")	
						|| minfoType.equals("THREAD_INIT") 
						|| minfoType.equals("THREAD_JOIN")
						|| minfoType.equals("WEBSERVICE")
						|| minfoType.equals("JMS")
						|| minfoType.equals("SAP JCO")
						|| minfoType.startsWith("Custom_")
					) {					
					sb.append(nodeOrder);
					sb.append(DDCellColSep).append(getNodeLabelAndURLParam(minfo, nodeOrder));
					if(counter < size) {
						sb.append(DDCellRowSep);
					}
				}
			}

			counter++;
		}	

	}

	/**
	 * Runs on a finished request; non-top nodes return at once. Valid thresholds store both limits
	 * in properties, a none threshold stores -1 for both, and an unlimited stalled threshold keeps
	 * the slow limit with stalled -1.
	 */
	public void calculateMinfo(RequestIdentifier reqId, boolean isScheduledJob, String className){

		if( !isStartComponent ) {
			return;
		}
		if(reqId.isErrorOutBoundHTTP()) {
			this.setErrorURL(true);
		}

		Threshold threshold= PropsManager.getThreshold(reqId.isKeyTransactionRequest(), className);
		double slowLimit= threshold.getSlowThreshold();
		double stalledLimit= threshold.getStalledThreshold();

		BTMLog.logger.debug("Slow & Stalled Threshold for the {} is {} & {} ",className,slowLimit, stalledLimit );

		boolean isThresholdNone=false;
		boolean isNoneStalledThreshold=false;

		if(threshold.isValidThreshold()) {
			properties.put("SlowLimit", slowLimit);
			properties.put("StalledLimit", stalledLimit);
		} else {
			isThresholdNone=threshold.isNoneThreshold();
			if(isThresholdNone) {
				properties.put("SlowLimit", -1.0);
				properties.put("StalledLimit", -1.0);
			}
			isNoneStalledThreshold=threshold.isStalledUnLimited();
			if(isNoneStalledThreshold) {
				properties.put("SlowLimit", slowLimit);
				properties.put("StalledLimit", -1.0);
			}

		}

		if(this.getExecutionTime() == 0) {
			//This will ensure that every txn time is set > 0. 1 ms is a negligible time.
			executionTime=1L;
		}

		// Scheduled jobs compare duration to the limits. Example: with slow 3000 and stalled
		// 10000, 5000 ms sets slow, while 12000 ms sets stalled and clears slow. Error or
		// none-threshold requests are not classified.
		if(isScheduledJob) {
			reqId.removeFromScheduledThreadPoolExecutor();
			
			if(!isErrorURL() && !isThresholdNone) {
				if (getExecutionTime() > slowLimit) {
					slowURL=true;
					if (getExecutionTime() > stalledLimit && !isNoneStalledThreshold) {
						isStalled=true;
						slowURL=false;
					}
				}
			}

		} else {
			// Non-scheduled requests skip the time comparison: unless error or none threshold,
			// they are marked slow when stalled is unlimited, and stalled otherwise.
			if(!isErrorURL() && !isThresholdNone) {
				if(isNoneStalledThreshold) {
					slowURL=true;	 
				} else {
					isStalled=true;
				}
			}
		}


		// The full tree is logged only when trace-in-log is enabled and info logging is on.
		if (PropsManager.isShowTraceInLog() && BTMLog.logger.isInfoEnabled()) {
			BTMLog.logger.info(getTree(true));
			BTMLog.logger.debug("Fast SQL: {} {} {} "
					,properties.get("Fast_Method_Map")
					,getRawURL()
					,getGuidString()
					);
		}


	}

	public boolean isSlowURL()	{
		return this.slowURL;
	}

	public boolean isErrorURL()	{
		return this.errorURL;
	}

	public boolean isSQLPresent() {
		return isSQLPresent;
	}

	public void setSQLPresent(boolean isSQLPresent) {
		this.isSQLPresent = isSQLPresent;
	}

	
	/**
	 * Drops CHILD_MAP so children can no longer be resolved for the report; any exception is
	 * swallowed.
	 */
	public void clearURLTree()	{
		try	{
			HashMap map = (HashMap) properties.remove("CHILD_MAP");
		}catch (Exception e)	{
			//Ignore this
		}
	}

	/**
	 * Depth-first walk from this node using a stack, keying each node by its dotted path: the root
	 * is "0", its third child "0.2", and that child's first child "0.2.0". Children resolve
	 * through CHILD_MAP, and unresolved ids and self-references are skipped. On any exception the
	 * error is logged and the keys gathered so far are returned.
	 */
	private HashMap prepareOrderMap()	{

		HashMap itemsMap = new HashMap();
		try {
			Stack itemsStack = new Stack(); 
			MethodInfo currentMinfo = this;
			itemsStack.push(currentMinfo);
			HashMap keys = new HashMap();
			keys.put(currentMinfo, "0");
			itemsMap.put("0", currentMinfo);

			HashMap allNodes = (HashMap) properties.get("CHILD_MAP");

			while ( !itemsStack.isEmpty() ) {
				currentMinfo =  (MethodInfo) itemsStack.pop();
				String key = (String)keys.get(currentMinfo);
				
				List childLongs = currentMinfo.getChildMinfos();			

				if((childLongs != null) && (childLongs.size()>0) ) {					

					for(int count=0;count < childLongs.size();count++)	{
						MethodInfo child = (MethodInfo) allNodes.get((Long)childLongs.get(count));
						
						if(child != null && !child.equals(currentMinfo)) {
							itemsStack.push(child);
							keys.put(child, key+"."+count);
							itemsMap.put(key+"."+count, child);
						}
					}
				} 
			}
		} catch(Exception e) {			
			BTMLog.logger.error(" Error Occured in prepareOrderMap {}" , e);			
		}

		return itemsMap;	

	}
	public long getId() { return this.id; }
}
