/*
 * Builds a tree of MethodInfo nodes for one request as instrumented methods start and end, and
 * gathers per-request statistics beside it. rootMethodStart and onMethodStart attach a new child
 * under currentMinfo and make it current; onMethodEnd and sqlMethodEnd close the current node and
 * either keep it, by stepping back to the parent, or drop it through removeCurrentMinfo. Nodes are
 * held in childMap under a running id, with the first node created getting id 0. Counters cap
 * POJO, SQL and other tracing, fast and over-limit SQL calls are folded into per-URL count and
 * time arrays, and when flow metrics are on each outbound call is fed to ExternalCallDiagnosis.
 * onEnd copies the tree and these totals into the root properties map that rootMethodStart stores,
 * so rootMethodStart must run before onEnd and before any setter that writes rootProps.
 */
package com.eg.jtm;

import com.eg.agent.trace.RootTracer;
import com.eg.agent.trace.utils.HtmlTagChecker;
import com.eg.agent.trace.utils.TraceUtils;
import com.eg.jtm.learning.LearningProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RequestIdentifier {

    /**
     * Node passed to the constructor and the first current node; rootMethodStart hangs the
     * request's root node beneath it. getRootMinfo reads childMap instead, and onEnd uses this
     * field only for the root type.
     */
    private MethodInfo rootMinfo = null;
    /**
     * Node that the next started method is attached to. It is changed only in the constructor and
     * in setCurrentMinfo, which keeps prevMinfo in step.
     */
    private MethodInfo currentMinfo = null;
    private MethodInfo prevMinfo = null;
    /**
     * Caller's GUID when this JVM is a downstream node, otherwise one generated by the
     * constructor.
     */
    private String reqGUID;
    private String dummyUUID = null;
    private String reqType = null;
    private String httpCallCounter = null;
    private String threadCallCounter = null;
    /**
     * Counts POJO starts over the whole request and is never reset; from the limit onward every
     * further POJO start clears the POJO block thread local.
     */
    private long pojoInvokeCount = 0;
    /**
     * Raised by updateAllSQLDetails for every SQL call recorded, whether kept, fast or over a
     * limit. onMethodStart refuses new SQL nodes once it reaches the maximum SQL count.
     */
    private int sqlInvokeCountPerBT = 0;
    /**
     * Counts only slow SQL calls, those at or above the SQL cutoff. Past the maximum trace count,
     * slow calls are summarized per URL instead of being kept as nodes.
     */
    private int sqlInvokeCount = 0;
    /**
     * Counts SQL calls ended with a throwable in sqlMethodEnd. Past the error trace limit they are
     * summarized instead of keeping message and stack trace.
     */
    private int sqlErrorInvokeCount = 0;
    /**
     * Compared with each method start time to detect a long-running request.
     */
    private long reqStartTime = -1;

    /**
     * Task scheduled by doTraceLongRunningRequest. It and scheduledFuture are cleared by
     * removeFromScheduledThreadPoolExecutor.
     */
    private LongRunningTrackerThread trackerThread = null;
    private ScheduledFuture<?> scheduledFuture = null;
    /**
     * Set once the long-running tracker has been scheduled and never cleared, so the tracker is
     * scheduled at most once per request.
     */
    private boolean isTracking = false;

    /**
     * Learning mode only: learning key to the number of slow POJO or JDBC ends. New keys are
     * admitted only while the map is below the slow method limit.
     */
    private HashMap<String, Integer> methodCountMap = null;
    /**
     * Learning mode only: learning keys of fast POJO methods, used as a set with a fixed
     * placeholder value and capped at the fast method limit.
     */
    private HashMap<String, String> fastMethodMap = null;
    private boolean firstNodeRequest;
    /**
     * Used as a set: the value stored is always dummyIntVal.
     */
    private HashMap<Object, Integer> entryAndSQLtrackerMap = new HashMap<>();
    private HashMap<Object, MethodInfo> POJOExceptionTracker =  new HashMap<>();
    private static final Integer dummyIntVal = new Integer(1);
    /**
     * Set by onMethodStart when the non-front-end pointcut limit is hit, and also switched on and
     * off by beginHTTPStatus and endHTTPStatus.
     */
    private boolean isPointcutLimitReached = false; // Pointcut Limit
    private int otherPointcutCount = 0;
    /**
     * Net call depth: raised on each onMethodStart and lowered in onMethodEnd once the node is not
     * of type unknown.
     */
    private int recursiveCount  = 0; // for recursive check
    // key transaction Request
    private boolean keyTransactionRequest = false;

    // AjaxRequest
    private boolean isAjaxRequest = false;
    /**
     * HTTP call counter to URL, filled by setHttpCallCounter and read by getExternalURL.
     */
    private HashMap<String, String> httpCallTrackerMap = null;

    /**
     * Holds one entry, ALL_SQL, as {count, total execution time} over every SQL call recorded.
     */
    private HashMap<String, double[]> allSqlDetailsMap = null;
    /**
     * Per JDBC URL {count, total time} of SQL calls faster than the SQL cutoff, which are not kept
     * as nodes.
     */
    private HashMap<String, double[]> fastSqlDetailsMap = null;
    /**
     * Per JDBC URL {count, total time} of slow SQL calls beyond the maximum trace count.
     */
    private HashMap<String, double[]> slowSqlLimitExceedDetailsMap = null;
    /**
     * Per JDBC URL {count, total time} of failed SQL calls beyond the error trace limit.
     */
    private HashMap<String, double[]> errorSqlLimitExceedDetailsMap = null;

    /**
     * Id given to the next node; it starts at 0, so the first node created gets the same id as
     * rootKey.
     */
    private long methodInfoCount = 0;
    /**
     * Id to node for every node of the tree. Child lists hold Long ids that are resolved through
     * this map, as removeCurrentMinfo shows.
     */
    private HashMap<Long, MethodInfo> childMap = null;
    private final static Long rootKey = new Long(0);

    // IC related data
    private HashMap<String, String> icMeasureData = null;

    //  Exception
    private boolean isExpWithStackTraceCountLimitReached = false;
    /**
     * Exception limit flags and counters are set by callers; onEnd reports total minus (with-stack
     * plus FQEN) as the exceeded count.
     */
    private boolean isExpFQENCountLimitReached = false;
    private int totalExceptionCounter = 0;
    private int exceptionWithStackCounter = 0;
    private int exceptionFQENCounter = 0;

    // AutoRum
    private String autoRumFirstServlet = null;
    /**
     * The three response objects are only stored and returned here, for callers that write to the
     * response.
     */
    private Object responseObject = null;
    private Object writerObject = null;
    private Object outputStreamObject = null;
    private boolean injectRumScript = false;
    private boolean alreadyRumScriptInjected = false;
    private HtmlTagChecker.TAGS enumTags = HtmlTagChecker.TAGS.UNKNOWN;
    private ContentType contentType = ContentType.UNKNOWN;
    private String contentTypeString = null;
    private StringBuilder templateBuilder = null;
    private String requestURL = null;

    // thread diagnosis timings
    private ThreadDiagnosis threadDiagnosis = null;

    // Async Context to MethodInfo Map
    private Hashtable<Long, String[]> threadIdTable = null;

    // For Database
    private HashMap<Object, String> prepareOrCallableStmtQuery = null;
    /**
     * Session to either a String provider name or a String[] of details. getProviderName and
     * getJMSDetails cast to these types, so a session must be read with the getter matching how it
     * was stored.
     */
    private HashMap<Object, Object> jmsSessionTable = null;

    /**
     * Fixed at construction; callDiagnosis is created only when this is true.
     */
    private boolean collectFlowMetrics = false;
    private ExternalCallDiagnosis callDiagnosis = null;
    private String responseUniqueJvmGuid = null;
    private boolean rumBtmIntegration = false;
    /**
     * Set by setStatusCode and read only by is404Code.
     */
    private int statusCode = 0;
    // NoSQL Properties
    private Queue<RedisCommandInfo> redisCommandQueue = null;
    /**
     * Connection object to details; LDAP entries are stored here as one-element arrays.
     */
    private HashMap<Object, String[]> noSQLDetails = null;
    /**
     * Ehcache-type method name to {count, total time}; raw map, values are double[].
     */
    private HashMap ehCacheDetailsMap = null;

    // HTTP
    private HashMap<Long, String> httpResponseHeader = null;
    /**
     * Both maps are keyed by the id of an HTTP node and hold "FOUND", or "STORED" in the header
     * map once the call has been recorded. updateHTTPConnectionID creates them together.
     */
    private HashMap<Long, String> httpResponseCodes = null;
    /**
     * Id of the latest HTTP node seen by updateHTTPConnectionID; null until then.
     */
    private Long recentHTTPConnectID = null;
    /**
     * Set by the status-code updates that take a message, whatever the code; never cleared here.
     */
    private boolean isErrorOutBoundHTTP = false;

    // exception
    private ArrayList<String[]> exceptionList = null;
    /**
     * Stored by the setters and published by onEnd only when non-null.
     */
    private String exceptionBottomFQCN = null;
    private String exceptionRootFQCN = null;
    /**
     * Read once from ExceptionTestConfigManager at construction.
     */
    private boolean isReadCause = false;
    private boolean isFrontExceptionAvailable = false;

    /**
     * Maps the type string carried by a node to the Type switched on by onMethodEnd. Both "STRUTS"
     * and "STRUTS2" map to STRUTS and "EXCEPTION" maps to ERROR; types containing "Custom_" are
     * matched before this lookup.
     */
    private static final HashMap<String, Enum<Type>> MAPPINGS;

    /**
     * Properties map given to rootMethodStart; null until then, so setStatusMessage,
     * setExceptionTraceAvailable and onEnd need rootMethodStart to have run.
     */
    private Map rootProps = null;

    static {
        MAPPINGS = new HashMap<String, Enum<Type>>();
        MAPPINGS.put("Unknown", Type.UNKNOWN);
        MAPPINGS.put("SQL", Type.SQL);
        MAPPINGS.put("JDBC", Type.JDBC);
        MAPPINGS.put("POJO", Type.POJO);
        MAPPINGS.put("JMS", Type.JMS);
        MAPPINGS.put("HTTP", Type.HTTP);
        MAPPINGS.put("HTTPStream", Type.HTTPSTREAM);
        MAPPINGS.put("WEBSERVICE", Type.WEBSERVICE);
        MAPPINGS.put("RMI", Type.RMI);
        MAPPINGS.put("EMAIL", Type.EMAIL);
        MAPPINGS.put("LDAP", Type.LDAP);
        MAPPINGS.put("EJB", Type.EJB);
        MAPPINGS.put("EJB_HIDE", Type.EJB_HIDE);
        MAPPINGS.put("Custom_", Type.CUSTOM);
        MAPPINGS.put("HttpConn", Type.HTTPCONN);
        MAPPINGS.put("HTTPErrorStream", Type.HTTPERRORSTREAM);
        MAPPINGS.put("SAP JCO", Type.SAP);
        MAPPINGS.put("JSP", Type.JSP);
        MAPPINGS.put("SpringDispatcher", Type.SPRINGDISPATCHER);
        MAPPINGS.put("SpringRender", Type.SPRINGRENDER);
        MAPPINGS.put("STRUTS", Type.STRUTS);
        MAPPINGS.put("STRUTS2", Type.STRUTS);
        MAPPINGS.put("FILTER", Type.FILTER);
        MAPPINGS.put("THREAD", Type.THREAD);
        MAPPINGS.put("THREAD_JOIN", Type.THREADJOIN);
        MAPPINGS.put("THREAD_SLEEP", Type.THREAD_SLEEP);
        MAPPINGS.put("THREAD_INIT", Type.THREAD_INIT);
        MAPPINGS.put("HTTPSERVLET", Type.HTTPSERVLET);
        MAPPINGS.put("JSF", Type.JSF);
        MAPPINGS.put("MULE", Type.MULE);
        MAPPINGS.put("JMS_ENTRY", Type.JMS_ENTRY);
        MAPPINGS.put("JSFRender", Type.JSFRENDER);
        MAPPINGS.put("RUNTIME", Type.RUNTIME);
        MAPPINGS.put("WAITFOR", Type.WAITFOR);
        MAPPINGS.put("WEBSERVICE_ENTRY", Type.WEBSERVICE_ENTRY);
        MAPPINGS.put("EXCEPTION", Type.ERROR);
        MAPPINGS.put("MONGODB", Type.MONGODB);
        MAPPINGS.put("REDIS", Type.REDIS);
        MAPPINGS.put("EHCACHE", Type.EHCACHE);
        MAPPINGS.put("JMS_LISTENER", Type.JMSLISTENER);
    }

    /**
     * Sets the root as current and previous node, picks or generates the GUID, starts thread
     * timing, and enables flow metrics and RUM integration when configured.
     */
    public RequestIdentifier(MethodInfo rootMinfo, String reqType, String reqGUID, long reqStartTime,
                             boolean isKeyTransaction)
    {
        this.rootMinfo = rootMinfo;
        prevMinfo = rootMinfo;
        currentMinfo = rootMinfo;
        this.reqStartTime = reqStartTime;
        // A null GUID marks this JVM as the first node. The generated GUID is a random UUID, "-",
        // the start time, then "#~#1"; a start time of 1000 gives "<uuid>-1000#~#1".
        if (reqGUID == null)
        {
            UUID uuid = UUID.randomUUID();
            String randomUUIDString = uuid.toString()  + "-" + reqStartTime;
            this.reqGUID = new StringBuilder(randomUUIDString).append( "#~#")
                .append(Integer.valueOf(1)).toString();
            firstNodeRequest = true;
        }
        else
        {
            this.reqGUID = reqGUID;
            firstNodeRequest = false;
        }
        this.reqType = reqType;
        keyTransactionRequest = isKeyTransaction;
        isAjaxRequest = false;
        childMap = new HashMap<Long, MethodInfo>();
        isReadCause = ExceptionTestConfigManager.isReadRootCauseDetails();
        // for thread diagnosis
        threadDiagnosis = new ThreadDiagnosis();
        // Takes the starting timing snapshot; recordEndTime takes the end one.
        threadDiagnosis.recordTimings(true);

        // for flow maps
        if (OtherAPMTestConfiguration.isFlowTestRunning()){
            collectFlowMetrics = true;
            // Uses this.reqGUID, so a generated GUID is passed rather than the null argument.
            callDiagnosis = new ExternalCallDiagnosis(reqType, this.reqGUID, firstNodeRequest);
        }

        // RUM BTM Integration - only for first-node web requests
        if (RumPropsManager.isRumBtmIntegrationEnabled() && firstNodeRequest && reqType.equalsIgnoreCase("Web")){
            // Only a first-node request whose type is "Web", ignoring case, gets RUM integration
            // and a separate random UID.
            rumBtmIntegration = true;
            // random dummy UID used in place of the GUID
            dummyUUID = UUID.randomUUID().toString();
        }
    }

    public boolean isRumBtmIntegrationEnabled(){
        return rumBtmIntegration;
    }

    public boolean isCollectFlowMetrics(){
        return collectFlowMetrics;
    }

    /**
     * Returns null when neither user name nor business context was ever set.
     */
    public HashMap<String,String> getIcMeasureData()
    {
        if (icMeasureData != null)
            BTMLog.logger.debug("[IC_For_APM] icMeasureData : " + icMeasureData.toString());
        return icMeasureData;
    }

    /**
     * The first value stored for a key wins; a null key or value is ignored, though the map is
     * still created.
     */
    private void setIcMeasuredData(String key, String value)
    {
        if (icMeasureData == null)
            icMeasureData = new HashMap<String,String>();

        if (key != null && value != null)
            if (!icMeasureData.containsKey(key))
                icMeasureData.put(key, value);
    }

    public void setIcUsername(String userName)
    {
        BTMLog.logger.debug("[IC_For_APM] Going to set the Username...");
        setIcMeasuredData("Username", userName);
    }


    public void setIcBusinessContext(String icCustomDataIdentifierValue)
    {
        BTMLog.logger.debug("[IC_For_APM] Going to set the BusinessContext...");
        setIcMeasuredData("BusinessContext", icCustomDataIdentifierValue);
    }

    /**
     * True only once a user name has been stored through setIcUsername.
     */
    public boolean capturedIcUsernameValue() {
        if (icMeasureData == null)
            return false;
        if (!icMeasureData.containsKey("Username"))
            return false;
        return true;
    }

    public boolean capturedIcBusinessContextValue()
    {
        if (icMeasureData == null)
            return false;
        if (!icMeasureData.containsKey("BusinessContext"))
            return false;
        return true;
    }

    /**
     * True only when both user name and business context have been captured.
     */
    public boolean capturedIcValues()
    {
        if (capturedIcUsernameValue() && capturedIcBusinessContextValue())
            return true;
        return false;
    }

    public boolean isFirstNodeRequest()
    {
        return firstNodeRequest;
    }

    public String getRequestType()
    {
        return reqType;
    }

    public String getReqGUID()
    {
        return reqGUID;
    }


    public String getDummyUID(){
        return dummyUUID;
    }


    public String getHttpCallCounter() {
        return httpCallCounter;
    }

    public String getThreadCallCounter() {
        return threadCallCounter;
    }

    /**
     * The list is created on the first call by catching the NullPointerException from adding to a
     * null list.
     */
    public void addException(String[] exceptionDetails){
        try {
            exceptionList.add(exceptionDetails);
        } catch(NullPointerException e){
            exceptionList = new ArrayList<String[]>();
            exceptionList.add(exceptionDetails);
        }
    }

    /**
     * Records for the thread id {guid, parentGuid + "#~#" + counter}, replacing any earlier entry;
     * parent "P" and counter "3" give "P#~#3".
     */
    public void setThreadCallCounter(String counter, long threadId, String guid, String parentGuid)
    {
        threadCallCounter = counter;
        if (threadIdTable == null)
            threadIdTable = new Hashtable<Long, String[]>();
        String[] asyncContextDetails = { guid, parentGuid + "#~#" + counter};
        threadIdTable.put(threadId, asyncContextDetails);
    }

    /**
     * Returns null when no async entry was recorded for the thread id.
     */
    String[] getAsyncGUID(long id)
    {
        String[] asyncContextDetails = null;
        if (threadIdTable != null)
        {
            Long longThreadId = new Long(id);
            if (threadIdTable.containsKey(longThreadId))
                asyncContextDetails = threadIdTable.get(longThreadId);
        }
        return asyncContextDetails;
    }
    /**
     * Returns null when the code is unknown or no URL was ever recorded, since the exception from
     * the null map is swallowed.
     */
    public String getExternalURL(String code) {
        String value = null;
        try {
            value = httpCallTrackerMap.get(code);
        } catch(Exception e) {
            // do nothing
        }
        return value;
    }

    /**
     * Also remembers the counter as the latest; a repeated counter replaces its URL.
     */
    public void setHttpCallCounter(String counter, String url)
    {
        httpCallCounter = counter;
        if (httpCallTrackerMap == null) {
            httpCallTrackerMap = new HashMap<String, String>();
        }
        httpCallTrackerMap.put(counter, url);
    }

    /**
     * Reads id 0 from childMap, so it is null before rootMethodStart has added the first node.
     */
    public MethodInfo getRootMinfo() {

        return childMap.get(rootKey);
    }

    public HashMap<Long, MethodInfo> getChildMap() {
        return childMap;
    }

    public HashMap<String, Integer> getMethodCountMap() {
        return methodCountMap;
    }

    public HashMap<String, String> getFastMethodMap() {
        return fastMethodMap;
    }

    public MethodInfo getCurrentMinfo() {
        return currentMinfo;
    }

    /**
     * Every change of the current node goes through here, so prevMinfo always holds the node that
     * was current before.
     */
    private void setCurrentMinfo(MethodInfo currentMinfo) {
        prevMinfo = this.currentMinfo;
        this.currentMinfo = currentMinfo;
    }

    /**
     * Creates the request's root node with its URL patterns, stamps the GUID into the caller's
     * properties map and keeps that map as rootProps. A failure to attach is logged but the node
     * still becomes current. Always returns true.
     */
    public boolean rootMethodStart(String clazz, String method, String file, long time_st, Map properties, String type, String urlPatterns) {
        boolean success = true;

        MethodInfo child = new MethodInfo(clazz, method, file, currentMinfo, urlPatterns,
            methodInfoCount, childMap);

        // Writes into the caller's map, so properties must be non-null and mutable.
        properties.put("GUID", reqGUID);
        child.setStartTime(time_st);
        child.setProperties(properties);
        child.setType(type);
        rootProps = properties;
        requestURL = (String)properties.get("RequestURI");

        // Only a first-node request takes the AJAX marker from its properties.
        if(firstNodeRequest) {
            if(properties.containsKey("AJAX"))
                isAjaxRequest = true;
        }

        try {
            currentMinfo.addChildMinfo(child, childMap);
        } catch (Exception e) {
            BTMLog.logger.error("Exception occured rootMethodStart {} ", e);
            BTMLog.logger.error("[rootMethodStart]- {} {} {} Type : {} URL_Pattern : {}",clazz,method,file, type, urlPatterns);
        }
        setCurrentMinfo(child);
        methodInfoCount++;
        return success;
    }

    /**
     * Creates a child of the current node and descends into it, after applying the long-running,
     * POJO, SQL, pointcut and recursion limits. Returns false only when the SQL limit is reached;
     * then no node is created and the current node is unchanged.
     */
    public boolean onMethodStart(String clazz, String method, String file,long time_st,  Map properties, String type) {

        boolean success = true;
        // TODO: for short cutting the long running requests by thread local clearing
        if (time_st-reqStartTime >= PropsManager.getMaxTracePeriod())
        {
            // Fires once a method starts at least the max trace period after the request started;
            // with start 1000 and period 60000, a method at 61000 triggers it. Clearing the thread
            // local happens on every such start, but the tracker is scheduled only the first time.
            RootTracer.pojoBlockLocal.remove();
            RootTracer.pojoBlockLocal.set(null);
            if (!isTracking)
            {
                isTracking = true;
                doTraceLongRunningRequest();
            }
        }
        // if POJO increment the invoke count
        if (type.equals("POJO"))
        {
            // With a limit of 500, the 500th POJO start and every later one clear the POJO block
            // thread local; the node is still created.
            pojoInvokeCount++;
            if(pojoInvokeCount >= PropsManager.getMaxTraceLines())
            {
                // Checks and over ride the thread local
                RootTracer.pojoBlockLocal.remove();
                RootTracer.pojoBlockLocal.set(null);
            }
        }
        else if (type.equals("SQL"))
        {
            // for limiting the SQL queries
            if(sqlInvokeCountPerBT >= PropsManager.getMaxSQLCountLimit())
            {
                // Checks and over ride the thread local
                RootTracer.sqlBlockLocal.remove();
                // Uses the count of SQL calls already recorded: with a limit of 100 and 100
                // recorded, the next SQL start returns false without a node.
                RootTracer.sqlBlockLocal.set(null);
                return false;
            }
        }
        else if (!MethodInfo.isFrontEndComponent(type))
        {
            // for limiting the pointcuts if URL doesnt have any front end components
            otherPointcutCount++;
            // Counts starts of types that are not front-end components; once the limit is reached
            // the flag is set and the warning logged on every further such start. getRootMinfo
            // must be non-null here.
            if (otherPointcutCount >= PropsManager.getOtherPointcutMethodLimit())
            {
                isPointcutLimitReached = true;
                BTMLog.logger.warn("Pointcut Limit is Reached for the URL : {} ", getRootMinfo().getRawURL());
            }
        }
        recursiveCount++;
        // When depth reaches the limit the request is taken out of the thread local, yet this
        // start still creates its node.
        if (recursiveCount >= PropsManager.getRecursionTraceLimit())
        {
            BTMLog.logger.warn("Unable to trace this request {} due to recursion So, removing the request from threadlocal",
                getRootMinfo().getRawURL());
            MethodEventProcessor.removeFromThreadLocal();
        }
        MethodInfo child = new MethodInfo(clazz, method, file, currentMinfo, methodInfoCount, childMap);
        child.setStartTime(time_st);
        child.setProperties(properties);
        child.setType(type);

        try {
            currentMinfo.addChildMinfo(child, childMap);
        }
        catch (Exception e) {
            BTMLog.logger.error("Exception onMethodStart...{}",e);
            BTMLog.logger.error("[onMethodStart]- {} {} {} Type : {} ",clazz,method,file, type);
        }

        setCurrentMinfo(child);
        // Any EXCEPTION node marks the whole request as an error URL.
        if(type.equals("EXCEPTION"))
            getRootMinfo().setErrorURL(true);
        methodInfoCount++;
        return success;
    }

    /**
     * Detaches the current node from its parent and makes the parent current. With hasChildren
     * true, the removed node's children are re-attached to the parent in order, so A → B → [C, D]
     * becomes A → [C, D]; with false they go with the removed node. Nothing happens when the
     * current node has no parent.
     */
    private void removeCurrentMinfo(boolean hasChildren) {

        MethodInfo minfoToRemove = null;
        if (currentMinfo.getParent() != null) {
            minfoToRemove = currentMinfo;
            setCurrentMinfo(currentMinfo.getParent());
            currentMinfo.removeChildMinfo(minfoToRemove, childMap);
            if ((hasChildren) && (!minfoToRemove.getChildMinfos().isEmpty())) {
                List childList = minfoToRemove.getChildMinfos();
                int countChildren = childList.size();
                for (int i = 0; i < countChildren; i++)
                {
                    // Child lists hold ids, so each child is resolved through childMap before it
                    // is re-attached.
                    long childId = ((Long) childList.get(i)).longValue();
                    MethodInfo child = childMap.get(childId);
                    currentMinfo.addChildMinfo(child, childMap);
                }
            }
            minfoToRemove = null;
        }
    }

    /**
     * Closes the current SQL node. A non-SQL current node is dropped at once. A wrapper, repeating
     * its parent's class and method or its SQL statement, is dropped, keeping an EXCEPTION child.
     * With a throwable, the call is either summarized past the error limit or kept with message
     * and partial stack trace. Always returns true.
     */
    public boolean sqlMethodEnd(boolean success, long time_end, Object objParam)
    {
        MethodInfo removeMinfoBody = null;
        String currentMethodType = currentMinfo.getType();
        // A null type does not take this early exit and is processed as SQL.
        if ((currentMethodType != null) &&(!currentMethodType.equalsIgnoreCase("SQL")))
        {
            removeCurrentMinfo(false);
            return true;
        }
        // End time must be set before the execution time is read on the next line.
        currentMinfo.setEndTime(time_end, success);
        double execTime = currentMinfo.getExecutionTime();
        boolean isSQLWrapperCall = false;
        // A wrapper needs a parent of the same type: same class and method, or a different class
        // running the same SQL statement.
        if (currentMinfo.getParent() != null)
        {
            MethodInfo parent = currentMinfo.getParent();
            String parentType = parent.getType();
            if ((currentMethodType != null) && (currentMethodType.equals(parentType)))
            {
                if (currentMinfo.getClassName().equals(parent.getClassName()))
                {
                    if (currentMinfo.getMethodName().equals(parent.getMethodName()))
                        isSQLWrapperCall = true;
                }
                else
                    isSQLWrapperCall = sqlWrapperClassCheck(currentMinfo);
            }
        }
        if (isSQLWrapperCall)
        {
            List childList = currentMinfo.getChildMinfos();
            if ((childList != null) && (childList.size() == 1))
            {
                // Takes the single child off both the wrapper's child list and childMap before
                // deciding whether to keep it.
                long childId = ((Long)childList.remove(0)).longValue();
                removeMinfoBody = childMap.remove(childId);
                if ((removeMinfoBody != null) && (removeMinfoBody.getType().equals("EXCEPTION")))
                {
                    // An EXCEPTION child is moved up to the wrapper's parent, which is then
                    // counted as a failed call for flow metrics.
                    MethodInfo parent = currentMinfo.getParent();
                    parent.addChildMinfo(removeMinfoBody, childMap);
                    updateErrorSQLCall(parent.getProperties(), execTime, true);
                }
            }
            removeCurrentMinfo(false);
        }else if (objParam != null) {
            // objParam is the throwable of a failed call and is cast to Throwable on the error
            // path.
            sqlErrorInvokeCount++;
            Map sqlProps = getCurrentMinfo().getProperties();
            // With an error limit of 5, the sixth failure is added to the per-URL error map and
            // its node dropped.
            if(sqlErrorInvokeCount > PropsManager.getMaxSQLErrorTraceCount()) {
                errorSqlLimitExceedDetailsMap = updateFastAndLimitExceedSQLDetails((String)sqlProps.get("jdbcUrl"),
                    execTime,(String)sqlProps.get("sqlStmt"),errorSqlLimitExceedDetailsMap,"[Error SQL Limit Exceed Details]");
                removeCurrentMinfo(false);
            } else {
                Throwable e = (Throwable) objParam;
                String sqlExceptionMsg = e.getMessage();
                updateErrorSQLCall(sqlProps, execTime, true);
                sqlProps.put("sqlError", sqlExceptionMsg);
                // extract only a limited number of stack trace lines
                String st = TraceUtils.partialSTEs2Str(e, PropsManager.getMaxExceptionLineCount());
                // The message and a stack trace cut to the maximum exception line count are stored
                // on the node, and the root is flagged as carrying an exception trace.
                setExceptionTraceAvailable(true);
                sqlProps.put("stackTrace", st);
                // Steps up without removing, so the failed SQL node stays in the tree.
                setCurrentMinfo(currentMinfo.getParent());
                updateAllSQLDetails(execTime);
            }
        }
        return true;
    }

    /**
     * Feeds a failed SQL call to flow metrics under "SQL#" + jdbcUrl + "_" + reqType, so "jdbc:x"
     * in a "Web" request gives "SQL#jdbc:x_Web". Errors are logged, not thrown.
     */
    private void updateErrorSQLCall(Map sqlProps, double execTime, boolean isError)  {
        if(collectFlowMetrics) {
            try {
                String endPoint = (String)sqlProps.get("jdbcUrl");
                String key = "SQL#"+endPoint+"_"+reqType;
                callDiagnosis.updateExternalCallDetails(key, execTime, isError);
            } catch (Exception e) {
                BTMLog.logger.error("Exception occured while updating Error SQL call Details for TFT {} ", e);
            }

        }
    }

    /**
     * Drops a POJO node faster than the method cutoff and splices its children up, returning true.
     * In learning mode fast methods are added to fastMethodMap up to its limit and slower ones
     * counted in methodCountMap. With a cutoff of 5, a time of 3 is dropped and 8 is kept.
     */
    private boolean pojoMethodExecutionCutOffProcess(double execTime){
        boolean value = false;
        if (LearningProperties.isLearningMode()) {
            String key = currentMinfo.getLearningKey();
            if (execTime < UPDManager.getMethExecCutOff()) {
                int sizeofFastMap;
                try {
                    sizeofFastMap = fastMethodMap.size();
                } catch (NullPointerException ne) {
                    fastMethodMap = new HashMap<String, String>();
                    sizeofFastMap = 0;
                }
                if (!(sizeofFastMap >= LearningProperties.getFastMethodLimit())) {
                    if (!fastMethodMap.containsKey(key)) {
                        fastMethodMap.put(key, " @ ");
                    }
                }
                removeCurrentMinfo(true);
                value = true;
            } else {
                fillMethodCountMap(key);
            }
        } else {
            if (execTime < UPDManager.getMethExecCutOff()) {
                removeCurrentMinfo(true);value =true;
            }
        }
        return value;
    }

    /**
     * Adds one to the count for key. Once the map holds the slow method limit of keys only
     * existing keys grow: with limit 2 and keys a and b, c is ignored while a goes from 1 to 2.
     */
    private void fillMethodCountMap(String key){
        Integer countValue;
        int sizeOfMethodCountMap;
        try {
            sizeOfMethodCountMap = methodCountMap.size();
        } catch (NullPointerException ne) {
            methodCountMap = new HashMap<String, Integer>();
            sizeOfMethodCountMap = 0;
        }
        countValue = methodCountMap.get(key);
        if (sizeOfMethodCountMap < LearningProperties.getSlowMethodLimit()) {
            if (countValue != null) {
                countValue += 1;
                methodCountMap.put(key, new Integer(countValue.intValue()));
            } else {
                methodCountMap.put(key, new Integer(1));
            }
        } else {
            if (countValue != null) {
                countValue += 1;
                methodCountMap.put(key, new Integer(countValue.intValue()));
            }
        }
    }

    /**
     * Same cutoff as for POJO nodes, but fast JDBC methods are not recorded in fastMethodMap.
     */
    private boolean jdbcMethodExecutionCutOffProcess(double execTime){
        boolean value = false;
        if (LearningProperties.isLearningMode()) {
            String key = currentMinfo.getLearningKey();
            if (execTime < UPDManager.getMethExecCutOff()) {
                removeCurrentMinfo(true);value =true;
            } else {
                fillMethodCountMap(key);
            }
        } else {
            if (execTime < UPDManager.getMethExecCutOff()) {
                removeCurrentMinfo(true);value =true;
            }
        }
        return value;
    }

    /**
     * Types in BTMUtils.OVERLOADED_MAPPING are never treated as overloaded. Any other node with
     * the same type, class and method as its parent is dropped together with its children, and
     * true is returned.
     */
    private boolean isOverLoadedMethod(String type){
        boolean value = false;
        if (BTMUtils.OVERLOADED_MAPPING.containsKey(type)) return value;
        if (currentMinfo.getParent() != null) {
            MethodInfo parent = currentMinfo.getParent();
            String parentType = parent.getType();
            if ((type.equals(parentType)) && (currentMinfo.getClassName().equals(
                parent.getClassName())) &&
                (currentMinfo.getMethodName().equals(parent.getMethodName()))) {
                value = true;
                removeCurrentMinfo(false);
            }
        }
        return value;
    }

    /**
     * Runs the POJO or JDBC cutoff first, then the overloaded check for every type; true means the
     * node is already gone.
     */
    private boolean isCutOffMethods(Type type,double execTime,String currentMethodType){
        switch(type) {
            case POJO :
                if(pojoMethodExecutionCutOffProcess(execTime)) return true;
                break;
            case JDBC :
                if(jdbcMethodExecutionCutOffProcess(execTime)) return true;
                break;
        }
        // Reached for all types, including POJO and JDBC nodes that survived the cutoff.
        if(isOverLoadedMethod(currentMethodType)) return true;
        return false;
    }

    /**
     * Closes the current node: sets its end time, lowers the depth, applies the cutoff checks,
     * then lets the flow or non-flow handler decide whether the node is kept. Always returns true.
     */
    public boolean onMethodEnd(boolean success, long time_end){

        String currentMethodType = currentMinfo.getType();
        // A node of type unknown, ignoring case, is dropped without an end time and without
        // lowering the depth.
        if ((currentMethodType != null) &&(currentMethodType.equalsIgnoreCase("unknown"))) {
            removeCurrentMinfo(false);
            return true;
        }

        Type type = null;
        // add prefix custom also if that doesnt work
        if(currentMethodType.indexOf("Custom_")>-1) {
            // Any type containing "Custom_", such as "Custom_Billing", is treated as CUSTOM.
            type = Type.CUSTOM ;
        } else {
            // The type must be a MAPPINGS key, because a null Type in the switch of
            // isCutOffMethods throws NullPointerException.
            type = (Type)MAPPINGS.get(currentMethodType);
        }
        currentMinfo.setEndTime(time_end, success);

        // After Metohd execution ends
        recursiveCount--;
        // The execution time comes from the end time just set on the node.
        double execTime = currentMinfo.getExecutionTime();
        if (isCutOffMethods(type, execTime, currentMethodType)) return true;

        if (collectFlowMetrics)
        {
            return onMethodEndWithFlowMetrics(success, time_end, type, execTime, currentMethodType);
        }
        else
        {
            return onMethodEndNoFlowMetrics(success, time_end, type, execTime, currentMethodType);
        }
    }

    private void updateSQLCallHelper(double execTime){
        String jdbcUrl = (String)currentMinfo.getProperties().get("jdbcUrl");
        String query = (String)currentMinfo.getProperties().get("sqlStmt");
        // SQL faster than the SQL cutoff goes into the fast map and its node is dropped.
        if (execTime < PropsManager.getSQLExecCutOff()) {
            fastSqlDetailsMap = updateFastAndLimitExceedSQLDetails(jdbcUrl,execTime,
                query,fastSqlDetailsMap,"[Fast SQL Details]");
            removeCurrentMinfo(false);
        } else {
            sqlInvokeCount++;
            // With a trace limit of 2, the third slow SQL call goes into the slow over-limit map
            // and its node is dropped; the first two stay in the tree.
            if(sqlInvokeCount > PropsManager.getMaxSQLTraceCount()) {
                slowSqlLimitExceedDetailsMap = updateFastAndLimitExceedSQLDetails(jdbcUrl,execTime,
                    query,slowSqlLimitExceedDetailsMap,"[Slow SQL Limit Exceed Details]");
                removeCurrentMinfo(false);
            } else {
                // Steps up to the parent so the slow SQL node stays in the tree, then adds it to
                // the ALL_SQL totals.
                setCurrentMinfo(currentMinfo.getParent());
                updateAllSQLDetails(execTime);

            }
        }
    }

    private boolean onMethodEndNoFlowMetrics(boolean success,long time_end,Type type,
                                             double execTime,String currentMethodType){

        // Decides per type whether the ended node is kept, by stepping to the parent, or dropped.
        switch(type) {
            case SQL :
                if (sqlWrapperClassCheck(currentMinfo)) {
                    removeCurrentMinfo(false);
                } else {
                    updateSQLCallHelper(execTime);
                }
                break;
            case HTTP :
                // An HTTP node always needs a parent here.
                String parentType = currentMinfo.getParent().getType();
                // Inside an HTTPStream parent, the parent is given the same properties map as the
                // HTTP node.
                if ((parentType != null) && (parentType.equals("HTTPStream"))) {
                    Map httpProps = currentMinfo.getProperties();
                    currentMinfo.getParent().setProperties(httpProps);
                }
                setCurrentMinfo(currentMinfo.getParent());
                break;
            case HTTPERRORSTREAM :
                // The node is kept but retyped as POJO with its properties cleared.
                currentMinfo.setType("POJO");
                getCurrentMinfo().setProperties(null);
                setCurrentMinfo(currentMinfo.getParent());
                break;
            case THREADJOIN :
                // A join that took no measurable time is dropped.
                if (execTime > 0)
                    setCurrentMinfo(currentMinfo.getParent());
                else
                    removeCurrentMinfo(false);
                break;
            case EHCACHE :
                // Summarized by method name and not kept as a node.
                updateEhCacheDetails(currentMinfo.getMethodName(),execTime);
                removeCurrentMinfo(false);
                break;
            default :
                setCurrentMinfo(currentMinfo.getParent());
                break;
        }
        return true;
    }

    /**
     * Like the non-flow handler, but outbound calls are also recorded in callDiagnosis under
     * "<TYPE>#<endpoint>_<reqType>" before stepping to the parent. Always returns true.
     */
    private boolean onMethodEndWithFlowMetrics(boolean success,long time_end,Type type,
                                               double execTime,String currentMethodType) {
        double incrementTime = 0;
        Map properties = currentMinfo.getProperties();
        String endPoint;

        String key;
        switch (type) {
            case SQL:
                if (sqlWrapperClassCheck(currentMinfo)) {
                    removeCurrentMinfo(false);
                    return true;
                }
                endPoint = (String) properties.get("jdbcUrl");
                // Recorded for flow metrics before updateSQLCallHelper, so fast and over-limit SQL
                // calls are counted there too.
                key = "SQL" + "#" + endPoint + "_" + reqType;
                callDiagnosis.updateExternalCallDetails(key, execTime, false);
                updateSQLCallHelper(execTime);
                break;
            case HTTP:
                String parentType = currentMinfo.getParent().getType();
                if ((parentType != null) && (parentType.equals("HTTPStream"))) {
                    Map httpProps = currentMinfo.getProperties();
                    currentMinfo.getParent().setProperties(httpProps);
                    incrementTime = 0;
                }
                setCurrentMinfo(currentMinfo.getParent());
                break;
            case HTTPERRORSTREAM:
                currentMinfo.setType("POJO");
                getCurrentMinfo().setProperties(null);
                setCurrentMinfo(currentMinfo.getParent());
                break;
            case THREADJOIN:
                if (execTime > 0)
                    setCurrentMinfo(currentMinfo.getParent());
                else
                    removeCurrentMinfo(false);
                break;
            case EHCACHE:
                updateEhCacheDetails(currentMinfo.getMethodName(),execTime);
                removeCurrentMinfo(false);
                break;
            case JMS:
                endPoint = (String) properties.get("TFT_KEY");
                key = "JMS" + "#" + endPoint + "_" + reqType;
                callDiagnosis.updateExternalCallDetails(key, execTime, success);
                setCurrentMinfo(currentMinfo.getParent());
                break;
            case WEBSERVICE:
                endPoint = (String) properties.get("TFT_KEY");
                // Uses the response JVM GUID when one has been set, else the TFT_KEY endpoint.
                String uniqueGUID = getResponseUniqueJvmGuid()==null?
                    endPoint:getResponseUniqueJvmGuid();
                key = "WEBSERVICE" + "#" + uniqueGUID + "_" + reqType;
                callDiagnosis.updateExternalCallDetails(key, execTime, success);
                setCurrentMinfo(currentMinfo.getParent());
                break;
            case HTTPSTREAM :
                // A stream nested in another stream only passes its properties up and records
                // nothing.
                parentType = currentMinfo.getParent().getType();
                if ((parentType != null) && (parentType.equals("HTTPStream"))) {
                    Map httpProps = currentMinfo.getProperties();
                    currentMinfo.getParent().setProperties(httpProps);
                    setCurrentMinfo(currentMinfo.getParent());
                    break;
                }
                // A successful stream is recorded as failed when an error was already captured for
                // its NODE_ORDER; otherwise that order is registered.
                if (success) {
                    String nodeOrder = (String) properties.get("NODE_ORDER");
                    if (callDiagnosis.isStreamErrorCaptured(nodeOrder))
                        success = false;
                    else
                        callDiagnosis.registerStreamNodeOrderErrorMap(nodeOrder);
                }
                // Scans itself and its ancestors for a WEBSERVICE node; calls under a web service
                // are not recorded as HTTP here.
                boolean hasParentAlwaysWebservice = checkParent(currentMinfo);
                endPoint = (String) properties.get("EXTURL");
                String uniqueGuid = null;
                // With a response GUID, a "UNIQUE_JVM_GUID#<EXTURL>_<guid>" entry is recorded with
                // time 0.
                if (getResponseUniqueJvmGuid() != null) {
                    key = "UNIQUE_JVM_GUID" + "#" + endPoint + "_" + getResponseUniqueJvmGuid();
                    callDiagnosis.updateExternalCallDetails(key, incrementTime, success);
                }

                if (!hasParentAlwaysWebservice) {
                    // httpResponseHeader must already exist, created by updateHTTPConnectionID,
                    // when a stream node ends here.
                    if (httpResponseHeader.containsKey(recentHTTPConnectID)) {
                        parentType = httpResponseHeader.get(recentHTTPConnectID);
                        if ((parentType != null) && parentType.equals("FOUND")) {
                            // Recorded only when the latest connection's header is FOUND and time
                            // was measured; marking it STORED stops a second stream end on that
                            // connection from recording again.
                            if (execTime > 0) {
                                uniqueGUID = getResponseUniqueJvmGuid() == null ?
                                    endPoint : getResponseUniqueJvmGuid();

                                key = "HTTP" + "#" + uniqueGUID + "_" + reqType;
                                callDiagnosis.updateExternalCallDetails(key, execTime,
                                    success, false);
                                // mark as stored so that the same connection is recorded only once
                                httpResponseHeader.put(recentHTTPConnectID, "STORED");
                            }
                        }
                    }
                }
                setCurrentMinfo(currentMinfo.getParent());
                break;
            case SAP :
                endPoint = (String) properties.get("ASHost");
                String systemNo = (String) properties.get("SystemNo");
                // The key joins ASHost and SystemNo: host "h1", system "00" and type "Web" give a
                // key ending "ABAP:h1::00_Web".
                key = "SAP JCO" + "#" + "ABAP" + ":" + endPoint + "::" + systemNo + "_" + reqType;
                callDiagnosis.updateExternalCallDetails(key, execTime, success);
                setCurrentMinfo(currentMinfo.getParent());
                break;
            case EJB_HIDE :
                if (properties != null) {
                    endPoint = (String) properties.get("ejbhost");
                    key = "EJB_HIDE" + "#" + endPoint + "_" + reqType;
                    callDiagnosis.updateExternalCallDetails(key, execTime, success);
                }
                setCurrentMinfo(currentMinfo.getParent());
                break;
            // endPoint must be set. A "-" endpoint is recorded with an empty endpoint and only on
            // success; inside an EMAIL parent the parent's execution time is used.
            case EMAIL :
                if (properties != null) {
                    endPoint = (String) properties.get("endPoint");
                    if (!endPoint.equals("-")) {
                        incrementTime = 0;
                        if (currentMinfo.getParent().getType().equals("EMAIL")) {
                            incrementTime = currentMinfo.getParent().getExecutionTime();
                        } else
                            incrementTime = execTime;
                        key = "EMAIL" + "#" + endPoint + "_" + reqType;
                        callDiagnosis.updateExternalCallDetails(key, incrementTime,
                            success);
                    } else {
                        if ((endPoint.equals("-")) && success) {
                            key = "EMAIL" + "#" + "" + "_" + reqType;
                            callDiagnosis.updateExternalCallDetails(key, execTime, success);
                        }
                    }
                }
                setCurrentMinfo(currentMinfo.getParent());
                break;
            // Recorded under "LDAP#" + endPoint + "_" + reqType with the node's execution time.
            case LDAP :
                if (properties != null) {
                    endPoint = (String) properties.get("endPoint");
                    incrementTime = 0;
                    if (currentMinfo.getParent().getType().equals("LDAP")) {
                        incrementTime = execTime;
                    } else
                        incrementTime = execTime;
                    key = "LDAP" + "#" + endPoint + "_" + reqType;
                    callDiagnosis.updateExternalCallDetails(key, incrementTime, success);
                }
                setCurrentMinfo(currentMinfo.getParent());
                break;
            case RMI :
                endPoint = (String) properties.get("host");
                key = "RMI" + "#" + endPoint + "_" + reqType;
                callDiagnosis.updateExternalCallDetails(key, execTime, success);
                setCurrentMinfo(currentMinfo.getParent());
                break;
            case CUSTOM :
                // Recorded only when the custom pointcut has a non-empty display name.
                String displayName = EgCustomPointCutManager.getInstance().getCustomPointCutDisplayName(currentMethodType);
                if (displayName != null && displayName.length() > 0) {
                    key = "Custom_" + "#" + displayName + "_" + reqType;
                    callDiagnosis.updateExternalCallDetails(key, execTime, success);
                    displayName = null;
                }
                setCurrentMinfo(currentMinfo.getParent());
                break;
            default :
                setCurrentMinfo(currentMinfo.getParent());
                break;
        }
        return true;
    }

    /**
     * Walks from the node up its parent chain, the node included, and returns true at the first
     * WEBSERVICE type. Stops at a null parent or after 150 nodes; the stack never holds more than
     * one node. Each visited node must have a non-null type.
     */
    private boolean checkParent(MethodInfo methodInfo)
    {
        boolean hasParentAlwaysWebservice = false;
        Stack<MethodInfo> stack = new Stack<MethodInfo>();
        stack.push(methodInfo);
        int ticks = 0;
        while (!stack.isEmpty() && ticks < 150) {
            ticks++;
            MethodInfo node = stack.pop();
            if(node != null){
                if (node.getType().equals("WEBSERVICE")) {
                    hasParentAlwaysWebservice = true;
                    break;
                }
                stack.push(node.getParent());
            }
        }
        return hasParentAlwaysWebservice;
    }

    /**
     * Adds one call and its time to the entry for jdbcUrl, e.g. {2, 30.0} plus a 5.0 call gives
     * {3, 35.0}. A null map is created here, so callers must store the returned map. Also updates
     * the ALL_SQL totals.
     */
    private HashMap updateFastAndLimitExceedSQLDetails(String jdbcUrl,double execTime,String query,HashMap<String, double[]> map,String name ) {
        BTMLog.logger.debug("{} : {} Time: {} Query: {} GUID: {} ",name,jdbcUrl,execTime,query,getReqGUID());
        try {
            double[] timeArray = map.get(jdbcUrl);
            if (timeArray == null) {
                map.put(jdbcUrl, new double[] { 1, execTime });
            } else {
                timeArray[0] += 1.0;
                timeArray[1] += execTime;
            }
        } catch (NullPointerException ne) {
            // Reached on the first call for a given map, which is still null.
            map = new HashMap<String, double[]>();
            map.put(jdbcUrl, new double[] { 1, execTime });
        }
        updateAllSQLDetails(execTime);
        return map;
    }

    private void updateAllSQLDetails(double execTime) {
        //timeArray[0]==> Count, timeArray[1]==> execution Time
        try {
            sqlInvokeCountPerBT++; // to limit the SQl
            // The count is raised before the lookup, so it also counts the first call that creates
            // the map.
            double[] timeArray = allSqlDetailsMap.get("ALL_SQL");
            timeArray[0] += 1.0;
            timeArray[1] += execTime;
        } catch (NullPointerException ne) {
            allSqlDetailsMap = new HashMap<String, double[]>(1);
            allSqlDetailsMap.put("ALL_SQL", new double[] { 1, execTime });
        }
    }

    /**
     * Keeps {count, total time} per name, creating the map on first use; errors are logged and
     * swallowed.
     */
    public void updateEhCacheDetails(String cacheCatogory,double execTime) {
        try {
            double[] timeArray = null;
            if(ehCacheDetailsMap == null) {
                ehCacheDetailsMap = new HashMap();
            }
            if(ehCacheDetailsMap.containsKey(cacheCatogory)) {
                timeArray = (double [])ehCacheDetailsMap.get(cacheCatogory);
                timeArray[0] += 1.0;
                timeArray[1] += execTime;
            } else {
                timeArray = new double[] { 1.0,execTime };
                ehCacheDetailsMap.put(cacheCatogory, timeArray);
            }
        } catch(Exception e) {
            BTMLog.logger.error(" [updateEhCacheDetails] Exception while calculating Ehcache details.. {} ",e);
        }
    }

    /**
     * Records the request's own JMS entry under its TFT_KEY; callDiagnosis exists only with flow
     * metrics, which is how onEnd calls it.
     */
    public void computeJmsEntryDetails(long execTime, boolean status) {
        String endPoint = (String) getRootMinfo().getProperties().get("TFT_KEY");
        String key = "JMS_ENTRY" + "#" + endPoint + "_" + reqType;
        callDiagnosis.updateExternalCallDetails(key, execTime, status);
    }

    /**
     * True when the node and its parent both have an sqlStmt and the two are equal ignoring case;
     * the parent must be non-null when the node has one.
     */
    private boolean sqlWrapperClassCheck(MethodInfo minfo) {
        boolean isMinfoSQLWrapper = false;
        Map muraChildProps = minfo.getProperties();
        if ((muraChildProps != null) && (muraChildProps.containsKey("sqlStmt"))) {
            Map muraParentProps = minfo.getParent().getProperties();
            if ((muraParentProps != null) && (muraParentProps.containsKey("sqlStmt"))) {
                if (((String) muraChildProps.get("sqlStmt"))
                    .equalsIgnoreCase((String) muraParentProps.get("sqlStmt")))
                    isMinfoSQLWrapper = true;
            }
        }
        return isMinfoSQLWrapper;
    }

    private void doTraceLongRunningRequest() {
        // create new LongRunningTracker with the pojo and sql block count and start the scheduler
        BTMPojoBoolean pojoBlock = RootTracer.pojoBlockLocal.get();
        BTMSqlBoolean sqlBlock = RootTracer.sqlBlockLocal.get();

        trackerThread = new LongRunningTrackerThread(this, pojoBlock, sqlBlock, Thread.currentThread());
        String patternsMatched = getRootMinfo().getUrlPatternsMatched();
        // The delay is the stalled threshold for the key-transaction flag and the root's matched
        // URL patterns, in milliseconds; the task runs once.
        long delay = (long)PropsManager.getThreshold(keyTransactionRequest, patternsMatched).getStalledThreshold(); // in ms
        scheduledFuture = EgScheduledThreadPoolExecutor.getExecutor().
            schedule(trackerThread, delay, TimeUnit.MILLISECONDS);
        BTMLog.logger.trace("Tracing begin for long running request of {} & request started @ {} ", reqGUID, reqStartTime);
    }

    //Tries to remove from schdeuled executor pool
    public void removeFromScheduledThreadPoolExecutor()
    {
        // Does nothing when no tracker is scheduled or it has already run.
        if(scheduledFuture != null && trackerThread != null) {
            if (scheduledFuture.isDone()) {
                return;
            }
            // cancel(true) may interrupt the task if it is running; only a successful cancel takes
            // the object out of the thread local.
            boolean removeFromPool = scheduledFuture.cancel(true);
            long remainingTime  = scheduledFuture.getDelay(TimeUnit.MILLISECONDS);
            if (removeFromPool) {
                BTMLog.logger.trace("Tracing removed for long running request of {} & request started @ {} & remaining time {}", reqGUID, reqStartTime, remainingTime);
                MethodEventProcessor.removeObjectFromThreadLocal();
            }else {
                BTMLog.logger.warn("Could Not be Removed the RequestIdentifier Object from " +
                    "EgScheduledThreadPoolExecutor: {} removeFromPool :{}  {}", this, removeFromPool, remainingTime);
            }
        }
        // Cleared in every case; as isTracking stays set, the tracker is not scheduled again.
        scheduledFuture = null;
        trackerThread = null;
    }

    public Object getObjectFromEntryAndSQLTracker(Object key) {
        return entryAndSQLtrackerMap.get(key);
    }

    public void addObjectToEntryAndSQLTracker(Object javaClass) {
        try {
            // After freeMemory the map is null; the NullPointerException from put is caught, so
            // the call does nothing.
            entryAndSQLtrackerMap.put(javaClass, dummyIntVal);
        }catch (NullPointerException e) {
            //  Need to check the conditon
        }
    }

    public MethodInfo getObjectFromPOJOExceptionTracker(Object key) {
        return POJOExceptionTracker.get(key);
    }

    public void removeObjectFromPOJOExceptionTracker(Object javaClass){
        POJOExceptionTracker.remove(javaClass);
    }

    public void addObjectToPOJOExceptionTracker(Object javaClass, MethodInfo minfo){
        try {
            // After freeMemory the map is null and the call does nothing, as above.
            POJOExceptionTracker.put(javaClass, minfo);
        }catch (NullPointerException e) {
            //  Need to check the conditon
        }
    }

    public boolean isPointcutLimitReached(){

        return isPointcutLimitReached;
    }

    /**
     * Shares the pointcut-limit flag: begin sets it, and endHTTPStatus clears it even when the
     * limit had been reached.
     */
    public void beginHTTPStatus()
    {
        isPointcutLimitReached = true;
    }

    public void endHTTPStatus()
    {
        isPointcutLimitReached = false;
    }

    public boolean isCodeFound(){
        // True only when a status code was recorded for the latest HTTP connection; both maps
        // exist once that id is set.
        if (recentHTTPConnectID != null && httpResponseCodes.containsKey(recentHTTPConnectID))
            return true;
        return false;
    }

    public boolean isResponseJVMGuidCollected(){
        // True once a response JVM GUID has been stored for the latest HTTP connection.
        if (recentHTTPConnectID!= null && httpResponseHeader.containsKey(recentHTTPConnectID))
            return true;
        return false;
    }
    /**
     * Drops references to per-request helpers and lookups. childMap, rootProps and the SQL summary
     * maps are left in place; recordEndTime and the thread timing getters need threadDiagnosis, so
     * they must be called before this.
     */
    public void freeMemory()
    {
        if (entryAndSQLtrackerMap != null)
            entryAndSQLtrackerMap.clear();
        entryAndSQLtrackerMap = null;
        POJOExceptionTracker = null ;
        methodCountMap = null;
        fastMethodMap = null;
        reqType = null;
        httpCallCounter = null;
        threadCallCounter = null;
        icMeasureData = null;
        threadDiagnosis = null;
        redisCommandQueue = null;
        noSQLDetails = null;
        httpResponseCodes = null;
        httpResponseHeader = null;
        responseObject = null;
        writerObject = null;
        outputStreamObject = null;
        templateBuilder = null;
        prepareOrCallableStmtQuery = null;
        jmsSessionTable = null;

    }

    public boolean isKeyTransactionRequest()
    {
        return keyTransactionRequest;
    }

    public boolean isAjaxRequest() {

        return isAjaxRequest;
    }

    public void setAjaxRequest(boolean ajaxRequest) {

        isAjaxRequest = ajaxRequest;
    }

    public long getRequestStartTime() {
        return reqStartTime;
    }

    public String getAutoRumFirstServlet() {
        return autoRumFirstServlet;
    }

    /**
     * Stores both the first servlet name and the response object.
     */
    public void setAutoRumFirstServlet(String autoRumFirstServlet,Object responseObject) {
        this.autoRumFirstServlet = autoRumFirstServlet;
        this.responseObject = responseObject;
    }

    public void setExceptionBottomFQCN(String exceptionBottomFQCN)
    {
        this.exceptionBottomFQCN = exceptionBottomFQCN;
    }

    public void setExceptionRootFQCN(String exceptionRootFQCN)
    {
        this.exceptionRootFQCN = exceptionRootFQCN;
    }

    public void setResponseObject(Object responseObject) {
        this.responseObject = responseObject;
    }

    public Object getResponseObject() {

        return responseObject;
    }

    public Object getWriterObj() {
        return writerObject;
    }

    public void setWriterObj(Object writerObject) {
        this.writerObject = writerObject;
    }

    public Object getOutputStreamObject() {
        return outputStreamObject;
    }

    public void setOutputStreamObject(Object responseSObj) {
        this.outputStreamObject = responseSObj;
    }

    public boolean isInjectRumScript() {
        return injectRumScript;
    }

    public void setInjectRumScript(boolean injectRumScript) {
        this.injectRumScript = injectRumScript;
    }

    public boolean isAlreadyRumScriptInjected() {
        return alreadyRumScriptInjected;
    }

    public void setAlreadyRumScriptInjected() {
        this.alreadyRumScriptInjected = true;
    }

    /**
     * Clears the first servlet whatever the argument.
     */
    public void setRequestForwarded(boolean isRequestForwarded) {
        this.autoRumFirstServlet=null;
    }
    public HtmlTagChecker.TAGS getTags() {
        return enumTags;
    }

    public void setTags(HtmlTagChecker.TAGS enumTags) {
        this.enumTags = enumTags;
    }
    public ContentType getContentType() {
        return contentType;
    }
    public StringBuilder getTemplateBuilder() {
        return templateBuilder;
    }
    /**
     * Replaces any earlier builder with one holding the given content.
     */
    public void createNewTemplateBuilder(String originalContent) {
        templateBuilder = new StringBuilder(originalContent);
    }

    public void setContentType(ContentType contentType,String contentTypeString) {
        this.contentType = contentType;
        this.contentTypeString = contentTypeString;
    }
    public String getContentTypeString() {
        return contentTypeString;
    }

    // Thread Diagnosis public methods
    public void recordEndTime()
    {
        // Takes the end snapshot matching the one taken at construction.
        threadDiagnosis.recordTimings(false);
    }

    public  long getThreadCPUTime()
    {
        return threadDiagnosis.getCPUTime();
    }

    public  long getThreadBlockedTime()
    {
        return threadDiagnosis.getBlockedTime();
    }

    public  long getThreadWaitedTime()
    {
        return threadDiagnosis.getWaitedTime();
    }

    public void addPrepareOrCallableStmtQuery(Object stmt, String query) {
        if(stmt != null) {
            try {
                // A null statement is ignored; the map is created on the first add.
                prepareOrCallableStmtQuery.put(stmt, query);
            } catch(NullPointerException e) {
                prepareOrCallableStmtQuery = new HashMap<Object, String>();
                prepareOrCallableStmtQuery.put(stmt, query);
            }
        }
    }

    public String getPrepareOrCallableStmtQuery(Object stmt) {
        if(stmt != null) {
            try {
                // Returns "-" for a null statement, an unknown one, or before anything was added.
                String query = prepareOrCallableStmtQuery.get(stmt);
                if(query != null) {
                    return query;
                }
                return "-";
            } catch(Exception e) {
                return "-";
            }
        }
        return "-";
    }

    public void removePrepareOrCallableStmtQuery(Object stmt) {
        if(stmt != null) {
            try {
                prepareOrCallableStmtQuery.remove(stmt);
            } catch(Exception e) {
                // Do nothing
            }
        }
    }

    public void addProviderName(Object session, String user) {
        if(session != null) {
            try {
                // Shares jmsSessionTable with addJMSDetails; the map is created on the first add.
                jmsSessionTable.put(session, user);
            } catch(NullPointerException e) {
                jmsSessionTable =  new HashMap<Object, Object>();
                jmsSessionTable.put(session, user);
            }
        }
    }

    public String getProviderName(Object session) {
        if(session != null) {
            try {
                // A session stored by addJMSDetails fails this String cast, which is caught, so
                // "-" is returned.
                String user = (String) jmsSessionTable.get(session);
                if(user != null) {
                    return user;
                }
                return "-";
            } catch(Exception e) {
                return "-";
            }
        }
        return "-";

    }

    public void removeObjectFromTable(Object obj) {
        try {
            // Does nothing when the table was never created.
            jmsSessionTable.remove(obj);
        } catch(Exception e) {
            // do nothing
        }
    }

    public void addJMSDetails(Object session, String[] values) {
        if(session != null) {
            try {
                jmsSessionTable.put(session, values);
            } catch(NullPointerException e) {
                jmsSessionTable =  new HashMap<Object, Object>();
                jmsSessionTable.put(session, values);
            }
        }
    }

    public String[] getJMSDetails(Object session) {
        String[] values = null;
        if(session != null && jmsSessionTable != null) {
            // Returns null for a null session or before the table exists.
            values = (String[]) jmsSessionTable.get(session);
        }
        return values;
    }

    public boolean is404Code() {
        if (statusCode == 404)
            return true;
        return false;
    }

    public void setStatusCode(int status_code) {
        statusCode = status_code;
    }
    public void setStatusMessage(String message) {
        // rootProps must already be set by rootMethodStart.
        rootProps.put("STATUS_MESSAGE",message);
    }

    public String[] getNoSQLConnectionDetails(Object connectObj) {
        String[] value = null;
        if(noSQLDetails != null) {
            value = noSQLDetails.get(connectObj);
        }
        return value;
    }

    public void addNoSQLConnectionDetails(Object connectObj, String[] actualValue) {
        if(noSQLDetails == null){
            noSQLDetails = new HashMap<Object, String[]>();
        }
        // A second add for the same connection replaces the earlier details.
        noSQLDetails.put(connectObj, actualValue);
    }

    public String getLdapDetails(Object connectObj) {
        String[] value = null;
        value = getNoSQLConnectionDetails(connectObj);
        if(value == null) {
            return null;
        }
        // LDAP details are one-element arrays, so the first element is the value.
        return value[0];
    }

    public void addLdapDetails(Object connectObj, String actualValue) {

        addNoSQLConnectionDetails(connectObj, new String[]{actualValue});
    }

    /**
     * Commands are queued in order and read back first in, first out.
     */
    public void addRedisCommandDetails(RedisCommandInfo redisCmdInfo) {
        if(redisCommandQueue == null) {
            redisCommandQueue = new LinkedList<RedisCommandInfo>();
        }
        redisCommandQueue.add(redisCmdInfo);
    }

    public Map getRedisCommandDetails() {
        if(redisCommandQueue != null) {
            // Takes the oldest command; once the queue exists it must not be empty, as a null
            // entry is dereferenced. Details read "db#cmd", so db "0" and "GET" give "0#GET".
            RedisCommandInfo cmdInfo = redisCommandQueue.poll();
            String redisIP = cmdInfo.getRedisHost();
            String port = cmdInfo.getRedisPort();
            String dbIndex = cmdInfo.getRedisDB();
            String cmd = cmdInfo.getRedisCmd();
            StringBuilder sbr = new StringBuilder();
            sbr.append(dbIndex).append("#").append(cmd);
            Map redisdetails = new HashMap();
            redisdetails.put("redisIP",redisIP);
            redisdetails.put("redisPort",port);
            redisdetails.put("redisDetails",sbr.toString());
            return redisdetails;
        }
        return null;
    }

    public Map getRedisCommandDetails(boolean isPipeline) {
        if(redisCommandQueue != null) {
            RedisCommandInfo cmdInfo = redisCommandQueue.poll();
            String redisIP = cmdInfo.getRedisHost();
            String port = cmdInfo.getRedisPort();
            String dbIndex = cmdInfo.getRedisDB();
            String cmd = cmdInfo.getRedisCmd();
            StringBuilder sbr = new StringBuilder();
            // Drains the whole queue, using host and port of the first command; "SET" then "GET"
            // on db "0" give "0#SET,0#GET,".
            sbr.append(dbIndex).append("#").append(cmd).append(",");
            while(!redisCommandQueue.isEmpty()) {
                cmdInfo = redisCommandQueue.poll();
                String tempDbIndex = cmdInfo.getRedisDB();
                String tempCmd = cmdInfo.getRedisCmd();
                sbr.append(tempDbIndex).append("#").append(tempCmd).append(",");
            }
            Map redisdetails = new HashMap();
            redisdetails.put("redisIP",redisIP);
            redisdetails.put("redisPort",port);
            redisdetails.put("redisDetails",sbr.toString());
            return redisdetails;
        }
        return null;
    }

    public void updateHTTPConnectionID()
    {
        if (currentMinfo!= null)
        {
            String type =  currentMinfo.getType();
            // Only an HTTP current node becomes the latest connection; the status maps are created
            // once and kept.
            if (type != null && type.equals("HTTP"))
            {
                recentHTTPConnectID = currentMinfo.getId();
                if (httpResponseCodes == null || httpResponseHeader == null){
                    httpResponseCodes = new HashMap<Long, String>();
                    httpResponseHeader = new HashMap<Long, String>();
                }
            }
        }
    }

    public void updateHTTPResponseJVMGuidDetails(String responseUniqueJvmGuid)
    {
        // recentHTTPConnectID must have been set by updateHTTPConnectionID, since it is unboxed
        // here.
        if (recentHTTPConnectID > 0)
        {
            MethodInfo info = childMap.get(recentHTTPConnectID);
            if (info != null){
                Map properties = info.getProperties();
                if (properties != null)
                {
                    // The GUID is written as the node's TFT_KEY; String.valueOf turns null into
                    // "null".
                    properties.put("TFT_KEY", String.valueOf(responseUniqueJvmGuid));
                    // FOUND lets the HTTPStream end later record this connection under flow
                    // metrics.
                    httpResponseHeader.put(recentHTTPConnectID, "FOUND");
                    BTMLog.logger.info("HTTP Response UNIQUE JVM GUID code for the {} is collected & props are {} ", getReqGUID(), properties);
                }
            }
        }
    }

    public void updateHTTPStatusCode(int statusCode, String statusMessage){
        if (recentHTTPConnectID > 0){
            MethodInfo info = childMap.get(recentHTTPConnectID);
            if (info != null){
                Map properties = info.getProperties();
                if (properties != null)
                {
                    properties.put("SC", String.valueOf(statusCode));
                    // Taking a message marks the outbound call as an error for any code.
                    isErrorOutBoundHTTP = true;
                    if (statusMessage != null)
                    properties.put("RM",statusMessage);
                    // Marks the latest connection's code as found, which isCodeFound reports.
                    httpResponseCodes.put(recentHTTPConnectID, "FOUND");
                    BTMLog.logger.info("HTTP Response code for the {} is updated the code : {} & props are {} ", getReqGUID(), statusCode, properties);
                }
            }
        }
    }

    public void updateHTTPStatusCode(int statusCode){
        if (recentHTTPConnectID > 0){
            MethodInfo info = childMap.get(recentHTTPConnectID);
            if (info != null){
                Map properties = info.getProperties();
                if (properties != null)
                {
                    // Unlike the overload with a message, this does not set the outbound error
                    // flag.
                    properties.put("SC", String.valueOf(statusCode));
                    httpResponseCodes.put(recentHTTPConnectID, "FOUND");
                    BTMLog.logger.info("HTTP Response code for the {} is updated the code : {} & props are {} ", getReqGUID(), statusCode, properties);
                }
            }
        }
    }

    // Updates the status code on the current method info
    public void updateApacheHTTPStatusCode(int statusCode){
        // Writes to the current node rather than the latest HTTP connection, and does not mark
        // httpResponseCodes.
        MethodInfo info = currentMinfo;
        if (info != null){
            Map properties = info.getProperties();
            if (properties != null)
            {
                properties.put("SC", String.valueOf(statusCode));
                BTMLog.logger.info("HTTP Response code for the {} is updated the code : {} & props are {} ", getReqGUID(), statusCode, properties);
            }
        }
    }

    public String getResponseUniqueJvmGuid() {
        return responseUniqueJvmGuid;
    }

    public void setResponseUniqueJvmGuid(String responseUniqueJvmGuid) {
        this.responseUniqueJvmGuid = responseUniqueJvmGuid;
    }

    public void updateApacheHTTPStatusCode(int statusCode, String statusMessage){
        MethodInfo info = currentMinfo;
        if (info != null){
            Map properties = info.getProperties();
            if (properties != null)
            {
                properties.put("SC", String.valueOf(statusCode));
                // Taking a message marks the outbound call as an error for any code.
                isErrorOutBoundHTTP = true;
                if (statusMessage != null)
                    properties.put("RM",statusMessage);
                BTMLog.logger.info("HTTP Response code for the {} is updated the code : {} & props are {} ", getReqGUID(), statusCode, properties);
            }
        }
    }

    public boolean isErrorOutBoundHTTP(){
       return isErrorOutBoundHTTP ;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public boolean isReadCause()
    {
        return isReadCause;
    }

    public boolean isExpWithStackTraceCountLimitReached() {
        return isExpWithStackTraceCountLimitReached;
    }

    public void setExpWithStackTraceCountLimitReached(boolean value) {
        isExpWithStackTraceCountLimitReached = value;
    }

    public boolean isExpFQENCountLimitReached() {
        return isExpFQENCountLimitReached;
    }

    public void setExpFQENCountLimitReached(boolean value) {
        isExpFQENCountLimitReached = value;
    }

    public int getTotalExceptionCount() {
        return totalExceptionCounter;
    }

    public void incrementTotalExceptionCounter() {
        totalExceptionCounter++;
    }

    public int getTotalExceptionWithStackCount() {
        return exceptionWithStackCounter;
    }

    public void incrementExceptionWithStackCounter() {
        exceptionWithStackCounter++;
    }

    public int getTotalFQExceptionCount() {
        return exceptionFQENCounter;
    }

    public void incrementFQExceptionCounter() {
        exceptionFQENCounter++;
    }

    public void setExceptionTraceAvailable(boolean bool) {
        // Stores a Boolean in the root properties; rootProps must already be set.
        rootProps.put("ExceptionTrace",bool);
    }

    public boolean isFrontExceptionAvailable() {
        return isFrontExceptionAvailable;
    }

    public void setFrontExceptionAvailable(boolean frontExceptionAvailable) {
        isFrontExceptionAvailable = frontExceptionAvailable;
    }


    /**
     * Copies the tree, SQL and Ehcache summaries, exception details and flow results into the root
     * properties. The fast SQL map is published under "Fast_Method_Map".
     */
    void onEnd() {
        rootProps.put("CHILD_MAP", childMap);
        rootProps.put("STATUS","-");
        if(fastSqlDetailsMap != null) {
            rootProps.put("Fast_Method_Map",fastSqlDetailsMap);
        }
        if(slowSqlLimitExceedDetailsMap != null) {
            rootProps.put("Slow_Exceed_Sql_Limit_Map",slowSqlLimitExceedDetailsMap);
        }
        if(errorSqlLimitExceedDetailsMap != null) {
            rootProps.put("Error_Exceed_Sql_Limit_Map",errorSqlLimitExceedDetailsMap);
        }
        if(ehCacheDetailsMap != null) {
            rootProps.put("EHCACHE_DETAILS",ehCacheDetailsMap);
        }
        if(exceptionList != null)
            rootProps.put("JAVA_EXCEPTION_DETAILS", exceptionList);
        if(exceptionRootFQCN != null)
            rootProps.put("JAVA_EXCEPTION_FQCN_ROOT", exceptionRootFQCN);
        if(exceptionBottomFQCN != null)
            rootProps.put("JAVA_EXCEPTION_FQCN_BOTTOM", exceptionBottomFQCN);

        if(allSqlDetailsMap != null) {
            // Any recorded SQL marks the root as having SQL and publishes the ALL_SQL {count,
            // time} array.
            getRootMinfo().setSQLPresent(true);
            rootProps.put("SlowSQLTime", allSqlDetailsMap.get("ALL_SQL"));
        }

        if (totalExceptionCounter != 0)
        {
            // Calls without stack or name: total 10, 3 with stack and 4 by name give 3.
            long exceptionWithoutStackCounter = getTotalExceptionCount() -
                (getTotalExceptionWithStackCount() + getTotalFQExceptionCount());
            rootProps.put("ExceededExceptionCountDetails", exceptionWithoutStackCounter);
        }

        if (isCollectFlowMetrics())
        {
            // Type comes from the rootMinfo field, while time and error state come from the
            // childMap root.
            String rootType = rootMinfo.getType();
            // A JMS-entry root records its own entry before the self-node time is computed.
            if(rootType.equals("JMS_ENTRY")){
                computeJmsEntryDetails(getRootMinfo().getExecutionTime(), getRootMinfo().isErrorURL());
            }
            Map transaction_Flow = callDiagnosis.computeSelfNodeTime(getRootMinfo().getExecutionTime(), getRootMinfo().isErrorURL(), rootType);
            if (transaction_Flow != null)
                rootProps.put("TRANSACTION_FLOW_DETAILS", transaction_Flow);
        }
        // The time zone is read from the discovery database table on every call.
        rootProps.put("TimeZone",BTMDiscovery.getDataBaseHT().get("TimeZone"));

    }

    /**
     * Content type found for the response: UNKNOWN is neither found nor HTML, TEXT_HTML is both,
     * NOT_TEXT_HTML is found but not HTML.
     */
    public enum ContentType {
        UNKNOWN {
            @Override
            public boolean isContentTypeFound() {
                return false;
            }

            @Override
            public boolean isTextHtml() {
                return false;
            }
        },
        TEXT_HTML {
            @Override
            public boolean isContentTypeFound() {
                return true;
            }

            @Override
            public boolean isTextHtml() {
                return true;
            }
        },
        NOT_TEXT_HTML {
            @Override
            public boolean isContentTypeFound() {
                return true;
            }

            @Override
            public boolean isTextHtml() {
                return false;
            }
        };

        public abstract boolean isContentTypeFound();
        public abstract boolean isTextHtml();
    }
}
