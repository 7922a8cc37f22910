/*
 * Loads the settings for two Logback file loggers, a common one and a debug one, and pushes every
 * value into static setters on LogbackFileUtils. initLogProperties runs at startup: depending on
 * the EG_LOG_HOME system property it either applies built-in defaults or reads btmLogging.props
 * from the agent home, checking each value and falling back to a default per key. It then resets
 * and starts logging. updateLogProps applies a later Properties set key by key, touching only
 * values that are present and differ from the current ones. It records file-affecting changes in
 * the shared isModified flag and reinitializes both loggers once at the end. Level, file count and
 * file size exist for both loggers; file name, async queue size and discard threshold exist only
 * for the common one.
 */
package com.eg.jtm;

import com.eg.ch.qos.logback.classic.Level;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class LogbackManager {

    /**
     * Default BT Logging values file name
     */
    private static final String defaultBtmLogFileName = "BTMLog.log";
    /**
     * Default BT Logging values log level
     */
    private static final Level defaultBtmLogLevel = Level.OFF;
    /**
     * Default BT Logging values max file count
     */
    private static final int defaultBtmLogFileMaxCount = 5;
    /**
     * Default BT Logging values file limit
     */
    private static final int defaultBtmLogFileLimit = 2;
    /**
     * Default BT Logging values queue size
     */
    private static final int defaultQueueSize = 500;

    /**
     * Fallback for the discard threshold; setDiscardThreshold accepts zero and above and uses this
     * value only for negative input.
     */
    private static final int defaultDiscardThresholdLimit = 0;
    
    /**
     * BT Logging values log level
     */

    private static final String LOG_LEVEL = "LOG_LEVEL";
    /**
     * BT Logging values file count
     */
    private static final String LOG_FILE_COUNT = "LOG_FILE_COUNT";
    /**
     * BT Logging values file size
     */
    private static final String LOG_FILE_SIZE = "LOG_FILE_SIZE";
    /**
     * BT Logging values file name
     */
    private static final String LOG_FILE_NAME = "LOG_FILE_NAME";
    /**
     * Property key for the async queue size; only positive values are applied, and anything else
     * falls back to 500.
     */
    private static final String QUEUE_SIZE = "QUEUE_SIZE";
    
    /**
     * Property key for the async discard threshold; zero is a valid value here, unlike the size
     * and count keys.
     */
    private static final String DISCARDING_THRESHOLD = "DISCARDING_THRESHOLD";
    /**
     * Default BT Debug Logging values log level
     */
    private static final Level defaultBtmDebugLogLevel = Level.OFF;
    /**
     * Default BT Debug Logging values max file count
     */
    private static final int defaultBtmDebugLogFileMaxCount = 5;
    /**
     * Default BT Debug Logging values file limit
     */
    private static final int defaultBtmDebugLogFileLimit = 2;
    
    /**
     * BT Debug Logging values log level
     */
    private static final String DEBUG_LOG_LEVEL = "DEBUG_LOG_LEVEL";
    /**
     * BT Debug Logging values file count
     */
    private static final String DEBUG_LOG_FILE_COUNT = "DEBUG_LOG_FILE_COUNT";
    /**
     * BT Debug Logging values file size
     */
    private static final String DEBUG_LOG_FILE_SIZE = "DEBUG_LOG_FILE_SIZE";

    /**
     * Static and shared across calls: the file size, count, name, queue and threshold updates set
     * it, but the level updates never do. updateLogProps reads it and clears it after
     * reinitializing.
     */
    private static boolean isModified = false;
    
    /** Setting Properties for Logging using Logback **/
    public static void initLogProperties(String agentEgHome) {

        // The mode is chosen by this system property, not by a method argument.
        String egLogHome = System.getProperty("EG_LOG_HOME");
        // A null or empty EG_LOG_HOME makes the method return without applying defaults or
        // starting any logger.
        if (egLogHome != null && egLogHome.length() > 0) {
            // Matched case-insensitively. This branch sets BTMLog.isNone and applies defaults but
            // never reaches LogbackFileUtils.start.
            if (egLogHome.equalsIgnoreCase("none")) {
                BTMLog.isNone = true;
                System.out.println("EG_LOG_HOMEis None. Applying default logging properties");
                setDefaultLogging();
            } else {
                String btmLogPropFileName = "";
                try {
                    // The properties file always sits directly under agentEgHome; a missing file
                    // makes FileInputStream throw, which lands in the catch below.
                    btmLogPropFileName = agentEgHome + File.separatorChar + "btmLogging.props";
                    File btmLogProperitesFile = new File(btmLogPropFileName);
                    Properties btmLogProps = new Properties();
                    // Try-with-resources closes the stream even when load fails.
                    try (BufferedInputStream btmLogIn = new BufferedInputStream(new FileInputStream(btmLogProperitesFile))) {
                        btmLogProps.load(btmLogIn);
                    }

                    String commonlogLevel = btmLogProps.getProperty(LOG_LEVEL);
                    String commonLogFileCount = btmLogProps.getProperty(LOG_FILE_COUNT);
                    String commonLogFileSize = btmLogProps.getProperty(LOG_FILE_SIZE);
                    String commonLogFileName = btmLogProps.getProperty(LOG_FILE_NAME);
                    // Both numbers are parsed before any setter runs, so a non-numeric value such
                    // as QUEUE_SIZE=abc throws before anything is applied and the catch switches
                    // every setting to its default.
                    int queueSize=500;   
                    String qSize= btmLogProps.getProperty(QUEUE_SIZE);
                    if (qSize != null && qSize.length() > 0)  {
                    	queueSize = Integer.parseInt(qSize);
                    }
                    
                    int threshold=0;
                    String thresholdQSize = btmLogProps.getProperty(DISCARDING_THRESHOLD);
                    if (thresholdQSize != null && thresholdQSize.length() > 0)  {
                    	threshold = Integer.parseInt(thresholdQSize);
                    }
                    
                    // Each setter checks only its own value and falls back on its own, so
                    // LOG_FILE_SIZE=-3 becomes 2 while the other keys keep what the file gives.
                    setLogLevel(commonlogLevel);
                    setLogFileCount(commonLogFileCount);
                    setLogFileSize(commonLogFileSize);
                    setLogFileName(commonLogFileName);
                    setQueueSize(queueSize);
                    setDiscardThreshold(threshold);
                    
                    // The debug logger takes only level, count and size from the file; it has no
                    // name, queue or threshold keys.
                    String btmDebugLogLevel = btmLogProps.getProperty(DEBUG_LOG_LEVEL);
                    String btmDebugLogfileCount = btmLogProps.getProperty(DEBUG_LOG_FILE_COUNT);
                    String btmDebugLogFileSize = btmLogProps.getProperty(DEBUG_LOG_FILE_SIZE);

                    setDebugLogLevel(btmDebugLogLevel);
                    setDebugLogFileCount(btmDebugLogfileCount);
                    setDebugLogFileSize(btmDebugLogFileSize);

                } catch (Exception e) {
                    System.out.println("Exception Occured while Reading logging properties from " + btmLogPropFileName);
                    System.out.println("eG BTM proceeds with default logging properties ");
                    setDefaultLogging();

                }
                // Runs after both success and failure, so logging always starts with whatever
                // values were set above. Reset must come before start.
                LogbackFileUtils.reset();
                /** Start the Logging using Logback **/
                LogbackFileUtils.start(egLogHome);
            }
        }

    }

    /**
     * An unrecognised level name gives null and is ignored. A level that differs is applied
     * straight through setBTMDebugLogbackLevel without setting isModified, so it causes no
     * reinitialization.
     */
    private static void updateDebugLogLevel(String propDebugLogLevel) {
        Level level = getLevelFromProps(propDebugLogLevel);
        if (level != null) {
            if (!level.equals(LogbackFileUtils.getBtmDebugLogLevel())) {
                LogbackFileUtils.setBTMDebugLogbackLevel(level);
            }
        }
    }

    /**
     * Same rule as the debug level: null for unknown names, applied only on change, and no
     * reinitialization flag.
     */
    private static void updateLogLevel(String propcommonlogLevel) {
        Level level = getLevelFromProps(propcommonlogLevel);
        if (level != null) {
            if (!level.equals(LogbackFileUtils.getBtmLogLevel())) {
                LogbackFileUtils.setBTMLogbackLevel(level);
            }
        }
    }

    /**
     * Non-numeric, zero, negative or unchanged values are ignored. For example, with a current
     * limit of 2, "10" stores 10 and marks isModified so updateLogProps reinitializes.
     */
    private static void updateDebugLogFileSize(String size) {
        int propslimit;
        int currentlimit;
        try{
        propslimit = Integer.parseInt(size);
        currentlimit = LogbackFileUtils.getBtmDebugLogFileLimit();
        if (propslimit > 0) {
            if (propslimit != currentlimit) {
                isModified = true;
                LogbackFileUtils.setBtmDebugLogFileLimit(propslimit);
            }
        }
        }catch(NumberFormatException nfe)
        {
                //ignore value is default updated
        }
    }

    /**
     * Same checks as the debug size, applied to the common logger's file limit.
     */
    private static void updateLogFileSize(String size) {
        int propslimit;
        int currentlimit;
        try{
        propslimit = Integer.parseInt(size);
        currentlimit = LogbackFileUtils.getBtmLogFileLimit();
        if (propslimit > 0) {
            if (propslimit != currentlimit) {
                isModified = true;
                LogbackFileUtils.setBtmLogFileLimit(propslimit);
            }
        }
        }catch(NumberFormatException nfe)
        {
           //ignore value is default updated
        }
    }

    /**
     * Ignores non-numeric, zero, negative or unchanged counts. For example, with a current count
     * of 5, "8" stores 8 and sets isModified.
     */
    private static void updateDebugLogFileCount(String maxCount) {
        int propsmaxfilecount;
        int currentmaxfilecount;
        try
        {
        propsmaxfilecount = Integer.parseInt(maxCount);
        currentmaxfilecount = LogbackFileUtils.getBtmDebugLogFileMaxCount();
            if (propsmaxfilecount > 0) {
                if (propsmaxfilecount != currentmaxfilecount) {
                    isModified = true;
                    LogbackFileUtils.setBtmDebugLogFileMaxCount(propsmaxfilecount);
                }
            }
        }catch(NumberFormatException nfe)
        {
           //ignore value is default updated
        }
    }

    /**
     * Same checks as the debug count, applied to the common logger.
     */
    private static void updateLogFileCount(String maxCount) {
        int propsmaxfilecount;
        int currentmaxfilecount;
        try
        {
        propsmaxfilecount = Integer.parseInt(maxCount);
        currentmaxfilecount = LogbackFileUtils.getBtmLogFileMaxCount();

        if (propsmaxfilecount > 0) {
            if (propsmaxfilecount != currentmaxfilecount) {
                isModified = true;
                LogbackFileUtils.setBtmLogFileMaxCount(propsmaxfilecount);
            }
        }
        }catch(NumberFormatException nfe)
        {
           //ignore value is default updated
        }
    }

    /**
     * The comparison ignores case, so "btmlog.log" against a current "BTMLog.log" counts as no
     * change. Any exception leaves the current name in place.
     */
    private static void updateLogFileName(String file) {
        try {
            String currentfile = LogbackFileUtils.getBtmLogFileName();
            if (!file.equalsIgnoreCase(currentfile)) {
                LogbackFileUtils.setBtmLogFileName(file);
                isModified = true;
            }
        } catch (Exception e) {
            //ignore error default values are applied
        }

    }
    
    /**
     * Compares with the current size before checking the sign, then routes through setQueueSize. A
     * zero or negative value is ignored. The parse here is not caught, so a non-numeric value
     * throws a NumberFormatException out of updateLogProps.
     */
    private static void updateQSize(String queueSize) {
        int defaultQ=defaultQueueSize;
        int qSize=Integer.parseInt(queueSize);
        if(qSize!=LogbackFileUtils.getQsize())
        {
            if(qSize>0){
                isModified=true;
                setQueueSize(qSize);
            }
        }
    }
    
        /**
         * Zero is accepted here, unlike in the other numeric updates. An empty or null string
         * would mean 0, though updateLogProps only calls this with a non-empty value. The parse is
         * not caught.
         */
        private static void updateThreshold(String threshold) {
        int thresholdLimit=0;
        if (threshold != null && threshold.length() > 0) 
            thresholdLimit=Integer.parseInt(threshold);      
        if(LogbackFileUtils.getThreshold()!=thresholdLimit){
            if(thresholdLimit>=0){
                isModified=true;
                setDiscardThreshold(thresholdLimit);
            }
        }
    }


    /**
     * The caller loads the Properties. Each key is applied only when it is non-null and non-empty,
     * in a fixed order: common settings, queue, threshold, then debug settings. Level changes take
     * effect at once; all other changes wait for the single reinitialization at the end.
     */
    public static void updateLogProps(Properties btmLogProps) {

        String propcommonlogLevel = btmLogProps.getProperty(LOG_LEVEL);
        String propcommonLogFileCount = btmLogProps.getProperty(LOG_FILE_COUNT);
        String propcommonLogFileSize = btmLogProps.getProperty(LOG_FILE_SIZE);
        String propcommonLogFileName = btmLogProps.getProperty(LOG_FILE_NAME);
        String qsize = btmLogProps.getProperty(QUEUE_SIZE);
        String threshold=btmLogProps.getProperty(DISCARDING_THRESHOLD);
        String propbtmDebugLogLevel = btmLogProps.getProperty(DEBUG_LOG_LEVEL);
        String propbtmDebugLogfileCount = btmLogProps.getProperty(DEBUG_LOG_FILE_COUNT);
        String propbtmDebugLogFileSize = btmLogProps.getProperty(DEBUG_LOG_FILE_SIZE);

        if (propcommonlogLevel != null && propcommonlogLevel.length() > 0)
            updateLogLevel(propcommonlogLevel);

        if (propcommonLogFileCount != null && propcommonLogFileCount.length() > 0)
            updateLogFileCount(propcommonLogFileCount);

        if (propcommonLogFileSize != null && propcommonLogFileSize.length() > 0)
            updateLogFileSize(propcommonLogFileSize);

        if (propcommonLogFileName != null && propcommonLogFileName.length() > 0)
            updateLogFileName(propcommonLogFileName);

        if (qsize != null && qsize.length() > 0)
            updateQSize(qsize);
        
        if (threshold != null && threshold.length() > 0)
            updateThreshold(threshold);
        
        if (propbtmDebugLogLevel != null && propbtmDebugLogLevel.length() > 0)
            updateDebugLogLevel(propbtmDebugLogLevel);

        if (propbtmDebugLogfileCount != null && propbtmDebugLogfileCount.length() > 0)
            updateDebugLogFileCount(propbtmDebugLogfileCount);

        if (propbtmDebugLogFileSize != null && propbtmDebugLogFileSize.length() > 0)
            updateDebugLogFileSize(propbtmDebugLogFileSize);

        // Both loggers are reinitialized even if only one logger's setting changed. The flag is
        // then cleared so the next call starts clean.
        if (isModified) {
            LogbackFileUtils.reInitializeBTMLogger();
            LogbackFileUtils.reInitializeBTMDebugLogger();
            isModified = false;
        }

    }

    /**
     * Matches seven level names case-insensitively and returns null for anything else. Callers
     * treat null as no change, whereas getLevelValue falls back to OFF.
     */
    private static Level getLevelFromProps(String propLevel) {
        Level optlevel = null;
        String lwLevel = propLevel.toLowerCase();

        if (lwLevel.equals("all")) {
            optlevel = Level.ALL;
        } else if (lwLevel.equals("off")) {
            optlevel = Level.OFF;
        } else if (lwLevel.equals("info")) {
            optlevel = Level.INFO;
        } else if (lwLevel.equals("warn")) {
            optlevel = Level.WARN;
        } else if (lwLevel.equals("debug")) {
            optlevel = Level.DEBUG;
        } else if (lwLevel.equals("trace")) {
            optlevel = Level.TRACE;
        } else if (lwLevel.equals("error")) {
            optlevel = Level.ERROR;
        }

        return optlevel;
    }

    /**
     * Sets Default Logging
     */
    private static void setDefaultLogging() {
        // Sets every default for both loggers plus a queue of 500 and a threshold of 0; it does
        // not start logging itself.
        LogbackFileUtils.setBtmLogFileName(getDefaultBtmLogFileName());
        LogbackFileUtils.setBtmLogFileLimit(getDefaultBtmLogFileLimit());
        LogbackFileUtils.setBtmLogLevel(getDefaultBtmLogLevel());
        LogbackFileUtils.setBtmLogFileMaxCount(getDefaultBtmLogFileMaxCount());
        LogbackFileUtils.setBtmDebugLogFileLimit(defaultBtmDebugLogFileLimit);
        LogbackFileUtils.setBtmDebugLogFileMaxCount(defaultBtmDebugLogFileMaxCount);
        LogbackFileUtils.setBtmDebugLogLevel(defaultBtmDebugLogLevel);
        setQueueSize(defaultQueueSize);
        setDiscardThreshold(defaultDiscardThresholdLimit);
    }

    /**
     * Sets BT Log File Name
     *
     * @param btmLogFileName
     */
    private static void setLogFileName(String btmLogFileName) {

        // A null or empty name falls back to "BTMLog.log".
        if (btmLogFileName != null && btmLogFileName.length() > 0)
            LogbackFileUtils.setBtmLogFileName(btmLogFileName);
        else
            LogbackFileUtils.setBtmLogFileName(getDefaultBtmLogFileName());
    }

    /**
     * Returns 0 for null, empty, non-numeric, zero or negative input and the parsed number
     * otherwise; callers turn 0 into their default, so "abc" ends as 2.
     */
    private static int getFileSize(String logFileSize) {
        int fileSize = 0;
        if (logFileSize != null && logFileSize.length() > 0) {
            try {
                fileSize = Integer.parseInt(logFileSize);
                if (fileSize <= 0) {
                    fileSize = 0;
                }
            } catch (Exception e) {
                fileSize = 0;
            }
        }
        return fileSize;
    }

    /**
     * A result of 0 from getFileSize means invalid and is replaced by the common default of 2.
     */
    private static void setLogFileSize(String logFileSize) {
        int fileSize = getFileSize(logFileSize);
        if (fileSize <= 0)
            fileSize = getDefaultBtmLogFileLimit();
        LogbackFileUtils.setBtmLogFileLimit(fileSize);

    }

    /**
     * An invalid debug size becomes the debug default of 2.
     */
    private static void setDebugLogFileSize(String fileLimit) {
        int fileSize = getFileSize(fileLimit);
        if (fileSize <= 0)
            fileSize = defaultBtmDebugLogFileLimit;
        LogbackFileUtils.setBtmDebugLogFileLimit(fileSize);
    }

    /**
     * Only null is checked up front; an empty string makes parseInt throw, and the catch turns it
     * into 0 as well.
     */
    private static int getMaxFileCount(String maxCount) {

        int count = 0;
        if (maxCount != null) {
            try {
                count = Integer.parseInt(maxCount);
                if (count <= 0)
                    count = 0;
            } catch (Exception e) {
                count = 0;
            }

        }
        return count;

    }

    /**
     * Sets BT Log File Max Count
     *
     *
     * @param maxCount
     */
    private static void setLogFileCount(String maxCount) {

        // An invalid or non-positive count becomes the default of 5.
        int count = getMaxFileCount(maxCount);
        if (count <= 0)
            count = getDefaultBtmLogFileMaxCount();
        LogbackFileUtils.setBtmLogFileMaxCount(count);
    }

    private static void setDebugLogFileCount(String maxCount) {

        // An invalid debug count becomes the debug default of 5.
        int count = getMaxFileCount(maxCount);
        if (count <= 0)
            count = defaultBtmDebugLogFileMaxCount;
        LogbackFileUtils.setBtmDebugLogFileMaxCount(count);
    }

    /**
     * Starts from the default level OFF, so an unknown name such as "verbose", or a null or empty
     * value, gives OFF rather than keeping an earlier level.
     */
    private static Level getLevelValue(String defaultValue) {

        Level logLevel = getDefaultBtmLogLevel();
        if (defaultValue != null && defaultValue.length() > 0) {
            String tempLogLevel = defaultValue.toLowerCase();
            if (tempLogLevel.equals("all"))
                logLevel = Level.ALL;
            else if (tempLogLevel.equals("off"))
                logLevel = Level.OFF;
            else if (tempLogLevel.equals("info"))
                logLevel = Level.INFO;
            else if (tempLogLevel.equals("warn"))
                logLevel = Level.WARN;
            else if (tempLogLevel.equals("debug"))
                logLevel = Level.DEBUG;
            else if (tempLogLevel.equals("trace"))
                logLevel = Level.TRACE;
            else if (tempLogLevel.equals("error"))
                logLevel = Level.ERROR;
        }

        return logLevel;
    }

    /**
     * Sets BT Debug Log Level
     *
     * @param isdLogLevel
     */
    private static void setDebugLogLevel(String isdLogLevel) {

        // Used at startup, so a missing DEBUG_LOG_LEVEL sets the debug logger to OFF.
        Level logValue = getLevelValue(isdLogLevel);
        LogbackFileUtils.setBtmDebugLogLevel(logValue);
    }

    /**
     * Sets BT Log Level
     *
     * @param logLevel
     */
    private static void setLogLevel(String logLevel) {
        // A missing or unknown LOG_LEVEL sets the common logger to OFF.
        Level logValue = getLevelValue(logLevel);
        LogbackFileUtils.setBtmLogLevel(logValue);

    }

    /**
     * Zero or a negative value becomes the default of 500.
     */
    private static void setQueueSize(int qsize) {      
    	if(qsize>0)
            LogbackFileUtils.setAsyncQueueSize(qsize);
        else
            LogbackFileUtils.setAsyncQueueSize(defaultQueueSize);        	
    }


    /**
     * Zero is kept; only a negative value is replaced by 0.
     */
    private static void setDiscardThreshold(int threshold) {      
    	if(threshold>=0)
            LogbackFileUtils.setDiscardThreshold(threshold);
        else
            LogbackFileUtils.setDiscardThreshold(defaultDiscardThresholdLimit);        	
    }
    
    /**
     * @return BT Default Log File Name
     */
    private static String getDefaultBtmLogFileName() {
        return defaultBtmLogFileName;
    }

    /**
     * @return BT Default Log Level
     */
    private static Level getDefaultBtmLogLevel() {
        return defaultBtmLogLevel;
    }

    /**
     * @return BT Default Log File Max Count
     */
    private static int getDefaultBtmLogFileMaxCount() {
        return defaultBtmLogFileMaxCount;
    }

    private static int getDefaultBtmLogFileLimit() {
        return defaultBtmLogFileLimit;
    }

}
