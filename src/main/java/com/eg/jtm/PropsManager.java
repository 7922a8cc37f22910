/*
 * PropsManager keeps one static Properties table, BTMProps, that it seeds with defaults, overlays
 * from config.props, btmOther.props and values pushed in memory, and then parses into the static
 * fields that the getters expose. Values reach it by two paths: file loading (initProps, then
 * loadPropsFromFile, then applyBTMProps), and a positional list pushed by a test, handled by
 * handlePropChangesFromTest, which writes each changed value into BTMProps before calling its
 * setter. Per-pattern slow and stalled thresholds are read from threshold.props into two
 * concurrent maps, and getThreshold falls back to a global threshold when a pattern has none.
 * EG_BTM_HOME has to be set, and setPropFileNames run, before any loader or writer, because every
 * path here starts from that directory.
 */
package com.eg.jtm;

import com.eg.agent.trace.utils.CustomConfigurationManager;
import com.eg.agent.ux.MeasureUtil;
import com.eg.jtm.discovery.ServerList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the BTM properties read from the props files or pushed by the agent
 * and keeps the internal variables derived from them up to date.
 */
public class PropsManager
{
	public static final String	requestIDSep = " @ ";
    // Default maximum number of URLs per test period
    private static final int defaultLimit = 10;
    /**
     * Per-test-period caps on reported URLs, set by setMaxSlowURLs and its siblings; each falls
     * back to 10 when its value cannot be parsed as an int.
     */
    private static int Max_Slow_URLs = defaultLimit;
    private static int Max_Error_URLs = defaultLimit;
    private static int Max_Healthy_URLs = defaultLimit;
    private static int Max_Stalled_URLs = defaultLimit;

    // By default, the method execution cutoff time is 1/4 of a second
    private static double Meth_Exec_CutOff = 250;
    /**
     * Cutoff in milliseconds used by getSQLExecCutOff; a non-numeric value in setSqlExecCutOff
     * restores 10.
     */
    private static double Sql_Exec_CutOff = 10;

   // By default, healthy URLs are not traced
    private static boolean TraceHealthyURL = false;

    /**
     * Base directory for every props file path built here; each path is this value plus
     * File.separatorChar plus a file name.
     */
    public static String EG_BTM_HOME = "";

    /**
     * Taken from REQUEST_INVOKE_COUNT in updateOtherBTMProps; any value that is not both positive
     * and equal to the current one replaces it, including zero or negative values.
     */
    private static long requestInvokeCount = 100l;
    /**
     * Stays "NONE" until setValidJvmGUID finds a GUID; assignJvmGUID treats this value, compared
     * case-insensitively, as absent and generates a DISCOVER_ME_ GUID.
     */
    private static String JVM_GUID = "NONE";
    /**
     * Null until updateOtherBTMProps runs, which sets the configured REMOTE_HEADER_ADDRESS value,
     * or X-Forwarded-For when that value is missing or empty.
     */
    private static String REMOTE_ADDRESS_HEADER_NAME = null;
    
    // Default BTM Port is -1
    public static int BTM_Port = -1;
    public static int prev_BTM_Port = -1;
    public static InetAddress DesigAgtInetAddr;
    public static boolean useDesigAgtOnly = false;


    // Flags for changes to the BTM port, measurement period or designated agent
    public static boolean portChanged = false;
    public static boolean measPeriodChanged = false;
    public static boolean desigAgtChanged = false;
    
   // Whether the full test configuration is to be requested from the agent
   private static volatile boolean requestConfigFromAgent = true;

   //Basic Slow pattern URL threshold
   // It will be overriden by Test Props once BTM talks to the RA
   // By default, any URL that takes longer than 4 seconds is slow
   private static double Slow_URL_Threshold = 4000;
   /**
    * Measurement period in milliseconds; setEgMeasPeriod converts the seconds value it receives,
    * and the field is 0 until the first successful call.
    */
   private static long egMeasPeriod;
   /**
    * Ten times egMeasPeriod; it is recomputed only on the old-model branch of setEgMeasPeriod, so
    * in push mode it keeps its last value.
    */
   private static long RASwitchOverCutoff;
   /**
    * Replaced as a whole by setCharToExclude; getExcludeCharsList returns this same Vector, so
    * callers see each replacement.
    */
   private static Vector excludeCharsList = new Vector<>();

   //Sub components Name
   private static final String[] subCompNames ={ "ALL_URLS", "SLOW_URLS", "ERROR_URLS",
                                         "STALLED_URLS","SQL", "FIRST_ALL", "FIRST_SLOW",
                                         "FIRST_ERROR", "FIRST_STALLED","CPU_TIME", "BLOCK_TIME","WAIT_TIME"
                                       };

   /**
    * Starts at 9 of the 12 names, leaving out the last three (CPU_TIME, BLOCK_TIME, WAIT_TIME);
    * handlePropChangesFromTest sets it to all 12 when the pushed list carries the extended fields,
    * and back to 9 when it does not.
    */
   private static int compNameLength = subCompNames.length - 3;

   /**
    * Central table that every setter reads from; keys loaded later overwrite earlier ones, so the
    * layering is defaults from initProps, then config.props, then on-memory values, then
    * btmOther.props.
    */
   private static final Properties BTMProps = new Properties();
   /**
    * Values pushed through updatePropertiesOnMemory or assignJvmGUID; getConfigFromPropsFile lays
    * them over config.props again in memory-copy-only mode, so a reload of the file does not drop
    * them.
    */
   private static final Properties onMemoryBTMProps = new Properties();

   /**
    * This variable indicates whether BTM is talking to the agent
    */
   private static boolean TalkingToAgent = true;

   /**
    * Changed only through setURLLevel; nothing in this class derives it from BTMProps.
    */
   private static int URLLevel = 3;
   
   // lazy time period in seconds
   private static int lazyTimeInseconds = 180;
   
   /**
    * the default max trace lines is 1000 lines
    */
   private static long maxTraceLines = 1000;
   /**
    * the max trace period for pojo in milliseconds
    */
   private static long pojoTracePeriod = 1000;
   
   /**
    * Sum of pojoTracePeriod and the slow URL threshold once setMaxTracePeriod has run; until then
    * it equals the initial POJO period of 1000.
    */
   private static long maxTracePeriod = pojoTracePeriod;
   
   private static long maxSQLTraceCount = 500;
   
   /**
    * Per-transaction SQL call cap, set only from MAX_SQL_CALL_COUNT_LIMIT in updateOtherBTMProps.
    */
   private static long maxSQLCountLimitPerBT = 100000;
   
   private static long maxSQLErrorTraceCount = 10;
   
   private static int maxExceptionLineCount = 10;
   
   private static int maxMongoDbQueryLimit = 1024;

   /**
    * The three exception capture limits are stored as tiers once set from a pushed list: the FQEN
    * limit drops the stack-trace limit and the overall limit drops both. Pushed values 5, 100 and
    * 1000 are stored as 5, 95 and 900; until then the fields hold the raw defaults shown.
    */
   private static long captureExceptionsWithStackTraceLimit = 5;

   private static long captureExceptionsWithFQENLimit = 100;

   private static long captureExceptionsMaxTraceLimit = 1000;

   public static final String		STALLED_THRESHOLD_PERIOD = "STALLED_THRESHOLD_PERIOD";

   /**
    * Stalled threshold in milliseconds; 60 seconds by default and after a parse failure.
    */
   private static long stalledThreshold = 60 * 1000;

   private static int Monitoring_Mode = 1;

   /**
    * Various Prop name
    */
   private static final String		MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT = "MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT";

   private static final String		MAX_EXCE_FQEN_CAPTURE_LIMIT = "MAX_EXCE_FQEN_CAPTURE_LIMIT";

   private static final String		MAX_EXCE_TRACE_COUNT_LIMIT = "MAX_EXCE_TRACE_COUNT_LIMIT";

   private static final String		MAX_POJO_CALL_TRACE_COUNT = "MAX_POJO_CALL_TRACE_COUNT";

   private static final String		MAX_POJO_CALL_TRACE_TIME = "MAX_POJO_CALL_TRACE_TIME";

   private static final String		MAX_SQL_QUERY_COUNT = "MAX_SQL_QUERY_COUNT";
   
   private static final String		MAX_SQL_ERROR_QUERY_COUNT = "MAX_SQL_ERROR_QUERY_COUNT";
   
   /**
    * Read only in updateOtherBTMProps; it is not one of the positions in the pushed list.
    */
   private static final String      MAX_SQL_CALL_COUNT_LIMIT = "MAX_SQL_CALL_COUNT_LIMIT";

   /**
    * Comma-separated list; setCharToExclude splits it without trimming, so spaces around commas
    * become part of each entry.
    */
   private static final String		Chars_TO_Exclude = "Chars_TO_Exclude";

   private static final String		IGNORE_EXCEPTIONS = "IGNORE_EXCEPTIONS";

   private static final String		INCLUDE_EXCEPTIONS = "INCLUDE_EXCEPTIONS";

   private static final String		MAX_EXCEPTION_TRACE_LINE_COUNT = "MAX_EXCEPTION_TRACE_LINE_COUNT";

   private static final String		MAX_POINTCUT_LIMIT = "MAX_POINTCUT_LIMIT";

   private static final String		RECURSION_TRACE_LIMIT = "RECURSION_TRACE_LIMIT";

   private static final String		SHOW_CALLGRAPH_IN_LOG = "SHOW_CALLGRAPH_IN_LOG";
   
   private static final String		MAX_MONGODB_QUERY_LENGTH = "MAX_MONGODB_QUERY_LENGTH";

   /**
    * Monitoring mode
    */
   private static final String		MONITORING_MODE = "Monitoring_Mode";

   /**
    * Number of URL segments used in the grouping
    */
   private static final String		MAX_URL_SEGMENTS = "Max_URL_Segments";

   /**
    * URL path names to exclude
    */
   private static final String		EXCLUDED_PATTERNS = "Excluded_Patterns";
   
   /**
    * Written only from position 2 of a list pushed by a source other than BusinessTransTest;
    * applyBTMProps does not read it.
    */
   private static final String     MANUAL_EXCLUDED_PATTERNS = "Manual_Excluded_Patterns";

   /**
    * Any URL above the threshold is considered Slow
    */
   private static final String		SLOW_URL_THRESHOLD = "Slow_URL_Threshold";

   /**
    * Parsed as a double and truncated to whole milliseconds by setStalledURLThreshold.
    */
   private static final String		STALLED_URL_THRESHOLD = "Stalled_URL_Threshold";

   /**
    * The MEthod execution cutoff time in milliseconds
    */
   private static final String		METHOD_EXEC_CUTOFF = "Method_Exec_CutOff";

   private static final String		SQL_EXEC_CUTOFF = "SQL_Exec_CutOff";

   /**
    * The following lines of code store the test attributes from Agent
    */
   private static final String		MAX_SLOW_URLS_PER_TEST_PERIOD = "Max_Slow_URLs_Per_Test_Period";

   private static final String		MAX_ERROR_URLS_PER_TEST_PERIOD = "Max_Error_URLs_Per_Test_Period";

   private static final String		MAX_HEALTHY_URLS_PER_TEST_PERIOD = "Max_Healthy_URLs_Per_Test_Period";

   private static final String		MAX_STALLED_URLS_PER_TEST_PERIOD = "Max_Stalled_URLs_Per_Test_Period";

   /**
    * If enabled, healthy URLs are traced
    */
   private static final String		HEALTHY_URL_TRACE = "Healthy_URL_Trace";

   /**
    * In seconds
    */
   private static final String		EGMEASPERIOD = "egMeasPeriod";

   /**
    * Comma-separated entries; cleanupPatternStr keeps only those entries that contain exactly one
    * colon.
    */
   private static final String		URL_PATTERNS = "URL_Patterns";

   private static final String		REQUEST_INVOKE_COUNT = "REQUEST_INVOKE_COUNT";
   
   private static final String      REMOTE_HEADER_ADDRESS = "REMOTE_HEADER_ADDRESS";

   private static final String     MAX_AUTO_GROUPED_URLS = "MAX_AUTO_GROUPED_URLS";

   private static final String     MAX_MANUAL_GROUPED_URLS = "MAX_MANUAL_GROUPED_URLS";

   private static final int        defaultLimit4GroupedURL = 50;

   private static int              maxLimit4AutoGroupedURL = defaultLimit4GroupedURL;

   private static int              maxLimit4ManualGroupedURL = defaultLimit4GroupedURL;

   /**
    * Each of these three flags is parsed with Boolean.parseBoolean, so any value other than
    * "true", in any case, turns capture off.
    */
   private static final String     HTTP_STATUS_CODE = "HTTP_STATUS_CODE";

   private static final String     HTTP_COOKIES = "HTTP_COOKIES";

   private static final String     HTTP_HEADERS = "HTTP_HEADERS";

   private static boolean CaptureHttpStatus = false;

   private static boolean CaptureHttpHeaders = false;

   private static boolean CaptureHttpCookies = false;
   
   /**
    * Passed as is to StatusCodeErrorRange.initializeErrorRange, and only when it is non-blank.
    */
   private static final String     ERROR_STATUS_CODE_RANGE = "ERROR_STATUS_CODE_RANGE";

   /**
    * Exception names matched exactly with contains; the setters replace the whole list on each
    * call.
    */
   private static ArrayList ignoreExceptionList = new ArrayList();

   private static ArrayList includeExceptionList = new ArrayList();

   /**
    * setOtherPointcutMethodLimit accepts only values above 100 and keeps the current limit
    * otherwise.
    */
   private static int otherPointcutMethodLimit = 1000;

   private static int recursionTraceLimit = 1000;

   private static boolean showTraceInLog = false;

   private static final String		TRACK_CPU_TIME = "TRACK_CPU_TIME";

   private static final String		TRACK_BLOCKED_WAITED_TIME = "TRACK_BLOCKED_WAITED_TIME";

   /**
    * Set to true when a pushed list has more than 26 entries and position 26 is not "-"; this
    * class never sets it back to false.
    */
   private static boolean isNewAgent = false;
   
   /**
    * Glob list of font, image, media, style and script file types plus one path prefix; it is the
    * default for both the auto and the manual excluded patterns.
    */
   private static final String  DEFAULT_EXCLUDED_URL = "*.ttf,*.otf,*.woff,*.woff2,*.eot,*.cff,*.afm,*.lwfn,*.ffil,*.fon,*.pfm,"+
		   				  "*.pfb,*.std,*.pro,*.xsf,*.jpg,*.jpeg,*.jpe,*.jif,*.jfif,*.jfi,*.jp2,*.j2k,*.jpf,*.jpx,*.jpm,*.jxr,*.hdp,*.wdp,*.mj2,*.webp,"+
		   				  "*.gif,*.png,*.apng,*.mng,*.tiff,*.tif,*.xbm,*.bmp,*.dib,*.svg,*.svgz,*.mpg,*.mpeg,*.mpeg2,*.avi,*.wmv,*.mov,*.rm,*.ram,"+
		   				  "*.swf,*.flv,*.ogg,*.webm,*.mp4,*.ts,*.mid,*.midi,*.rm,*.ram,*.wma,*.aac,*.wav,*.ogg,*.mp3,*.mp4,*.css,*.js,*.ico,*.cur,/egurkha*";

   /**
    * Static blocks run in text order after the field initializers above, so TalkingToAgent,
    * initialized to true, ends up false and a DISABLED line is printed to stdout when the class
    * loads.
    */
   static
   {
      resetBTMEnabled();
   }

   /**
    * All of these File handles are null until setPropFileNames runs; clearThresholdData and
    * writeThresholdProps write through thresholdPropsFile.
    */
   public static File logPropsFile;
   public static File otherPropsFile;
   public static File configPropsFile;
   public static File cpcPropsFile;
   public static File thresholdPropsFile;
   public static File discoveryPropsFile;
   public static String logPropsFileName;
   public static String otherPropsFileName;
   private static String configPropsFileName;
   private static String cpcPropsFileName;
   private static String thresholdPropsFileName;
   private static String discoveryPropsFileName;
   private static String excludePropsFileName = null;
   private static File excludePropsFile = null;
   /**
    * Set by discoverCommonPropsFileLocation; the name keeps the last candidate path that was tried
    * even when no file exists at that path.
    */
   private static String commonPropsFileName = null;
   private static File commonPropsFile = null;
   /**
    * Once true, discoverCommonPropsFileLocation returns at once, so the location is found a single
    * time per JVM.
    */
   private static boolean commonGuidPropsFileAvailable = false;

   /**
    * Cleared when the KBusinessTransTest test is disabled or when the URL patterns are set to
    * None.
    */
   public static Hashtable<String, String> manualPatternTable = new Hashtable<String, String>();
   public static Hashtable<String, String> autoPatternTable = new Hashtable<String, String>();
   public static Vector autoFilteredPatternsList = new Vector();
   public static Vector manualFilteredPatternsList = new Vector();

   /**
    * Pattern name, with its Thresh4B> or Thresh4KB> prefix removed, mapped to its Threshold;
    * updateThreshold only adds or replaces entries, it never removes them.
    */
   private static final ConcurrentHashMap<String, Threshold> autoPatternThreshold = new ConcurrentHashMap<String, Threshold>();
   private static final ConcurrentHashMap<String, Threshold> manualPatternThreshold = new ConcurrentHashMap<String, Threshold>();
   /**
    * Built during class initialization from the field values at that moment, 4000 and 60000; later
    * changes to Slow_URL_Threshold or stalledThreshold are not passed on to it here.
    */
   private static final Threshold GLOBAL_THRESHOLD = new Threshold(Slow_URL_Threshold, stalledThreshold);

   /**
    * True means the old model; loadPropsFromFile sets it to false when btmOther.props has
    * PUSH_TO_AGENT_MODE=true. It selects the branch taken in setEgMeasPeriod and whether
    * applyBTMProps reads thresholds and the GUID.
    */
   public static boolean oldModel = true;

   private static TraceLevel instrumentationLevel = TraceLevel.THREE;

   private static final String		INSTRUMENTATION_LEVEL = "INSTRUMENTATION_LEVEL";

   /**
    * Keys are class names with dots turned into slashes, the JVM internal form, and values are the
    * server type taken from the autodiscovery.props key.
    */
   public static Hashtable<String, String> autoDiscoveryHTable = new Hashtable<String, String>();
   public static final HashMap<String, Enum<ServerList>> autoDiscoveryEnumMappings = new HashMap<String, Enum<ServerList>>();
	
    /**
     * Private constructor: every member is static.
     */
    private PropsManager(){}
    
   /**
    * Wipes BTMProps and reseeds it with defaults and "None" GUID and node entries, so it has to
    * run before any loading or everything loaded is lost. The TimeZoneManager instance is created
    * only for its constructor's work.
    */
   static void initProps ()
   {
      BTMProps.clear();
      BTMProps.putAll(getBTMDefaultProperties());
      BTMProps.put("COMPONENT_GUID", "None");
      BTMProps.put("NODE_ID", "None");
      
      // Initialises the time zone manager
      new TimeZoneManager();
   }
   
   
   private static void loadProps(Properties props, String fileName) throws IOException
   {
       // try-with-resources closes the stream on every path; a missing file raises
       // FileNotFoundException to the caller.
       try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName)))
       {
           // Properties.load overwrites keys that are already present, which is how loading
           // straight into BTMProps lays a file over the current values.
           props.load(in);
       }
   }
   
   static void loadPropsFromFile(boolean checkPushMode)
   {
	   // config.props and autodiscovery.props are read first, and btmOther.props is then loaded
	   // over them, so its keys win; errors in the first two are caught inside their own methods
	   // and do not stop this one.
	   boolean isValidPropsFile = false;
       try 
       {
    	   getConfigFromPropsFile();
           getAutoDiscoveryPropsFile();
           loadProps(BTMProps, otherPropsFileName);
 	       BTMLog.logger.info("Using the following parameters from file {} ", otherPropsFileName);
 	       BTMLog.logger.info(BTMProps.toString());
 	       isValidPropsFile = true;
 	       discoverCommonPropsFileLocation();
 	   }
 	   catch (FileNotFoundException e)
 	   {
 	       BTMLog.logger.warn(" BTM props file not found {} ", e);
 	       isValidPropsFile = false;
 	   }
 	   catch (IOException e)
 	   {
 	       BTMLog.logger.warn(" IOException while trying to read from BTM props file {} ", e);
 	       isValidPropsFile = false;
 	   }
       
       // The non-short-circuit & gives the same result as && here; oldModel changes only when the
       // caller asks for the check and btmOther.props loaded, and it is left as it was otherwise.
       if (checkPushMode & isValidPropsFile)
       {
    	   String pushmode = BTMProps.getProperty("PUSH_TO_AGENT_MODE");
    	   if (pushmode != null && pushmode.equalsIgnoreCase("true"))
    	   {
    		   oldModel = false;
    	   }
    	   else
    	   {
    		   oldModel = true;
    	   }
       }
       
   }
   
   
   static void discoverCommonPropsFileLocation()
   {
	   // Once a common file has been found the search is not repeated.
	   if (commonGuidPropsFileAvailable)
	   {
		   return;
	   }
	   
	   // The search runs only in data collection mode, using the GUID with colons replaced by
	   // underscores: GUID a:b gives <home>/conf/a_b.props, and then <home>/a_b.props if the first
	   // is missing.
	   if ( BTMOffLoadConfig.isDataCollectionMode() )
	   {
		   String validJvmGuid = getJvmGUID();
		   String tempFileName = validJvmGuid.replaceAll(":", "_");
		   commonPropsFileName = EG_BTM_HOME + File.separatorChar + "conf" + File.separatorChar + tempFileName + ".props";
		   commonPropsFile = new File(commonPropsFileName);
	   		if (commonPropsFile.exists())
	   		{
	   			commonGuidPropsFileAvailable = true;
	   		}
	   		else
	   		{
	   			commonPropsFileName = EG_BTM_HOME + File.separatorChar + tempFileName + ".props";
	   			commonPropsFile = new File(commonPropsFileName);
	   			if (commonPropsFile.exists())
		   		{
	   				commonGuidPropsFileAvailable = true;
		   		}
	   			
	   		}
	   
	   }
	   
	   if (commonGuidPropsFileAvailable)
	   {
		   BTMLog.logger.warn("INFO:- Common Props file name : {} ", commonPropsFileName);
	   }
   }
   
   
   public static boolean isCommonGuidPropsFileAvailable()
   {
	   return commonGuidPropsFileAvailable;
   }
   
   
   private static void getAutoDiscoveryPropsFile()
   {
	   // Each key is read as <prefix>_<ServerType>, and its value is a comma-separated list of
	   // class names that identify that server type.
	   String autoDiscoveryPropsFileName = EG_BTM_HOME + File.separatorChar + "autodiscovery.props";
	   try 
       {
           final Properties BTMDiscoveryProps = new Properties();
           loadProps(BTMDiscoveryProps, autoDiscoveryPropsFileName);
           if (BTMDiscoveryProps.isEmpty())
           {
                BTMLog.logger.error("{} is empty, checking other possibility for auto discovery ", "autodiscovery.props");
           }
           else
           {
	           Enumeration enumator = BTMDiscoveryProps.propertyNames();
	           while(enumator.hasMoreElements())
	           {
	              String key = (String)enumator.nextElement();
	              // Everything after the first underscore is the server type; a key with no
	              // underscore gives indexOf -1, so the whole key is used.
	              String serverType = key.substring(key.indexOf("_") + 1);
	              String classNames = BTMDiscoveryProps.getProperty(key);
	              StringTokenizer token = new StringTokenizer(classNames, ",");
	              while(token.hasMoreElements())
	              {
	            	  autoDiscoveryHTable.put(token.nextToken().replace(".", "/"), serverType);
                  }
	             // ServerList.valueOf throws for an unknown upper-cased type; the catch below then
	             // ends the loop, and the entries already added stay in both tables.
	             autoDiscoveryEnumMappings.put(serverType, ServerList.valueOf(serverType.toUpperCase()));
                 
              }
	          BTMLog.logger.info("[Server Type Discovery] class name based identifications list : {} {}", autoDiscoveryHTable,autoDiscoveryEnumMappings);
          }
	   }
       catch (Exception e)
       {
           BTMLog.logger.warn("discovery file not found {} : {} ", autoDiscoveryPropsFileName, e);
       }
	}

   
   static void getConfigFromPropsFile()
   {
	   // The file is read into a separate table so that an empty or missing file leaves BTMProps
	   // untouched, apart from the logging.
	   final String configPropsFileName = EG_BTM_HOME + File.separatorChar + "config.props";
	   try {
		   	final Properties BTMConfigProps = new Properties();
		    loadProps(BTMConfigProps, configPropsFileName);
		    if (BTMConfigProps.isEmpty())
		    {
		        BTMLog.logger.error("{} is empty. Please download new {} file ", configPropsFileName, "config.props");
		    }
		    else
		    {
		       BTMLog.logger.info("Using the following parameters from file {} ", configPropsFileName);
	           BTMLog.logger.info(BTMProps.toString());
	           // The config values are merged first, then the pushed on-memory values are applied
	           // again in memory-copy-only mode so they win over the file; the offload config,
	           // GUID, JVM test configs and test flags are then derived from the merged table, in
	           // that order.
	           BTMProps.putAll(BTMConfigProps);
	           if(BTMOffLoadConfig.isMemoryCopyOnly())
	           {
	        	   BTMLog.logger.info("Loading on-memory of config into BTMProps : {} ", onMemoryBTMProps);
	        	   BTMProps.putAll(onMemoryBTMProps);
	           }
	           BTMOffLoadConfig.updateOffLoadConfiguration();
		       boolean freshJvmGUID = setValidJvmGUID(configPropsFileName);
		       BTMLog.logger.debug("Is JVM GUID [{}] valid ? {} ", JVM_GUID, freshJvmGUID);
		       JVMConfig.updateJVMTestConfigs();
		       checkBTMTestStatus(false);
		       BTMLog.logger.info("Common Props file name available: {} file name : {} ",isCommonGuidPropsFileAvailable(), getCommonFileName()  );
		    }
	   }
	    catch (FileNotFoundException e)
	    {
	      BTMLog.logger.warn("Config file not found {} : {} ", configPropsFileName, e.getMessage());
	    }
	    catch (IOException e)
	    {
	      BTMLog.logger.warn("IOException while trying to read from {} : {} ", configPropsFileName, e);
	    }
	}
   
   private static void checkBTMTestStatus(boolean isMemoryCopy)
   {
	   // The flow test and status-code test flags are set on every call: true only for a value of
	   // "true" in any case, false when the key is missing or has any other value.
	   if (BTMProps.containsKey("TransactionFlowTest") && BTMProps.getProperty("TransactionFlowTest").
		          equalsIgnoreCase("true"))
		   {
		       OtherAPMTestConfiguration.setFlowTestRunning(true);
		   }
	    else
	    {
	    	 OtherAPMTestConfiguration.setFlowTestRunning(false);
	    }
	   
	   if (BTMProps.containsKey("HttpStatusCodeTest") && BTMProps.getProperty("HttpStatusCodeTest").
		          equalsIgnoreCase("true"))
		   {
		       OtherAPMTestConfiguration.setStatusCodeTestRunning(true);
		   }
	    else
	    {
	    	 OtherAPMTestConfiguration.setStatusCodeTestRunning(false);
	    }
	   
	   
	 // The rest runs only when at least one transaction test key is present; isMemoryCopy keeps
	 // file and offload writes out of the in-memory path.
	 if (BTMProps.containsKey("KBusinessTransTest") || BTMProps.containsKey("BusinessTransTest")) 
	 {
	      // Disabling the manual test clears the manual patterns, stops agent talk, forces
	      // URL_PATTERNS to none and, outside memory copy, persists that value and removes the
	      // Thresh4KB> entries from threshold.props.
	      if ("false".equalsIgnoreCase(BTMProps.getProperty("KBusinessTransTest")))
	      {
	         manualPatternTable.clear();
	         PropsManager.setTalkingToAgent(false);
	         if (!((String) BTMProps.get(URL_PATTERNS)).equalsIgnoreCase("none"))
	         {
	        	BTMProps.setProperty(URL_PATTERNS, "none");
	        	if(!isMemoryCopy)
	        	{
	        		HashMap<String, String> BTMDefProps = new HashMap<String, String>();
	        		BTMDefProps.put(URL_PATTERNS, "none");
	        		BTMOffLoadConfig.writeOffloadConfigProps(BTMDefProps);
	        	}
	         }
	         BTMLog.logger.debug(" KBusinessTransTest test is disabled.");
	         clearThresholdData("Thresh4KB>", isMemoryCopy);
	      }

	      if ("false".equalsIgnoreCase(BTMProps.getProperty("BusinessTransTest")))
	      {
	    	  BTMLog.logger.debug(" BusinessTransTest test is disabled.");
	          PropsManager.setTalkingToAgent(false);
	          clearThresholdData("Thresh4B>", isMemoryCopy);
	      }

	      // With both tests disabled, the defaults are put back into BTMProps in memory-copy mode,
	      // or written to the offload config otherwise.
	      if ("false".equalsIgnoreCase(BTMProps.getProperty("BusinessTransTest")) &&
	          "false".equalsIgnoreCase(BTMProps.getProperty("KBusinessTransTest")))
	      {
	    	  HashMap<String, String> BTMDefProps = PropsManager.getBTMDefaultProperties();
	    	  if (isMemoryCopy)
	    	  {
	    		  BTMProps.putAll(BTMDefProps);
	    	  }
	    	  else
	    	  {
	    		  BTMOffLoadConfig.writeOffloadConfigProps(BTMDefProps);
	    	  }
	      }

	      // This check runs after the disabling blocks, so with KBusinessTransTest=false and
	      // BusinessTransTest=true talking is first set to false at 520 and then back to true
	      // here.
	      if ("true".equalsIgnoreCase(BTMProps.getProperty("KBusinessTransTest")) ||
	          "true".equalsIgnoreCase(BTMProps.getProperty("BusinessTransTest")))
	      {
	         if (!PropsManager.isTalkingToAgent())
	         {
	        	 PropsManager.setTalkingToAgent(true);
	         }
	      }
	   }
   }
   
   private static void clearThresholdData( String prefix,boolean isMemoryCopy)
   {
	   // In-memory updates never change threshold.props.
	   if(isMemoryCopy)
	   {
		   return;
	   }
	   
	   // The file is read from a path built from EG_BTM_HOME but written through
	   // thresholdPropsFile, so setPropFileNames has to have run first.
	   String threshConfigPropsFileName = EG_BTM_HOME + File.separatorChar + "threshold.props";
	   try
	   {
           final Properties BTMThreshProps = new Properties();
           loadProps(BTMThreshProps, threshConfigPropsFileName);
           BTMLog.logger.info("Using the following parameters from file {} ", threshConfigPropsFileName);
           BTMLog.logger.info(BTMThreshProps.toString());
            //hashtable to iterate through all the  bt_name and their corresponding thresholds
           Hashtable<Object,Object> threshHTable = new Hashtable<Object,Object>(BTMThreshProps);
           for ( Object patternKey : threshHTable.keySet() )
           {
        	   String patternName = (String) patternKey;
        	   if (patternName.startsWith(prefix))
        	   {
        		   BTMThreshProps.remove(patternName);
        	   }
           }
           // The file is rewritten with only the remaining entries, and its header comment carries
           // the current node ID.
           try (FileOutputStream out = new FileOutputStream(thresholdPropsFile))
           {
               BTMThreshProps.store(out, "Please, Don't edit below threshold.details for the component : "+  BTMOffLoadConfig.getNodeID() );
           }
	   }
       catch (FileNotFoundException e)
       {
    	   BTMLog.logger.warn("Thresh file not found {} : {}", threshConfigPropsFileName, e.getMessage());
       }
       catch (IOException e)
       {
    	   BTMLog.logger.warn("IOException while trying to read from {} : {}", threshConfigPropsFileName, e);
       }
   }
   
  static void getThreshFromPropsFile()
  {
	  // With neither transaction test key present, threshold.props is not read at all.
	  if (!BTMProps.containsKey("KBusinessTransTest") && !BTMProps.containsKey("BusinessTransTest"))
	   {
		  return;
	   }
	  String threshConfigPropsFileName = EG_BTM_HOME + File.separatorChar + "threshold.props";
	  try
	  {
		  final Properties BTMThreshProps = new Properties();
		  loadProps(BTMThreshProps, threshConfigPropsFileName);
		  BTMLog.logger.info("Using the following parameters from file {}", threshConfigPropsFileName);
		  BTMLog.logger.info(BTMThreshProps.toString());
		  // Each test that is enabled loads only its own prefixed entries: Thresh4B> for auto
		  // patterns and Thresh4KB> for manual ones.
		  if ( "true".equalsIgnoreCase((String) BTMProps.get("BusinessTransTest")))
		  {
			  Hashtable<String,String> t4BTable = spiltThresh(BTMThreshProps, "Thresh4B>");
			  updateAutoPatternThreshold(t4BTable);
		   }
		  
		  if ( "true".equalsIgnoreCase((String) BTMProps.get("KBusinessTransTest")))
		   {
			  Hashtable<String,String> t4KBTable = spiltThresh(BTMThreshProps, "Thresh4KB>");
			  updateManualPatternThreshold(t4KBTable);
		   }
	  }
      catch (FileNotFoundException e)
      {
    	  BTMLog.logger.warn("Config file not found {} : {}", threshConfigPropsFileName, e.getMessage());
      }
      catch (IOException e)
      {
    	 BTMLog.logger.warn("IOException while trying to read from {} : {}", threshConfigPropsFileName, e);
      }
  }
  
  
  private static Hashtable spiltThresh(Properties BTMThreshProps, String compType)
  {
	   // Keeps only keys that start with compType and removes the prefix with String.replace,
	   // which removes every occurrence of it: Thresh4B>login becomes login.
	   Iterator it = BTMThreshProps.keySet().iterator();
       String key = "";
       Hashtable<String,String> op = new Hashtable<String,String>();
       while (it.hasNext())
       {
          key = (String) it.next();
          String value = (String) BTMThreshProps.get(key);
          if (key.startsWith(compType))
          {
             key = key.replace(compType, "");
             op.put(key,value);
          }
       }
       return op;
  }
  
  private static boolean setValidJvmGUID(String props_name)
  {
	  boolean freshJvmGUID = false;
	  // The eG_Component_GUID system property wins over COMPONENT_GUID in BTMProps. initProps
	  // seeds COMPONENT_GUID as "None", which is non-empty, so JVM_GUID becomes "None" and the
	  // method returns true unless a real value replaced it.
	  String jvmGuid = System.getProperty("eG_Component_GUID");
	  if (jvmGuid == null || jvmGuid.length() <= 0)
      {
         jvmGuid = BTMProps.getProperty("COMPONENT_GUID");
      }

      if ( jvmGuid != null && jvmGuid.length() > 0 )
      {
         JVM_GUID = jvmGuid;
         BTMLog.logger.info("JVM is assigned with the GUID : {}", JVM_GUID);
         freshJvmGUID = true;
      }
      else
      {
    	  BTMLog.logger.warn("JVM GUID is not available in the {} ", props_name);
      }

      return freshJvmGUID;
  }

   public static boolean isOldModel()
   {
	   return oldModel;
   }
   
  private static void updateThreshold(Hashtable<String,String> thresHTable,ConcurrentHashMap<String,Threshold> pThresh)
  {
     // Each value has the form <stalled>/<slow>; a value without "/" or starting with "/" is
     // skipped, and on a parse error the previous entry for that pattern is kept.
     for ( String patternName : thresHTable.keySet() )
     {
        String Thresh = thresHTable.get(patternName);
        int index = Thresh.indexOf("/");
        if (index > 0)
        {
           String stalledThresh = Thresh.substring(0, index);
           String slowThresh = Thresh.substring(index + 1);
           // With no "Unlimited", both parts are parsed: 60000/4000 gives Threshold(4000, 60000),
           // with slow first.
           int unlimitThresh = Thresh.indexOf("Unlimited");
           if(unlimitThresh==-1)
           {
	           try
	           {
	              double stThresh = Double.parseDouble(stalledThresh);
	              double slowThreshDouble = Double.parseDouble(slowThresh);
	              Threshold thresh = new Threshold(slowThreshDouble, stThresh);
	              pThresh.put(patternName, thresh);
	           }
	           catch (Exception e)
	           {
	              BTMLog.logger.warn("Invalid threshold for the pattern : {} & Value : {} , {} ", patternName, stalledThresh, slowThresh);
	           }
           }
           else if(unlimitThresh==0)
           {
	           try
	           {
	        	   int hashIndex=stalledThresh.indexOf("#");
	        	   if(hashIndex>0)
	        	   {
		        	   double unlimitedCutoff=Double.parseDouble(stalledThresh.substring(hashIndex+1));
		              double slowThreshDouble = Double.parseDouble(slowThresh);
		              Threshold thresh = new Threshold(true,slowThreshDouble, unlimitedCutoff);
		              pThresh.put(patternName, thresh);
	        	   }
	           }
	           catch (Exception e)
	           {
	              BTMLog.logger.warn("Invalid threshold for the pattern : {} & Value : {} , {} ", patternName, stalledThresh, slowThresh);
	           }
           }
           else
           {
	           try
	           {
	        	  // Any other position counts only when the slow part is exactly Unlimited:
	        	  // 60000/Unlimited gives Threshold(-1.0, 60000, true).
	        	  if(unlimitThresh>0&&slowThresh!=null&&slowThresh.equals("Unlimited"))
	        	  {
	        		  BTMLog.logger.info("Threshold configured for the pattern \"{}\" is Unlimited.!!!", patternName);
	        		  double stThresh = Double.parseDouble(stalledThresh);
	        	      Threshold thresh = new Threshold(-1.0, stThresh,true);
	        	      pThresh.put(patternName, thresh);
	        	   }
	           }
	           catch (Exception e)
	           {
	              BTMLog.logger.warn("Invalid threshold for the pattern : {} & Value : {} , {} ", patternName, stalledThresh, slowThresh);
	           }
          }
        }
     }
  }
  
  static void updateAutoPatternThreshold(Hashtable Thresh)
  {
     // Merges into the auto-pattern map; patterns that are missing from the table keep their old
     // thresholds.
     updateThreshold(Thresh,PropsManager.autoPatternThreshold);
     BTMLog.logger.info("Thresholds for Auto Patterns : {} ", autoPatternThreshold);
  }
  
  static void updateManualPatternThreshold(Hashtable Thresh)
  {
     // Merges into the manual-pattern map in the same way.
     updateThreshold(Thresh,PropsManager.manualPatternThreshold);
     BTMLog.logger.info("Thresholds for Auto Patterns : {} ", manualPatternThreshold);
  }


   /**
    * Parses the properties pushed by the data collector.
    *
    *
    * @param props - list of incoming list
    * @param source - name of the test that sent the props.
    */
   static void handlePropChangesFromTest (ArrayList props, String source)
   {
      // Positions are fixed: 0 to 25 always, and 26 to 33 only from agents that send them.
      // Positions 0 to 22 and 25 are read outside any try, so a shorter list throws before the
      // remaining fields are applied. Each isXPropUpdated call first writes the changed value into
      // BTMProps and only then is the setter called, so BTMProps always holds what was last
      // pushed.
      BTMLog.logger.info("Received props from agent: {} from : {} ", props, source);
      boolean isBusinessTransTest = false;
      // Any source other than BusinessTransTest takes the manual-pattern branches at positions 1,
      // 2 and 21.
      if (source.equals("BusinessTransTest"))
      {
         isBusinessTransTest = true;
      }
      int propListSize = props.size();
      // Count of the fixed leading positions; a list longer than this carries the extended fields.
      int workCopy = 26;
      String temp;
      // Position 0: monitoring mode, applied only when it parses to a value above -1 and differs
      // from the stored one.
      temp = (String) props.get(0);
      if (isIntegerPropUpdated(MONITORING_MODE, temp))
      {
         setMonitoringMode(temp);
      }

      if (isBusinessTransTest)
      {
         // Position 1 for the auto test: number of URL segments used for grouping.
         temp = (String) props.get(1);
         if (isIntegerPropUpdated(MAX_URL_SEGMENTS, temp))
         {
            UPDManager.setNoOfURLSegments(temp);
         }
      }
      else
      {
         temp = (String) props.get(1);
         // The cleaned string is what gets compared and stored, while UPDManager receives the raw
         // one; login:/a,bad gives login:/a. If no entry survives, the result is empty and the
         // update is refused with a warning.
         boolean ifUpdated = isStringPropUpdated(URL_PATTERNS, cleanupPatternStr(temp, true));
         if (ifUpdated)
         {
            UPDManager.updateKeyPatternData(temp);
         }
         
         // The pattern-valid flag changes only for a non-blank value: None clears it, anything
         // else sets it.
         if(temp!=null&&temp.trim().length()>0)
         {
        	 if(temp.equalsIgnoreCase("None"))
        		 UPDManager.setValidPattern(false);
        	 else
        		 UPDManager.setValidPattern(true);
         }

      }

      if (isBusinessTransTest)
      {
         // Position 2: excluded patterns. The cleaned form drops blank and duplicate entries, so
         // *.js,,*.js,*.css is stored as *.js,*.css.
         temp = (String) props.get(2);
         if (isStringPropUpdated(EXCLUDED_PATTERNS, cleanupFilteredPatternStr(temp)))
         {
            UPDManager.updateAutoFilteredPatternsTbl(temp);
         }
      }
      else
      {
    	 //Exclude patterns for manual BTs
         temp = (String) props.get(2);
         if (isStringPropUpdated(MANUAL_EXCLUDED_PATTERNS, cleanupFilteredPatternStr(temp)))
         {
        	 UPDManager.updateManualFilteredPatternsTbl(temp);
         }
      }

      // Positions 3 to 6 are doubles: slow threshold, stalled threshold, method cutoff and SQL
      // cutoff, all in milliseconds.
      temp = (String) props.get(3);
      if (isDoublePropUpdated(SLOW_URL_THRESHOLD, temp))
      {
         setSlowURLThreshold(temp);
      }

      temp = (String) props.get(4);
      if (isDoublePropUpdated(STALLED_URL_THRESHOLD, temp))
      {
         setStalledURLThreshold(temp);
      }


      /**
       * Method Execution Cutoff
       */
      temp = (String) props.get(5);
      if (isDoublePropUpdated(METHOD_EXEC_CUTOFF, temp))
      {
         setMethExecCutOff(temp);
      }

      temp = (String) props.get(6);
      if (isDoublePropUpdated(SQL_EXEC_CUTOFF, temp))
      {
         setSqlExecCutOff(temp);
      }

      // Positions 7 to 10 are the per-period caps on slow, error, healthy and stalled URLs.
      temp = (String) props.get(7);
      if (isIntegerPropUpdated(MAX_SLOW_URLS_PER_TEST_PERIOD, temp))
      {
         setMaxSlowURLs(temp);
      }

      temp = (String) props.get(8);
      if (isIntegerPropUpdated(MAX_ERROR_URLS_PER_TEST_PERIOD, temp))
      {
         setMaxErrorURLs(temp);
      }

      //healthy urls properties
      temp = (String) props.get(9);
      if (isIntegerPropUpdated(MAX_HEALTHY_URLS_PER_TEST_PERIOD, temp))
      {
         setHealthyURLs(temp);
      }

      temp = (String) props.get(10);
      if (isIntegerPropUpdated(MAX_STALLED_URLS_PER_TEST_PERIOD, temp))
      {
         setMaxStalledURLs(temp);
      }

      //healthy trace
      temp = (String) props.get(11);
      if (isStringPropUpdated(HEALTHY_URL_TRACE, temp))
      {
         setHealthyUrlTrace(temp);
      }

      //measurement period

      temp = (String) props.get(12);
      // Position 12 is the measurement period in seconds; setEgMeasPeriod turns it into
      // milliseconds.
      if (isLongPropUpdated(EGMEASPERIOD, temp))
      {
         setEgMeasPeriod(temp);
      }
      
      // Max.POJO call log count

      temp = (String) props.get(13);
      if (isLongPropUpdated(MAX_POJO_CALL_TRACE_COUNT, temp))
      {
         setMaxTraceLines(temp);
      }

      //Max. POJO trace period

      temp = (String) props.get(14);
      // Position 14 is the POJO trace time in seconds, checked as an int even though the setter
      // works in milliseconds.
      if (isIntegerPropUpdated(MAX_POJO_CALL_TRACE_TIME, temp))
      {
         setPOJOTracePeriod(temp);
      }
      
      //Recursion trace Limit
      temp = (String) props.get(15);
      if (isLongPropUpdated(RECURSION_TRACE_LIMIT, temp))
      {
         setRecursionLimit(temp);
      }
      
      //Max. Number of Other Pointcut method to track 
      temp = (String) props.get(16);
      if (isLongPropUpdated(MAX_POINTCUT_LIMIT, temp))
      {
    	  setOtherPointcutMethodLimit(temp);
      }
      
    //Max. Number of lines of the exception trace lines to track
      temp = (String) props.get(17);
      if (isIntegerPropUpdated(MAX_EXCEPTION_TRACE_LINE_COUNT, temp))
      {
    	  setMaxExceptionLineCount(temp);
      }
      
    //include Exceptions
      temp = (String) props.get(18);
      // Positions 18 and 19 replace the include and ignore exception lists; a blank value is
      // refused by isStringPropUpdated, so it cannot clear them from here.
      if (isStringPropUpdated(INCLUDE_EXCEPTIONS, temp))
      {
    	  setIncludeException(temp);
      }
      
    //Ignore Exceptions
      temp = (String) props.get(19);
      if (isStringPropUpdated(IGNORE_EXCEPTIONS, temp))
      {
    	  setIgnoreException(temp);
      }
      
      //Chars to exclude
      temp = (String) props.get(20);
      if (isStringPropUpdated(Chars_TO_Exclude, temp))
      {
    	  setCharToExclude(temp);
      }

     // Position 21 holds the grouped-URL limit of whichever test sent the list.
     if (isBusinessTransTest)
     {
        temp = (String) props.get(21); //MAX_AUTO_GROUPED_URLS
        if (isIntegerPropUpdated(MAX_AUTO_GROUPED_URLS, temp))
        {
           setMaxLimit4AutoGroupedURL(temp);
        }
     }
     else
     {
        temp = (String) props.get(21); //MAX_MANUAL_GROUPED_URLS
        if (isIntegerPropUpdated(MAX_MANUAL_GROUPED_URLS, temp))
        {
           setMaxLimit4ManualGroupedURL(temp);
        }
     }

      // Max SQL call log count
      temp = (String) props.get(22);
      if (isIntegerPropUpdated(MAX_SQL_QUERY_COUNT, temp))
      {
         setMaxSQLTraceCount(temp);
      }

      // The HTTP capture positions 23 to 25 run their update and setter inside try blocks, so an
      // exception there is logged and the method goes on to the next field.
      try
      {
         //HTTP_STATUS_CODE
         String captureOption = (String)props.get(23);

         if ( isStringPropUpdated( HTTP_STATUS_CODE, captureOption) )
         {

            setCaptureHttpStatus(captureOption);
         }
      }catch(Exception ex){
         BTMLog.logger.warn("Problem while getting value for {} , Assigning default value of \"false\" ", HTTP_STATUS_CODE);
      }



      try
      {
         //HTTP_COOKIES
         String httpCook = (String)props.get(24);
         if ( isStringPropUpdated( HTTP_COOKIES, httpCook) )
         {
            setCaptureHttpCookies(httpCook);
         }
      }catch(Exception ex){
         BTMLog.logger.warn("Problem while getting value for {} , Assigning default value of \"false\"" ,HTTP_COOKIES );
      }

      temp =  (String)props.get(25);

      try
      {
         //HTTP_HEADERS
         if ( isStringPropUpdated( HTTP_HEADERS, temp) )
         {
            setCaptureHttpHeaders(temp);
         }
      }catch(Exception ex){
         BTMLog.logger.warn("Problem while getting value for  {} , Assigning default value of \"false\" " ,HTTP_HEADERS );
      }

      
      // The extended block, positions 26 to 33; its order matters because the FQEN limit at 31
      // subtracts the stack-trace limit from 30, and the overall limit at 32 subtracts both.
      if (propListSize > workCopy)
      {
           int count = workCopy;
           try
           {
              // A value of "-" at position 26 marks an agent that sends placeholders; any other
              // value switches to the full 12 sub-components and refreshes the default pattern
              // data.
              temp = (String) props.get(count);
              if( !temp.equalsIgnoreCase("-"))
              {
            	  	isNewAgent = true;
            	  	compNameLength = subCompNames.length;
            	  	URLPatternMeasure.updateDefaultPatternData();
            	  	BTMLog.logger.info("eG Agent Version is 6.3 or higher !!!.");
              }
              
              if ( isStringPropUpdated( TRACK_CPU_TIME, temp) )
              {
                 ThreadDiagnosis.setTrackThreadCpuTime(temp);
              } 
           }
           catch(Exception ex)
           {
              BTMLog.logger.warn("Problem while getting value for {} Assigning default value of \"false\" " ,TRACK_CPU_TIME );
           }
           
           count++;
           try
           {
              //TRACK_BLOCKED_WAITED_TIME
        	   temp = (String) props.get(count);
              if ( isStringPropUpdated( TRACK_BLOCKED_WAITED_TIME, temp) )
              {
                 ThreadDiagnosis.setTrackThreadBlockedWaitedTime(temp);
              }
           }
           catch(Exception ex)
           {
              BTMLog.logger.warn("Problem while getting value for {} Assigning default value of \"false\" ", TRACK_BLOCKED_WAITED_TIME);
           }
           
           count++;
           try
           {
              //MAX_MONGODB_QUERY_LENGTH
        	   temp = (String) props.get(count);
              if ( isIntegerPropUpdated( MAX_MONGODB_QUERY_LENGTH, temp) )
              {
                 setMaxMongoDbQueryLength(temp);
              }
           }
           catch(Exception ex)
           {
              BTMLog.logger.warn("Problem while getting value for {} Assigning default value of \"1024\"", MAX_MONGODB_QUERY_LENGTH );
           }
           
           // Positions 29 to 32 are read outside any try, so a list ending inside this range
           // throws at the first missing index.
           count++;
           // Max SQL Error call log count
           temp = (String) props.get(count);
           if (isIntegerPropUpdated(MAX_SQL_ERROR_QUERY_COUNT, temp))
           {
              setMaxErrorSQLTraceCount(temp);
           }

           count++;
           // Capture Exception stack trace limit count
           temp = (String) props.get(count);
           if (isIntegerPropUpdated(MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT, temp))
           {
              setCaptureExceptionsWithStackTraceLimit(temp);
           }

           count++;
           // Capture Exception FQEN capture limit count
           temp = (String) props.get(count);
           if (isIntegerPropUpdated(MAX_EXCE_FQEN_CAPTURE_LIMIT, temp))
           {
        	   setCaptureExceptionsWithFQENLimit(temp);
           }

           count++;
           // Max. Exception trace count
           temp = (String) props.get(count);
           if (isIntegerPropUpdated(MAX_EXCE_TRACE_COUNT_LIMIT, temp))
           {
        	   setCaptureExceptionsMaxTraceLimit(temp);
           }
           
           count++;
           try
           {
        	   // remove takes the node ID out of the list; the whole list is cleared below in any
        	   // case.
        	   String nodeId = (String) props.remove(count);
        	   if (isStringPropUpdated("NODE_ID", nodeId))
        	   {
        		   BTMOffLoadConfig.setOffloadNodeID(nodeId);
        	   }
           }
           catch(Exception ex)
           {
              BTMLog.logger.warn("Problem while getting value for {}, Assigning default value of \"None\" ", "NODE_ID");
           }
          
      }
      else
      {
    	  // Older agent: only the first 9 sub-component names are used, and the default pattern
    	  // data is changed to match.
    	  BTMLog.logger.info("eG Agent Version is less than 6.3 !!!.");
    	  compNameLength = subCompNames.length - 3;
    	  URLPatternMeasure.modifyDefaultPatternData();
      }
      // The caller's list is emptied, so it cannot be processed twice.
      props.clear();

   }

    /**
    * Applies the current BTM Props
    */

   static void applyBTMProps ()
   {
	   
	   // Thresholds are read from the file only after the offload check or in push mode. After
	   // that, each setter takes its value straight from BTMProps, whatever the value is. The slow
	   // threshold is set before the POJO period, and since both recompute maxTracePeriod, the
	   // final sum uses both new values.
	   if (StartServer.isOffloadCheckDone() || !isOldModel())
	   {
		   getThreshFromPropsFile();
	   }
	   
      setMonitoringMode(BTMProps.getProperty(MONITORING_MODE));
      UPDManager.setNoOfURLSegments(BTMProps.getProperty(MAX_URL_SEGMENTS));
      UPDManager.updateAutoFilteredPatternsTbl(BTMProps.getProperty(EXCLUDED_PATTERNS));
      setSlowURLThreshold(BTMProps.getProperty(SLOW_URL_THRESHOLD));
      setStalledURLThreshold(BTMProps.getProperty(STALLED_URL_THRESHOLD));
      setMethExecCutOff(BTMProps.getProperty(METHOD_EXEC_CUTOFF));
      setSqlExecCutOff(BTMProps.getProperty(SQL_EXEC_CUTOFF));
      
      /* Max Count */
      setMaxSlowURLs(BTMProps.getProperty(MAX_SLOW_URLS_PER_TEST_PERIOD));
      setMaxErrorURLs(BTMProps.getProperty(MAX_ERROR_URLS_PER_TEST_PERIOD));
      setHealthyURLs(BTMProps.getProperty(MAX_HEALTHY_URLS_PER_TEST_PERIOD));

      setHealthyUrlTrace(BTMProps.getProperty(HEALTHY_URL_TRACE));
      setEgMeasPeriod(BTMProps.getProperty(EGMEASPERIOD));
      setMaxTraceLines(BTMProps.getProperty(MAX_POJO_CALL_TRACE_COUNT));
      setPOJOTracePeriod(BTMProps.getProperty(MAX_POJO_CALL_TRACE_TIME));
      
      /* SQL Trace Count */
      setMaxSQLTraceCount(BTMProps.getProperty(MAX_SQL_QUERY_COUNT));
      setMaxErrorSQLTraceCount(BTMProps.getProperty(MAX_SQL_ERROR_QUERY_COUNT));
      setCharToExclude(BTMProps.getProperty(Chars_TO_Exclude));
      
      setRecursionLimit(BTMProps.getProperty(RECURSION_TRACE_LIMIT));
      setOtherPointcutMethodLimit(BTMProps.getProperty(MAX_POINTCUT_LIMIT));
      setMaxExceptionLineCount(BTMProps.getProperty(MAX_EXCEPTION_TRACE_LINE_COUNT));
      setIncludeException(BTMProps.getProperty(INCLUDE_EXCEPTIONS));
      setIgnoreException(BTMProps.getProperty(IGNORE_EXCEPTIONS));
      setMaxLimit4AutoGroupedURL (BTMProps.getProperty(MAX_AUTO_GROUPED_URLS));
      
      // The GUID and offload config are refreshed under the same condition as the threshold read
      // above.
      if ( StartServer.isOffloadCheckDone() || !isOldModel())
      {
    	  BTMOffLoadConfig.updateOffLoadConfiguration();
	      setValidJvmGUID(EG_BTM_HOME + File.separatorChar + "config.props");
      }
      

     // URL patterns are applied only while the manual test is present and set to true, in any
     // case.
     if(BTMProps.containsKey("KBusinessTransTest"))
     {
      if(BTMProps.getProperty("KBusinessTransTest").equalsIgnoreCase("true"))
      {
         setURLPatterns(BTMProps.getProperty(URL_PATTERNS));
      }
     }
      
      setMaxLimit4ManualGroupedURL (BTMProps.getProperty(MAX_MANUAL_GROUPED_URLS));
      setCaptureHttpCookies( BTMProps.getProperty(HTTP_COOKIES) );
      setCaptureHttpHeaders( BTMProps.getProperty(HTTP_HEADERS) );
      setCaptureHttpStatus( BTMProps.getProperty(HTTP_STATUS_CODE) );
      setMaxMongoDbQueryLength(BTMProps.getProperty(MAX_MONGODB_QUERY_LENGTH));
      ThreadDiagnosis.setTrackThreadCpuTime( BTMProps.getProperty(TRACK_CPU_TIME) );
      ThreadDiagnosis.setTrackThreadBlockedWaitedTime( BTMProps.getProperty(TRACK_BLOCKED_WAITED_TIME) );
      // Settings that come from system properties or feed other managers are applied last,
      // followed by the log home check.
      updateOtherBTMProps();
      LogCleanUp.checkLogHomeCode();
   }
   
   private static void setURLPatterns(String listPatterns)
   {
	   // The pattern data is updated even for null or blank input; the valid flag and the manual
	   // table change only for a non-blank value.
	   UPDManager.updateKeyPatternData(listPatterns);
	   if(listPatterns!=null&&listPatterns.trim().length()>0)
	   {
	   	 if(listPatterns.equalsIgnoreCase("None"))
	   	 {
	   		 UPDManager.setValidPattern(false);
	   		 manualPatternTable.clear();
	   	 }
	   	 else
	   	    UPDManager.setValidPattern(true);
	   }
   }
   

   public static void updateOtherBTMProps()
   {
	   
	   	// System properties override BTMProps for the lazy period and the instrumentation level; a
	   	// non-numeric lazy period, or none at all, gives 180 seconds.
	   	String lazyTimePeriod = System.getProperty("LazyTimePeriod");
	    BTMLog.logger.info("System property value of LazyTimePeriod :" + lazyTimePeriod);
	    if (lazyTimePeriod == null || lazyTimePeriod.length() == 0 )
	    {
	      lazyTimePeriod = BTMProps.getProperty("LazyTimePeriod");
	    }
	    if (lazyTimePeriod != null && lazyTimePeriod.length() > 0)
	    {
	    	try {
	    		 lazyTimeInseconds = Integer.parseInt(lazyTimePeriod);
			}
		    catch ( Exception ex)
		    {
		    	lazyTimeInseconds = 180;
		    }
	    }
	    else
	    {
	    	lazyTimeInseconds = 180;
	    }
	    
	    String instrLevel = System.getProperty(INSTRUMENTATION_LEVEL);
	    BTMLog.logger.info("System property value of Instrumentation Level :" + instrLevel);
	    if (instrLevel == null || instrLevel.length() == 0 )
	    {
		      instrLevel = BTMProps.getProperty(INSTRUMENTATION_LEVEL);
		}
	    if (instrLevel != null && instrLevel.length() > 0)
	    {
	    	// Only "1" and "2" choose a lower level, so "5" or "abc" falls to THREE.
	    	if (instrLevel.equalsIgnoreCase("1"))
	    	{
	    		instrumentationLevel = TraceLevel.ONE;
	    	}
	    	else if (instrLevel.equalsIgnoreCase("2"))
	    	{
	    		instrumentationLevel = TraceLevel.TWO;
	    	}
	    	else
	    	{
	    		instrumentationLevel = TraceLevel.THREE;
	    	}
	    	BTMLog.logger.info("Assigned Level of Instrumentation :" + instrumentationLevel);
	    }
	    else
	    {
	    	instrumentationLevel = TraceLevel.THREE;
	    	BTMLog.logger.info("Assigned Default Level of Instrumentation :" + instrumentationLevel);
	    }
	    
	    String callTree = BTMProps.getProperty(SHOW_CALLGRAPH_IN_LOG);
	    // With SHOW_CALLGRAPH_IN_LOG missing or empty, showTraceInLog keeps its previous value.
	    if (callTree != null && callTree.length() > 0)
	    {
	    	if (callTree.equalsIgnoreCase("true"))
	    	{
	    		setShowTraceInLog(true);
	    	}
	    	else
	    	{
	    		setShowTraceInLog(false);
	    	}
	    }
	    
	    String sqlCallLimitString = BTMProps.getProperty(MAX_SQL_CALL_COUNT_LIMIT);

	    // A non-numeric limit is logged and the previous per-transaction SQL limit stays.
	    if ( sqlCallLimitString != null && sqlCallLimitString.trim().length() > 0 )
	    {
	       try
	       {
	          	setMaxSQLCountLimit(Long.parseLong(sqlCallLimitString));
	          	BTMLog.logger.trace( "Updated Max.SQL call limit as {} ", getMaxSQLCountLimit() );
	       }
	       catch (Exception ex)
	       {
	         BTMLog.logger.warn("Exception occurred while converting the value : {} for the property {} ", sqlCallLimitString, MAX_SQL_CALL_COUNT_LIMIT);
	       }
	    }
	    
	    //assigning Error Status code range
	    String errorStatusCodeRangeString = BTMProps.getProperty(ERROR_STATUS_CODE_RANGE);
	    if ( errorStatusCodeRangeString != null && errorStatusCodeRangeString.trim().length() > 0 )
	    {
	    	StatusCodeErrorRange.initializeErrorRange(errorStatusCodeRangeString);
	    }
	    
	    String remoteAddressHeaderName = BTMProps.getProperty(REMOTE_HEADER_ADDRESS);
	    if (remoteAddressHeaderName != null && remoteAddressHeaderName.length() > 0 )
	    {
	    	REMOTE_ADDRESS_HEADER_NAME = remoteAddressHeaderName;
	    }
	    else
	    {
	    	REMOTE_ADDRESS_HEADER_NAME = "X-Forwarded-For";
	    }
	    
	    String invokeCount = BTMProps.getProperty(REQUEST_INVOKE_COUNT);
	    
	    // parseLong is outside any try, so a non-numeric count throws out of this method before
	    // the custom pointcut, exception and RUM updates below run.
	    if ( invokeCount != null && invokeCount.length() > 0 )
	    {
	    	long InvokeCountCutOff = Long.parseLong(invokeCount);
	    	if ( InvokeCountCutOff > 0 && InvokeCountCutOff == requestInvokeCount )
	    	{
	    		BTMLog.logger.debug(" value is not updated using previous value " + InvokeCountCutOff + " for auto discovery....");
	    	}
	    	else
	    	{
	    		requestInvokeCount = InvokeCountCutOff;
	    		BTMLog.logger.debug(" updating auto discovery request counter with : " + getRequestInvokeCount());
	    	}
	    }
	    // The whole BTMProps table is handed to these managers, which take their own keys from it.
	    EgCustomPointCutManager.getInstance().assembleCustomPointcutData(BTMProps);
	    ExceptionTestConfigManager.updatePropertiesFromPropsFile(BTMProps);
	    RumPropsManager.updateRumProperties();
   }
    
   public static void setPropFileNames()
   {
       // Builds the path and File handle for each props file under EG_BTM_HOME; the common file is
       // located separately by discoverCommonPropsFileLocation.
       logPropsFileName = EG_BTM_HOME + File.separatorChar
                          + "btmLogging.props";
       logPropsFile = new File(logPropsFileName);
       otherPropsFileName = EG_BTM_HOME + File.separatorChar
       			    + "btmOther.props";
       otherPropsFile = new File(otherPropsFileName);
       configPropsFileName = EG_BTM_HOME + File.separatorChar
		    + "config.props";
       configPropsFile = new File(configPropsFileName);
       cpcPropsFileName = EG_BTM_HOME + File.separatorChar
		    + "custom.props";
       cpcPropsFile = new File(cpcPropsFileName);
       thresholdPropsFileName = EG_BTM_HOME + File.separatorChar
	    + "threshold.props";
       thresholdPropsFile = new File(thresholdPropsFileName);
       discoveryPropsFileName = EG_BTM_HOME + File.separatorChar
       + "autodiscovery.props";
       discoveryPropsFile = new File(discoveryPropsFileName);
       excludePropsFileName = EG_BTM_HOME + File.separatorChar
       + "exclude.props";
    excludePropsFile = new File(excludePropsFileName);
   }
   
   
	public static boolean isPropsFileValid( File f )
	{
		// Valid means an existing regular file with non-zero length; null gives false.
		boolean propsValid = false;
		if(f != null)
		{
			if(f.exists() && f.isFile() && f.length() != 0 )
			{
				propsValid = true;
			}
		}
		return propsValid;
	}
   
   
   /**
    * Updates BTMProps based on the param
    * @param prop Property to update.
    * @param value The changed value from the manager
    * @return true of the property was updated.
    */
   private static boolean isStringPropUpdated(String prop, String value)
   {
      // Null is ignored without a log, an empty value is refused with a warning, and the stored
      // value is replaced only when it differs under case-sensitive equals.
      if (value == null)
      {
         return false;
      }

      if (value.length() != 0)
      {

         if (!value.equals(BTMProps.getProperty(prop)))
         {
            BTMProps.setProperty(prop, value);
            BTMLog.logger.info("Updated param {} with : {} ", prop, value);
            return true;
         }
      }
      else
      {
         BTMLog.logger.warn("Cannot update property {} with blank value. ", prop);
      }
      return false;
   }

   /**
    * Updates BTMProps based on the param
    * @param prop Property to update.
    * @param value The changed value from the manager
    * @return true of the property was updated.
    */
   private static boolean isDoublePropUpdated(String prop, String value)
   {
      // Both the new and the stored strings go through String2Double, and only a result above -1
      // counts. The raw string is stored, so 4000 does not replace 4000.0 because the numbers are
      // equal.
      if (value == null)
      {
         return false;
      }

      double newVal = BTMUtils.String2Double(value);
      String prevSlowURLThreshold = BTMProps.getProperty(prop);

      if (newVal > -1L)
      {
         if (newVal != BTMUtils.String2Double(prevSlowURLThreshold))
         {
            BTMProps.setProperty(prop, value);
            BTMLog.logger.info("Updated prop {} with : {}", prop, value);
            return true;
         }
      }
      else
      {
         BTMLog.logger.warn("Value from manager for prop {} : {} was invalid. Using previous value {} ", prop, value, prevSlowURLThreshold);
      }
      return false;
   }

   /**
    * Updates BTMProps based on the param
    * @param prop Property to update.
    * @param value The changed value from the manager
    * @return true of the property was updated.
    */
   private static boolean isLongPropUpdated(String prop, String value)
   {
      // Same rule as the double version, with String2Long; a parsed value of -1 or below is
      // refused and the previous one is logged.
      if (value == null)
      {
         return false;
      }

      long newVal = BTMUtils.String2Long(value);
      String prevMaxUPDs = BTMProps.getProperty(prop);
      if (newVal > -1)
      {
         if (newVal != BTMUtils.String2Long(prevMaxUPDs))
         {
            BTMProps.setProperty(prop, value);
            BTMLog.logger.info("Updated prop {} with : {}", prop, value);
            return true;
         }
      }
      else
      {
    	  BTMLog.logger.warn("Value from manager for prop {} : {} was invalid. Using previous value {} ", prop, value, prevMaxUPDs);
      }
      return false;
   }

   /**
    * Updates BTMProps based on the param
    * @param prop Property to update.
    * @param value The changed value from the manager
    * @return true of the property was updated.
    */
   private static boolean isIntegerPropUpdated(String prop, String value)
   {
      // Same rule with String2Integer: 10 does not replace "10" or any string that parses to 10.
      if (value == null)
      {
         return false;
      }

      int newVal = BTMUtils.String2Integer(value);
      String prevMaxUPDs = BTMProps.getProperty(prop);
      if (newVal > -1)
      {
         if (newVal != BTMUtils.String2Integer(prevMaxUPDs))
         {
            BTMProps.setProperty(prop, value);
            BTMLog.logger.info("Updated prop {} with : {}", prop, value);
            return true;
         }
      }
      else
      {
    	  BTMLog.logger.warn("Value from manager for prop {} : {} was invalid. Using previous value {} ", prop, value, prevMaxUPDs);
      }
      return false;
   }

   private static String cleanupFilteredPatternStr( String patternstr)
   {
	   // Null gives "None", and "None", trimmed and in any case, comes back unchanged.
	   if ( patternstr == null )
	   {
		   return "None";
	   }
	   
	   if ( patternstr.trim().equalsIgnoreCase("None") )
	   {
		   return patternstr; 
	   }
	   String [] util = patternstr.split(",");
       StringBuffer str = new StringBuffer();
       ArrayList helper = new ArrayList();
       String temp;
       for (int i = 0; i < util.length; i++)
       {
          temp = util [i];
          if( temp != null && temp.trim().length() > 0 )
          {
	          // Duplicates are compared before any trimming, so " *.js" and "*.js" both stay.
	          if ( !helper.contains(temp) )
	          {
	              helper.add(temp);
	              if (str.length() == 0)
	              {
	                 str.append(temp);
	              }
	              else
	              {
	                 str.append(",").append(temp);
	              }
	          }
          }
       }
       helper.clear();
	   return str.toString();
   }
   
   private static String cleanupPatternStr( String patternstr, boolean ifNoneExists)
   {
	   // Null stays null, which isStringPropUpdated then ignores.
	   if ( patternstr == null )
	   {
		   return patternstr;
	   }
	   
	   if ( ifNoneExists && patternstr.trim().equalsIgnoreCase("None") )
	   {
		   return patternstr; 
	   }
	   
	   String [] util = patternstr.split(",");
       StringBuffer str = new StringBuffer();
       String temp;
       if ( util.length != 0 )
       {
	       for (int i = 0; i < util.length; i++)
	       {
	          temp = util[i];
	          // Entries are kept in order if they pass ValidateSyntax: login:/app,bad,a:b:c gives
	          // login:/app.
	          if ( ValidateSyntax(temp))
	          {
		          if (str.length() == 0)
		          {
		             str.append(temp);
		          }
		          else
		          {
		             str.append(",").append(temp);
		          }
	          }
	       }
       }
	   return str.toString();
   }
   
   
   private static boolean ValidateSyntax(String patterns)
   {
	  // True only for exactly one colon anywhere: a:b is true, while ab and a:b:c are false.
	  char colon = ':';
	  int position = patterns.indexOf(colon);
	  if ( position != -1 )
	  {
		   int nextPos = patterns.substring(position+1).indexOf(colon);
		   if ( nextPos == -1)
		   {
			   return true;
		   }
		   else
		   {
			   return false;
		   }
	   }
	   else
	   {
		   return false;
	   }
   }

   /**
    * BTM Enabled
    */
   public static void setBTMEnabled ()
   {
      // Prints a timestamped line to stdout and lets the engine talk to the agent again.
      System.out.println(new Date() + " *** BTM is ENABLED ***");
      TalkingToAgent = true;
   }

   /**
    * BTM Disabled
    */
   public static void resetBTMEnabled ()
   {
      // Also called from the static initializer, so the engine starts with agent talk off.
      System.out.println(new Date() + " *** BTM is DISABLED ***");
      TalkingToAgent = false;
   }

   /**
    * Gets the SQL Execution Cutoff time. The cutoff indicates the time limit
    * below which SQLs are ignored
    */
   public static double getSQLExecCutOff ()
   {
      return Sql_Exec_CutOff;
   }

   public static void setSQLExecCutOff (double sqlExecCutOff)
   {
      // Sets the value directly, without the string parsing and the fallback to 10 in
      // setSqlExecCutOff.
      Sql_Exec_CutOff = sqlExecCutOff;
   }
   
   /**
    * Max no trace lines 
    * */
   public static long getMaxTraceLines ()
   {
      return maxTraceLines;
   }
   
   private static void setRecursionLimit(String temp)
   {
	   // Null or empty input leaves the limit unchanged; non-numeric input gives 1000; negative
	   // values are accepted.
	   if (temp != null && temp.length() > 0)
       {
           try
           {
         	  int recursiontraceLimit = (int) Integer.parseInt(temp);
         	  if ( recursiontraceLimit != getRecursionTraceLimit())
         	  {
         		 recursionTraceLimit = recursiontraceLimit;
         	  }
           }
           catch (Exception ex)
           {
         	  recursionTraceLimit = 1000;
           }
       }
   }

   /**
    * Updates Max no trace lines
   *
   * @param temp New value for the property.
   */

   public static void setMaxTraceLines (String temp)
   {
      // Math.abs turns -500 into 500; non-numeric input gives 1000, and the resulting value is
      // logged on every call.
      if (temp != null && temp.length() > 0)
      {
         try
         {
            long pojoTraceCount = Math.abs(Long.parseLong(temp));
            if (getMaxTraceLines() != pojoTraceCount)
            {
               maxTraceLines = pojoTraceCount;
            }
         }
         catch (Exception ex)
         {
            maxTraceLines = 1000;
         }
      }
      BTMLog.logger.info("Max POJO Trace count is changed to {} ", getMaxTraceLines());
   }

   /**
    * Max Trace period of POJO
    * */
   private static long getPOJOTracePeriod ()
   {
      return pojoTracePeriod;
   }
   
   /**
    * set POJO trace period in seconds
   *
   * @param temp New value for the property.
   */

   public static void setPOJOTracePeriod (String temp)
   {
      // The value is in seconds, made absolute and multiplied by 1000: "10" gives 10000 ms.
      // Non-numeric input gives 10000, not the field's initial 1000. maxTracePeriod is recomputed
      // even when the input is blank.
      if (temp != null && temp.length() > 0)
      {
         try
         {
            long tracetime = Math.abs(Integer.parseInt(temp))* 1000l;
            if (getPOJOTracePeriod() != tracetime)
            {
            	pojoTracePeriod = tracetime;
            }
         }
         catch (Exception ex)
         {
        	pojoTracePeriod = 10000;
         }
      }
      setMaxTracePeriod();

   }
   
   private static void setMaxTracePeriod()
   {
	   // The slow threshold is truncated to whole milliseconds: POJO period 10000 plus a threshold
	   // of 4000.7 gives 14000.
	   maxTracePeriod = getPOJOTracePeriod() + (long)Slow_URL_Threshold;
	   BTMLog.logger.info("Max.Trace Period is changed to {} milliseconds", getMaxTracePeriod());
   }
   
   static long getMaxTracePeriod()
   {
      return maxTracePeriod;
   }
   
   /**
    * Max no. of SQLs traced
    * */
   static long getMaxSQLTraceCount ()
   {
      return maxSQLTraceCount;
   }
   
   /**
    * Max no. of error SQLs traced
    * */
   static long getMaxSQLErrorTraceCount ()
   {
      return maxSQLErrorTraceCount;
   }
   
   /**
    * Max no. of SQLs capture
    * */
  private static void setMaxSQLTraceCount (String temp)
  {
	     // Math.abs is applied, so a negative count becomes positive; non-numeric input gives 500.
	     if (temp != null && temp.length() > 0)
	     {
	        try
	        {
	           long sqlTraceCount = Math.abs(Long.parseLong(temp));
	           if (getMaxSQLTraceCount() != sqlTraceCount)
	           {
	        	   maxSQLTraceCount = sqlTraceCount;
	           }
	        }
	        catch (Exception ex)
	        {
	        	maxSQLTraceCount = 500;
	        }
	     }
	     BTMLog.logger.info("Max.SQL Trace count is changed to {} ", getMaxSQLTraceCount());
	  }
  
  
  /**
   * Max no. of error SQLs capture
   * */
	private static void setMaxErrorSQLTraceCount (String temp)
	{
	  // Without Math.abs, so a negative count is stored as it is; non-numeric input gives 10.
	  if (temp != null && temp.length() > 0)
	  {
	     try
	     {
	        long sqlErrorTraceCount = Long.parseLong(temp);
	        if (getMaxSQLErrorTraceCount() != sqlErrorTraceCount)
	        {
	        	maxSQLErrorTraceCount = sqlErrorTraceCount;
	        }
	     }
	     catch (Exception ex)
	     {
	    	 maxSQLErrorTraceCount = 10;
	     }
	  }
	  BTMLog.logger.info("Max.SQL Error Trace count is changed to {} ", getMaxSQLErrorTraceCount());
	}
	
	/**
     * Max no. capture stack trace exceptions for each Business transaction
     * */
   private static void setCaptureExceptionsWithStackTraceLimit (String temp)
   {
     // Stored unreduced, because it is the first tier; the FQEN and overall limits below are cut
     // down by it.
     if (temp != null && temp.length() > 0)
     {
        try
        {
           long stackTraceCaptureLimit = Long.parseLong(temp);
           if (getCaptureExceptionsWithStackTraceLimit() != stackTraceCaptureLimit)
           {
        	   captureExceptionsWithStackTraceLimit = stackTraceCaptureLimit;
           }
        }
        catch (Exception ex)
        {
        	captureExceptionsWithStackTraceLimit = 5;
        }
     }
     BTMLog.logger.info("Max.Exception with stack trace capture limit is changed to {} ", getCaptureExceptionsWithStackTraceLimit());
   }
   
   /**
    * Max no. capture FQEN exceptions for each Business transaction
    * */
  private static void setCaptureExceptionsWithFQENLimit (String temp)
  {
    if (temp != null && temp.length() > 0)
    {
       try
       {
          long fqenTraceCaptureLimit = Long.parseLong(temp);
          // A value above the stack-trace limit is cut down by that limit: 100 with a limit of 5
          // gives 95, while 3 stays 3.
          if(fqenTraceCaptureLimit > getCaptureExceptionsWithStackTraceLimit())
          {
        	  fqenTraceCaptureLimit = fqenTraceCaptureLimit - getCaptureExceptionsWithStackTraceLimit();
          }
          if (getCaptureExceptionsWithFQENLimit() != fqenTraceCaptureLimit)
          {
        	  captureExceptionsWithFQENLimit = fqenTraceCaptureLimit;
          }
       }
       catch (Exception ex)
       {
    	   captureExceptionsWithFQENLimit = 100;
       }
    }
    BTMLog.logger.info("Max.Exception FQEN capture limit is changed to {} ", getCaptureExceptionsWithFQENLimit());
  }
  
  /**
   * Max no. capture exceptions for each Business transaction
   * */
 private static void setCaptureExceptionsMaxTraceLimit (String temp)
 {
   if (temp != null && temp.length() > 0)
   {
      try
      {
         long exceptionTraceCaptureLimit = Long.parseLong(temp);
         // Both lower tiers are subtracted without a floor: 1000 with 95 and 5 gives 900, and 50
         // gives -50.
         exceptionTraceCaptureLimit = exceptionTraceCaptureLimit - (getCaptureExceptionsWithFQENLimit() + getCaptureExceptionsWithStackTraceLimit());
         if (getCaptureExceptionsMaxTraceLimit() != exceptionTraceCaptureLimit)
         {
        	 captureExceptionsMaxTraceLimit = exceptionTraceCaptureLimit;
         }
      }
      catch (Exception ex)
      {
    	  captureExceptionsMaxTraceLimit = 1000;
      }
   }
   BTMLog.logger.info("Max.Exception trace capture limit is changed to {} ", getCaptureExceptionsMaxTraceLimit());
 }

   public static long getCaptureExceptionsWithStackTraceLimit ()
   {
      return captureExceptionsWithStackTraceLimit;
   }
   
   public static long getCaptureExceptionsWithFQENLimit ()
   {
      return captureExceptionsWithFQENLimit;
   }
   
   public static long getCaptureExceptionsMaxTraceLimit ()
   {
      return captureExceptionsMaxTraceLimit;
   }
   
   /**
    * Max no of exception trace count
    * */
   public static int getMaxExceptionLineCount ()
   {
      return maxExceptionLineCount;
   }
   
   private static void setIncludeException(String temp)
   {
	   if (temp != null && temp.length() > 0)
	   {
		   // Entries are trimmed and de-duplicated in order, then they replace the list; the
		   // default "None" yields a list holding only "None". Null or empty input clears the
		   // list.
		   String [] array = temp.split(",");
		   if ( array != null )
		   {
			   ArrayList<String> pList = new ArrayList<String>();
			   String temp2 ; 
			   for ( int i = 0; i < array.length; i++ )
			   {
				    temp2 = array[i].trim();
					if ( !pList.contains(temp2) )
					{
						pList.add(temp2);
					}
			   }
			   //clear existing data
			   includeExceptionList.clear();
			   includeExceptionList.addAll(pList);
			   pList = null;
		   }	   
	   }
       else
       {
    	   includeExceptionList.clear();
       }
   }
   
   private static void setIgnoreException(String temp)
   {
	   if (temp != null && temp.length() > 0)
	   {
		   // Same steps as setIncludeException, applied to the ignore list.
		   String [] array = temp.split(",");
		   if ( array != null )
		   {
			   ArrayList<String> pList = new ArrayList<String>();
			   String temp2 ; 
			   for ( int i = 0; i < array.length; i++ )
			   {
				    temp2 = array[i].trim();
					if ( !pList.contains(temp2) )
					{
						pList.add(temp2);
					}
			   }
			   //clear existing data
			   ignoreExceptionList.clear();
			   ignoreExceptionList.addAll(pList);
			   pList = null;
		   }
	   }
	   else
	   {
		   ignoreExceptionList.clear();
	   }
   }
   
   private static void setCharToExclude(String temp)
   {
	    String [] array;
	   // Unlike the exception lists, null or empty input keeps the current list. The default "\\"
	   // in Java source is one backslash, so the list holds that single character.
	   if (temp != null && temp.length() > 0)
	   {
		   array = temp.split(",");
	   }
	   else
	   {
		   return;
	   }
	   
	   if (array != null && array.length > 0)
	   {
		   // A HashSet removes duplicates but does not keep the input order.
		   HashSet<String> pList = new HashSet<String>();
		   String temp2 ; 
		   for ( int i = 0; i < array.length; i++ )
		   {
			    temp2 = array[i];
				pList.add(temp2);
		   }
		   BTMLog.logger.info("Exclude the URLs that contanis the chars from the list {} ",pList);
		   //clear existing data
		   excludeCharsList.clear();
		   excludeCharsList.addAll(pList);
		   pList = null;
	   }
   }
   
   private static void setMaxExceptionLineCount(String temp)
   {
	   
	   if ( temp != null && temp.length() > 0 )
	   {
		  try
          {
        	  // Values below 10 are raised to 10 except -1, which is kept as it is: 5 gives 10, -1
        	  // gives -1 and -3 gives 10. Non-numeric input gives 10.
        	  int lineCounts = (int) Integer.parseInt(temp);
        	  
        	  if (getMaxExceptionLineCount() != lineCounts)
	          {
        		  if(lineCounts != -1 && lineCounts < 10)
        		  {
        			  maxExceptionLineCount = 10;
        		  }
        		  else
        		  {
        			  maxExceptionLineCount = lineCounts;  
        		  }
	          }
          }
          catch (Exception ex)
          {
        	  maxExceptionLineCount = 10;
        	  BTMLog.logger.warn("[PropsManager - updateOtherProps ] parsing Exception : {} ", ex);
          }
	   }
       
       BTMLog.logger.info("Max Exception trace Line count is changed to : {}", maxExceptionLineCount);

   }
   
   public static boolean isExceptionMatchedIgnoreExceptionList(String exceptionName)
   {
	   // Exact, case-sensitive match against the names last stored by setIgnoreException.
	   return ignoreExceptionList.contains(exceptionName);
   }
   
   public static boolean isExceptionMatchedIncludeExceptionList(String exceptionName)
   {
	   return includeExceptionList.contains(exceptionName);
   }
   
   static int getOtherPointcutMethodLimit()
   {
	   return otherPointcutMethodLimit;
   }
   
   private static void setOtherPointcutMethodLimit(String temp)
   {
	   if (temp != null && temp.length() > 0)
       {
           try
           {
        	  // Only limits above 100 replace the current one, so 100 keeps it; non-numeric input
        	  // gives 1000.
        	  int otherPointcutLimit = Integer.parseInt(temp);
        	  int currentLimitValue = getOtherPointcutMethodLimit();
        	  if (otherPointcutLimit > 100)
        	  {
	        	  if (currentLimitValue != otherPointcutLimit)
	        	  {
	        		  otherPointcutMethodLimit = otherPointcutLimit;  
	        	  }
        	  }
        	  else
        	  {
        		  BTMLog.logger.info("{}  is too low, setting the current value : {} ", MAX_POINTCUT_LIMIT, currentLimitValue);  
        	  }
           }
           catch (Exception ex)
           {
        	   otherPointcutMethodLimit = 1000;
        	   BTMLog.logger.warn("Invalid {} value : {} {} ", MAX_POINTCUT_LIMIT, temp, ex);
           }
       }
   }
   
   static int getRecursionTraceLimit()
   {
	   return recursionTraceLimit;
   }
   
   static boolean isShowTraceInLog()
   {
	   return showTraceInLog;
   }
   
   private static void setShowTraceInLog(boolean index)
   {
	    showTraceInLog = index;
   }


   // The following functions set transaction specific properties
   private static void setHealthyUrlTrace (String temp)
   {
      // Only "true", in any case, turns on healthy URL tracing; null and all other values turn it
      // off.
      if (temp != null && temp.equalsIgnoreCase("true"))
      {
         TraceHealthyURL = true;
         BTMLog.logger.info("Healthy URL Tracing flag set to true");
      }
      else
      {
         TraceHealthyURL = false;
         BTMLog.logger.info("Healthy URL Tracing flag set to false");
      }
   }

   private static void setHealthyURLs (String temp)
   {
      try
      {
         // Integer.parseInt throws NumberFormatException for null as well, so a missing value also
         // gives 10; negative values are stored.
         Max_Healthy_URLs = Integer.parseInt(temp);
      }
      catch (NumberFormatException ex)
      {
         Max_Healthy_URLs = 10;
      }
      BTMLog.logger.info("Maximum number of Healthy URLs  set to {} ", getHelathyURLs());
   }

   static int getHelathyURLs ()
   {
      return Max_Healthy_URLs;
   }

   static int getMaxSlowURLs ()
   {
      return Max_Slow_URLs;
   }
   
   static int getMaxStalledURLs ()
   {
      return Max_Stalled_URLs;
   }
   
   private static void setMaxStalledURLs (String temp)
   {
      try
      {
         // Same parsing and fallback of 10 as the other URL caps.
         Max_Stalled_URLs = Integer.parseInt(temp);
      }
      catch (NumberFormatException ex)
      {
         Max_Stalled_URLs = 10;
      }
      BTMLog.logger.info("Maximum number of stalled URLs  set to {} ", getMaxStalledURLs());
   }

   private static void setMaxSlowURLs (String temp)
   {
      try
      {
         // Same parsing and fallback of 10 as the other URL caps.
         Max_Slow_URLs = Integer.parseInt(temp);
      }
      catch (NumberFormatException ex)
      {
         Max_Slow_URLs = 10;
      }
      BTMLog.logger.info("Maximum number of slow URLs  set to {} ", getMaxSlowURLs());
   }

   static int getMaxErrorURLs ()
   {
      return Max_Error_URLs;
   }

   private static void setMaxErrorURLs (String temp)
   {
      try
      {
         // Same parsing and fallback of 10 as the other URL caps.
         Max_Error_URLs = Integer.parseInt(temp);
      }
      catch (NumberFormatException ex)
      {
         Max_Error_URLs = 10;
      }
      BTMLog.logger.info("Maximum number of Error URLs  set to {} ", getMaxErrorURLs());
   }

   static double getMethExecCutOff ()
   {
      return Meth_Exec_CutOff;
   }

   private static void setMethExecCutOff (String temp)
   {
      try
      {
         // A non-numeric value gives 250 ms without a log line.
         Meth_Exec_CutOff = Double.parseDouble(temp);
         BTMLog.logger.info("Method execution cutoff parsed and set to {} milliseconds ", getMethExecCutOff());
      }
      catch (NumberFormatException ex)
      {
         Meth_Exec_CutOff = 250;
      }
   }

   static boolean isTraceHealthyURL ()
   {
      return TraceHealthyURL;
   }
   
   
   private static void setSqlExecCutOff (String temp)
   {
	   try
	   {
  	     // Stored through setSQLExecCutOff; a non-numeric value gives 10.
  	     double val = Double.parseDouble(temp);
  	     setSQLExecCutOff(val);
  	     BTMLog.logger.info("SQL execution cutoff parsed and set to {} milliseconds", val);
	   }
	   catch (NumberFormatException ex)
	   {
		  setSQLExecCutOff(10);
	   }
  }

   private static void setSlowURLThreshold (String temp)
   {
      try
      {
         // A new threshold recomputes maxTracePeriod; after a parse failure the threshold returns
         // to 4000 but maxTracePeriod is not recomputed.
         Slow_URL_Threshold = Double.parseDouble(temp);
         setMaxTracePeriod();
         BTMLog.logger.info("Slow_URL_Threshold parsed and set to {} milliseconds", Slow_URL_Threshold);
      }
      catch (NumberFormatException ex)
      {
         Slow_URL_Threshold = 4000;
      }
   }

   /**
    * Sets the monitoring mode
    */
   private static void setMonitoringMode (String temp)
   {
      // Catching Exception also covers null, which gives mode 1.
      int tmpMonitoring_Mode = Monitoring_Mode;
      try
      {
         int val = Integer.parseInt(temp);
         if (tmpMonitoring_Mode != val)
         {
        	 Monitoring_Mode = val;
        	 BTMLog.logger.info("Monitoring_Mode parsed and set to {} ", getMonitoringMode());
         }
      }
      catch (Exception ex)
      {
    	  Monitoring_Mode = 1;
      }
   }

   /**
    * Gets the monitoring mode
    */
   static int getMonitoringMode ()
   {
      return Monitoring_Mode;
   }

   /**
    * set measurement period, in seconds
    */

   private static void setEgMeasPeriod (String temp)
   {
      // Seconds become milliseconds: "300" gives 300000. The same value only logs, and a
      // non-numeric one keeps the old period.
      long curMeasPeriod = egMeasPeriod;
      try
      {
         long tmpMeasPeriod = Long.parseLong(temp) * 1000l;
         if (tmpMeasPeriod == curMeasPeriod)
         {
            BTMLog.logger.info(" Both Current Measure Period and Measure Period from eG Agent are same");
         }
         else
         {
            egMeasPeriod = tmpMeasPeriod;
            // Old model: the snapshot taker is rescheduled, the switchover cutoff becomes ten
            // periods (3,000,000 ms for 300 s), and UPDManager is told. Push model: the period
            // goes to the offload config and a running snapshot timer is stopped.
            if(oldModel)
            {
            	SnapshotManager.scheduleSnapshotTaker();
            	RASwitchOverCutoff = 10l * egMeasPeriod;
            	BTMLog.logger.info("Registered Agent Switchover cut off is {} milliseconds", RASwitchOverCutoff);
            	UPDManager.setMeasPeriodChanged();
            }
            else
            {
            	BTMLog.logger.info(" PropsManager.egMeasPeriod : {} ", PropsManager.egMeasPeriod);
            	BTMOffLoadConfig.updateMeasurePeriod(PropsManager.egMeasPeriod);
            	if(SnapshotManager.SSTimer != null )
            	{
            		SnapshotManager.stopSnapshotTaker();
            	}
            }
         }
      }
      catch (NumberFormatException ex)
      {
         // retain old value
      }
   }

   static long getEgMeasPeriod ()
   {
      return egMeasPeriod;
   }
   
   private static void setStalledURLThreshold (String temp)
   {
      try
      {
    	  // Decimal strings such as "60000.0" are accepted. A non-numeric value sets
    	  // 60000.
    	  stalledThreshold = (long) Double.parseDouble(temp);
    	  BTMLog.logger.info("Stalled threshold time is set to : {} milliseconds ", stalledThreshold);
    	  // Recomputing here keeps maxTracePeriod current even though the sum does not use the
    	  // stalled value.
    	  setMaxTracePeriod();
      }
      catch (Exception ex)
      {
    	  stalledThreshold = 60000;
    	  BTMLog.logger.info("Stalled threshold time is set to : {} milliseconds ", stalledThreshold);
      }
   }

   public static int getURLLevel()
   {
      return URLLevel;
   }

   public static void setURLLevel(int level)
   {
      URLLevel = level;
   }

   static int getMaxLimit4AutoGroupedURL()
   {
      return maxLimit4AutoGroupedURL;
   }

   private static void setMaxLimit4AutoGroupedURL(String autoURLLimit)
   {
      // Null or empty input leaves the limit unchanged; zero, a negative value or non-numeric
      // input gives 50.
      if (autoURLLimit != null && autoURLLimit.length() > 0)
      {
         try
         {
            int autoLimit = Integer.parseInt(autoURLLimit);
            if(autoLimit > 0)
            {
               if (getMaxLimit4AutoGroupedURL() != autoLimit)
               {
                  maxLimit4AutoGroupedURL = autoLimit;
               }
            }
            else
            {
               BTMLog.logger.warn("Assigned {} Value is less than zero.", PropsManager.MAX_AUTO_GROUPED_URLS);
               maxLimit4AutoGroupedURL = 50;
            }
           
         }
         catch (Exception ex)
         {
        	
        	BTMLog.logger.warn("{} Value is invalid. Assigning default Value {} ", PropsManager.MAX_AUTO_GROUPED_URLS, 50);
            maxLimit4AutoGroupedURL = 50;
         }
      }
      BTMLog.logger.info("Assigning MAX_AUTO_GROUPED_URLS : {}", maxLimit4AutoGroupedURL);
   }

   static int getMaxLimit4ManualGroupedURL()
   {
      return maxLimit4ManualGroupedURL;
   }

   private static void setMaxLimit4ManualGroupedURL(String trackedURL)
   {
      // Same rules as the auto limit: only positive values are taken, and everything else except
      // blank input gives 50.
      if (trackedURL != null && trackedURL.length() > 0)
      {
         try
         {
            int maxTrackedUrl = Integer.parseInt(trackedURL);
            if(maxTrackedUrl > 0)
            {
               if (getMaxLimit4ManualGroupedURL() != maxTrackedUrl)
               {
                  PropsManager.maxLimit4ManualGroupedURL = maxTrackedUrl;
               }
            }
            else
            {
               BTMLog.logger.warn("Assigned {} Value is less than zero.", PropsManager.MAX_MANUAL_GROUPED_URLS);
               PropsManager.maxLimit4ManualGroupedURL = 50;
            }
         }
         catch (Exception expt)
         {
        	 BTMLog.logger.warn("{} Value is invalid.Assigning default Value {}", PropsManager.MAX_MANUAL_GROUPED_URLS, 50);
        	 PropsManager.maxLimit4ManualGroupedURL = 50;
         }
      }
      BTMLog.logger.info("Assinging MAX_MANUAL_GROUPED_URLS :{}", trackedURL);
   }

   static Threshold getThreshold(boolean isKBTpattern, String uid)
   {
      // Looks up the manual or the auto map by pattern key and returns the shared GLOBAL_THRESHOLD
      // when there is no entry, so the result is never null.
      Threshold threshold = null;
      if(isKBTpattern)
      {
         threshold = manualPatternThreshold.get(uid);
      }
      else
      {
         threshold = autoPatternThreshold.get(uid);
      }
      if (threshold == null)
      {
          threshold = GLOBAL_THRESHOLD;
      }
      return threshold;
   }

   static boolean captureHttpStatusCode()
   {
      return CaptureHttpStatus;
   }

   private static void setCaptureHttpStatus(String captureStatus)
   {
      // Boolean.parseBoolean returns false for null, so a missing value turns capture off.
      CaptureHttpStatus = Boolean.parseBoolean(captureStatus);
      if(CaptureHttpStatus)
      {
         BTMLog.logger.info("BTM Engine will now capture Http Status code for each transactions");
      }
      else
      {
         BTMLog.logger.info("Http Status code tracking is disable for BTM Engine !!!");
      }
   }

   public static boolean captureHttpHeadersDetails()
   {
      return CaptureHttpHeaders;
   }

   private static void setCaptureHttpHeaders(String captureHeaders)
   {
      CaptureHttpHeaders = Boolean.parseBoolean(captureHeaders);
      if(CaptureHttpHeaders)
      {
         BTMLog.logger.info("BTM Engine will now capture Http headers details for each transactions");
      }
      else
      {
         BTMLog.logger.info("Http headers details tracking is disable for BTM Engine !!!");
      }
   }

   public static boolean captureHttpCookiesDetails()
   {
      return CaptureHttpCookies;
   }

   private static void setCaptureHttpCookies(String captureCookies)
   {
      CaptureHttpCookies = Boolean.parseBoolean(captureCookies);
      if(CaptureHttpCookies)
      {
         BTMLog.logger.info("BTM Engine will now capture Http cookies details for each transactions");
      }
      else
      {
         BTMLog.logger.info("Http cookies details tracking is disable for BTM Engine !!!");
      }
   }
   
   static String getDebugString()
   {
      // These three accessors return the raw strings from BTMProps, or null when the key is
      // missing.
      return BTMProps.getProperty("Debug");
   }

   static String getBTMPortString()
   {
      return BTMProps.getProperty("BTM_Port");
   }
   
   static String getDesignatedAgentString()
   {
      return BTMProps.getProperty("Designated_Agent");
   }

   static void setTalkingToAgent ( boolean isTalking )
   {
      // Also changed by checkBTMTestStatus whenever the transaction tests are switched on or off.
      TalkingToAgent = isTalking;
   }

   public static boolean isTalkingToAgent()
   {
      return TalkingToAgent;
   }
   
   public static Vector getExcludeCharsList()
   {
      // Returns the live Vector, not a copy.
      return excludeCharsList;
   }

    static boolean isNewAgent()
    {
		return isNewAgent;
	}
    
    static int getSubCompNameLength()
    {
    	return compNameLength;
    }
    
    public static int getMaxMongoDbQueryLimit()
    {
    	return maxMongoDbQueryLimit;
    }
    
    public static String getRemoteAddressHeaderName()
    {
    	return REMOTE_ADDRESS_HEADER_NAME;
    }
    
  private static void setMaxMongoDbQueryLength (String temp)
  {
     // Null or empty input leaves the limit unchanged; non-numeric input gives 1024.
     if (temp != null && temp.length() > 0)
     {
        try
        {
           int queryLength = Integer.parseInt(temp);
           if (getMaxMongoDbQueryLimit() != queryLength)
           {
        	   maxMongoDbQueryLimit = queryLength;
           }
        }
        catch (Exception ex)
        {
        	maxMongoDbQueryLimit = 1024;
        }
     }
     BTMLog.logger.info("Max.MongoDB Query Length count is changed to {} ", getMaxMongoDbQueryLimit());
  }
  
  static long getRASwitchOverCutoff()
  {
     // Zero until setEgMeasPeriod runs on the old-model branch.
     return RASwitchOverCutoff;
  }

	static String getProperty(String key) 
	{
		return BTMProps.getProperty(key);
	}
	
	public static final String getJvmGUID()
	{
		return JVM_GUID;
	}
	
	static void assignJvmGUID()
	{
		// A missing or "none" GUID, which includes the "None" seeded by initProps, is replaced by
		// DISCOVER_ME_ plus a random UUID. It is stored as both COMPONENT_GUID and NODE_ID in the
		// on-memory table and the offload config, and the mode switches to discovery.
		if ( JVM_GUID == null || JVM_GUID.equalsIgnoreCase("none") )
		{
			JVM_GUID = "DISCOVER_ME_" + UUID.randomUUID().toString() ;
			HashMap<String, String>  guidMap = new HashMap<String, String>();
			guidMap.put("COMPONENT_GUID", JVM_GUID);
			guidMap.put("NODE_ID", JVM_GUID);
			onMemoryBTMProps.putAll(guidMap);
			BTMOffLoadConfig.writeOffloadConfigProps(guidMap);
			BTMOffLoadConfig.setCurrentMode(Mode.OFFLOAD_DISCOVERY);
			// config.props is read again so the new GUID passes through the full load; in
			// memory-copy-only mode it reaches BTMProps through onMemoryBTMProps.
			getConfigFromPropsFile();
		}
		else if ( JVM_GUID.startsWith("DISCOVER_ME") )
		{
			BTMOffLoadConfig.setCurrentMode(Mode.OFFLOAD_DISCOVERY);
		}
		else
		{
			BTMOffLoadConfig.setCurrentMode(Mode.OFFLOAD_DATA_COLLECTION);
		}
	}
	
	static void writeDiscoveryProps(Hashtable propertiesList)
	{
	    // An empty table writes nothing; otherwise the entries are merged into autodiscovery.props
	    // and existing keys are kept.
	    if(propertiesList.size() == 0)
	    {
	      return;
	    }
	    updateProperties(discoveryPropsFile, propertiesList, "Please, Don't edit below discovery details for the component : ", false);
	}
	
	static void writeThresholdProps(HashMap propertiesList)
	{
	    if(propertiesList.size() == 0)
	    {
	      return;
	    }
	    // In memory-copy-only mode the thresholds go straight into the maps, for enabled tests
	    // only, and the file is not touched; otherwise they are merged into threshold.props.
	    if(BTMOffLoadConfig.isMemoryCopyOnly())
	    {
	    	Properties BTMThreshProps = new Properties();
	    	BTMThreshProps.putAll(propertiesList);
	    	String isBusinessTransTest = (String) BTMProps.get("BusinessTransTest");
			if ( isBusinessTransTest != null && isBusinessTransTest.equalsIgnoreCase("true") )
			{
				// Auto pattern 
				Hashtable<String,String> t4BTable = spiltThresh(BTMThreshProps, "Thresh4B>");
				// Within this class, writeThresholdProps is the only code that synchronizes on
				// PropsManager.class.
				synchronized ( PropsManager.class ) 
				{
					updateAutoPatternThreshold(t4BTable);
				} 
			 }
			
			String kbtTest = (String) BTMProps.get("KBusinessTransTest");
			if ( kbtTest != null && kbtTest.equalsIgnoreCase("true") )
			{
				Hashtable<String,String> t4KBTable = spiltThresh(BTMThreshProps, "Thresh4KB>");
				synchronized ( PropsManager.class ) 
				{
					updateManualPatternThreshold(t4KBTable);
				} 
			   }
	    }
	    else
	    {
		   // isPropsFileExists creates an empty file when needed, so the merge runs unless that
		   // creation throws.
		   if(isPropsFileExists(thresholdPropsFile))
		   {
			   synchronized (PropsManager.class)
			   {
				   updateProperties(thresholdPropsFile, propertiesList, "Please, Don't edit below threshold.details for the component : ", false);
			   }
		   }
		   else
		   {
			   return;
		   }
	    }
	}
	
	static void updateProperties(File propsFile, Map propertyList, String infoText, boolean emptyPrev)
	  {
	    // Loads the current file, created first if missing, optionally empties it, overlays
	    // propertyList, and writes everything back with infoText and the node ID as the header. A
	    // failed load is only logged, so the store that follows keeps just the new entries.
	    String fileName = propsFile.getName();

	    try{
	      EgProperties props = new EgProperties();

	      if(!propsFile.exists())
	      {
	          propsFile.createNewFile();
	      }
    	  FileInputStream in = null;
    	  try 
    	  {
    		  in = new FileInputStream(propsFile);
    		  props.load(in);
    	  } 
    	  catch (Exception e) 
    	  {
    		  BTMLog.logger.warn(" Unable to load props  from {} - (}", fileName, e);
    	  }
    	  finally
    	  {
    		  if (in != null)
    		  {
              	  try 
              	  {
              		  in.close();
              	  } catch (Exception e) {}
    		  }
    	  }

	      if(emptyPrev)
	      {
	        props.clear();
	      }

	      props.putAll(propertyList);

	      FileOutputStream out = null;
	      try 
	      {
	    	  out = new FileOutputStream(propsFile);
	    	  props.store(out, infoText + " " + BTMOffLoadConfig.getNodeID());
	      } 
	      catch (Exception e) 
	      {
	    	  BTMLog.logger.warn(" Unable to store {} to {} - {} ", props, fileName, e);
	      }
	      finally
	      {
	    	  if (out != null)
	    	  {
	    		  try 
	          	  {
	          		  out.close();
	          	  } catch (Exception e) {}
	    	  }
	      }
	      props.clear();
	    }
	    catch(Exception e)
	    {
	      BTMLog.logger.warn("Failure to update props on the file {} due to {} ", fileName, e);
	    }
	  }
	
	static boolean isPropsFileExists(File propsFile)
	  {
	    try
	    {
	      // Returns true whether the file existed or was just created; false only when
	      // createNewFile throws.
	      if (!propsFile.exists())
	      {
	    	  propsFile.createNewFile();
	      }
	      return true;
	    }
	    catch(Exception e)
	    {
	      BTMLog.logger.warn(" Unable to create props file file {} : {} ", propsFile, e);
	      return false;
	    }
	  }
	
	public static TraceLevel getInstrumentationLevel()
	{
		return instrumentationLevel;
	}

	static long getMaxSQLCountLimit()
	{
		return maxSQLCountLimitPerBT;
	}
	
	private static void setMaxSQLCountLimit(long sqlCount)
	{
		maxSQLCountLimitPerBT = sqlCount;
	}
	
	public static long getRequestInvokeCount()
	{
		return requestInvokeCount;
	}

   final static void updatePropertiesOnMemory( Map propertiesList, boolean isInvoked )
   {
	   // Merging into both tables lets a later config.props reload in memory-copy mode apply these
	   // values again.
	   BTMProps.putAll(propertiesList);
	   onMemoryBTMProps.putAll(propertiesList);
	   BTMLog.logger.info(BTMProps.toString());
       // The GUID comes from the just-merged COMPONENT_GUID, unless the system property overrides
       // it.
       boolean freshJvmGUID = setValidJvmGUID(BTMProps.getProperty("COMPONENT_GUID"), isInvoked);
       BTMLog.logger.debug( "On-Memory update ; Is JVM GUID valid ? {} ", freshJvmGUID );
       JVMConfig.updateJVMTestConfigs();
       BTMOffLoadConfig.updateOffLoadConfiguration();
       // isInvoked is passed on as isMemoryCopy, so when it is true the threshold file and the
       // offload defaults are not written.
       checkBTMTestStatus(isInvoked);
   }
   
   private static boolean setValidJvmGUID( String jvmGuid, boolean isMemoryCopy )
   {
	  // Same precedence as the one-argument version, with the system property first, but the
	  // fallback GUID is passed in instead of read from BTMProps.
	  boolean freshJvmGUID = false;
	  String JVMGuid = System.getProperty("eG_Component_GUID");
	  if (JVMGuid == null || JVMGuid.length() <= 0)
      {
         JVMGuid = jvmGuid;
      }

      if ( JVMGuid != null && JVMGuid.length() > 0 )
      {
         JVM_GUID = JVMGuid;
         BTMLog.logger.info("JVM is assigned with the GUID : {}", JVM_GUID);
         freshJvmGUID = true;
      }
      else
      {
    	  BTMLog.logger.warn("JVM GUID is Null or Empty !!! ");
      }
      return freshJvmGUID;
  }
   
   static HashMap<String, String> getBTMDefaultProperties()
   {
	   // A new map on every call, so callers may change it. Values follow the setters' units:
	   // egMeasPeriod "300" seconds gives 300000 ms, and POJO time "10" seconds gives 10000 ms.
	   // Keys such as SHOW_CALLGRAPH_IN_LOG and ERROR_STATUS_CODE_RANGE are not included, so
	   // restoring these defaults does not reset them.
	   HashMap<String, String> BTMDefProps = new HashMap<String, String>();
	   BTMDefProps.put(MONITORING_MODE, "1");
	   BTMDefProps.put(MAX_URL_SEGMENTS, "3");
	   BTMDefProps.put(EXCLUDED_PATTERNS, DEFAULT_EXCLUDED_URL);
	   BTMDefProps.put(SLOW_URL_THRESHOLD, "4000.0");
	   BTMDefProps.put(STALLED_URL_THRESHOLD, "60000.0");
	   BTMDefProps.put(METHOD_EXEC_CUTOFF, "250.0");
	   BTMDefProps.put(SQL_EXEC_CUTOFF, "10.0");
	   BTMDefProps.put(MAX_SLOW_URLS_PER_TEST_PERIOD, "10");
	   BTMDefProps.put(MAX_ERROR_URLS_PER_TEST_PERIOD, "10");
	   BTMDefProps.put(MAX_STALLED_URLS_PER_TEST_PERIOD, "10");
	   BTMDefProps.put(MAX_HEALTHY_URLS_PER_TEST_PERIOD, "10");
	   BTMDefProps.put(HEALTHY_URL_TRACE, "false");
	   BTMDefProps.put(EGMEASPERIOD, "300");
	   BTMDefProps.put(MANUAL_EXCLUDED_PATTERNS, DEFAULT_EXCLUDED_URL);
	   BTMDefProps.put(URL_PATTERNS, "None");
	   BTMDefProps.put(MAX_POJO_CALL_TRACE_COUNT, "1000");
	   BTMDefProps.put(MAX_POJO_CALL_TRACE_TIME, "10");
	   BTMDefProps.put(RECURSION_TRACE_LIMIT, "1000");
	   BTMDefProps.put(MAX_POINTCUT_LIMIT, "1000");
	   BTMDefProps.put(MAX_EXCEPTION_TRACE_LINE_COUNT, "10");
	   BTMDefProps.put(INCLUDE_EXCEPTIONS, "None");
	   BTMDefProps.put(IGNORE_EXCEPTIONS, "None");
	   BTMDefProps.put(Chars_TO_Exclude, "\\");
	   BTMDefProps.put(MAX_AUTO_GROUPED_URLS, "50");
	   BTMDefProps.put(MAX_MANUAL_GROUPED_URLS, "50");
	   BTMDefProps.put(MAX_SQL_QUERY_COUNT, "500");
	   BTMDefProps.put(HTTP_STATUS_CODE, "false");
	   BTMDefProps.put(HTTP_COOKIES, "false");
	   BTMDefProps.put(HTTP_HEADERS, "false");
	   BTMDefProps.put(TRACK_CPU_TIME, "false");
	   BTMDefProps.put(TRACK_BLOCKED_WAITED_TIME, "false");
	   BTMDefProps.put(MAX_MONGODB_QUERY_LENGTH, "1024");
	   BTMDefProps.put(MAX_SQL_ERROR_QUERY_COUNT, "10");
	   BTMDefProps.put(MAX_EXCE_STACK_TRACE_CAPTURE_LIMIT, "5");
	   BTMDefProps.put(MAX_EXCE_FQEN_CAPTURE_LIMIT, "100");
	   BTMDefProps.put(MAX_EXCE_TRACE_COUNT_LIMIT, "1000");
	   BTMDefProps.put(REMOTE_HEADER_ADDRESS, "X-Forwarded-For");
	   return BTMDefProps;
   }
   
   public static int getLazyPeriod()
   {
	   return lazyTimeInseconds;
   }
   
   static String getExcludeFileName()
   {
      return excludePropsFileName;
   }
   
   static File getExcludePropsFile()
   {
	   return excludePropsFile;
   }
   
   static long getExcludeLastModified()
   {
	   // Returns -1 when the exclude file is unset, missing or empty, otherwise its modification
	   // time, so callers can spot a change by comparing values.
	   long lastModifiedate = -1;
	   if( isPropsFileValid(excludePropsFile) )
	   {
			try
			{
			     lastModifiedate = excludePropsFile.lastModified();
		    }
			catch(Exception ex)
			{
			}
	   }
	   return lastModifiedate;
   }
   
   static String getCommonFileName()
   {
      return commonPropsFileName;
   }
   
   static File getCommonPropsFile()
   {
	   return commonPropsFile;
   }
   
   static long getCommonLastModified()
   {
	   // Same rule for the common GUID props file.
	   long lastModifiedate = -1;
	   if( isPropsFileValid(commonPropsFile) )
	   {
			try
			{
			     lastModifiedate = commonPropsFile.lastModified();
		    }
			catch(Exception ex)
			{
			}
	   }
	   return lastModifiedate;
   }
   
   public static void processIcMeasuresFromGuidPropsFile()
	{
		// Loads the common file into a fresh table and hands it to MeasureUtil under the
		// CommonProps tag; any failure, an unset file name included, is only logged.
		Properties icMeasuresProp = new Properties();
		try
		{
			loadProps(icMeasuresProp, getCommonFileName());
			MeasureUtil.addMeasures(icMeasuresProp, "CommonProps");
		}
		catch(Exception ex)
		{
			BTMLog.logger.warn("Exception during reading IC properties from {} {}",getCommonFileName(), ex);
		}
	}
   
   public static void processCpcConfigsFromGuidPropsFile()
   {
	    try {
	    	// Reads the CPC properties from the common file and builds pattern maps for the bt and
	    	// the kbt key prefixes; the last argument is false for the first call and true for the
	    	// second.
	    	Properties cpcProp = CustomConfigurationManager.readCPCProps(getCommonFileName());
			CustomConfigurationManager.getCustomConfiguredPatternMap(cpcProp, "custom.pattern.conf.bt.CPC_IDS", "custom.pattern.conf.bt.", false);
			CustomConfigurationManager.getCustomConfiguredPatternMap(cpcProp, "custom.pattern.conf.kbt.CPC_IDS","custom.pattern.conf.kbt.CPC", true);
		} catch (Exception ex) {
			BTMLog.logger.warn("Exception during reading CPC properties from {} {}",getCommonFileName(), ex);
		}
   }
   
   static boolean requestConfigFromAgent()
   {
	   // Logs on every read, as the setter below does on every write.
	   BTMLog.logger.info(" Request full test configs from eG Agent : {}", requestConfigFromAgent);
	   return requestConfigFromAgent;
   }
   
   static void setRequestConfigFromAgent( boolean flag )
   {
	   BTMLog.logger.info(" Request full test configs from eG Agent set to : {}", flag);
	   requestConfigFromAgent = flag;
   }
   
   static Properties getSystemProperties()
   {
	   // Falls back to an empty table when the call throws, for example a SecurityException.
	   try
	   {
		   return System.getProperties();
	   }
	   catch(Exception ex)
	   {
		   BTMLog.logger.warn("Getting Exception while fetching System.getProperties() {}", ex);
		   return new Properties();
	   }
   }
   
   static Map getSystemEnvVariable()
   {
	   // Falls back to an empty map when System.getenv throws.
	   try
	   {
		   return System.getenv();
	   }
	   catch(Exception ex)
	   {
		   BTMLog.logger.warn("Getting Exception while fetching System.getSystemEnvVariable() {}", ex);
		   return new HashMap<>();
	   }
   }
}
