/*
 * Holds process-wide exception-capture settings in static fields, read through the getters and
 * changed only by updatePropertiesFromPropsFile. Each property is applied only when present and
 * non-blank, so a missing key keeps whatever value an earlier call set.
 */
package com.eg.jtm;

import java.util.Properties;

public class ExceptionTestConfigManager {

    private static final int defaultCauseDepth = 15;

    private static int configuredCauseDepth = defaultCauseDepth;

    private static boolean readRootCauseDetails = false;

    private static final String MAX_EXCEPTION_CAUSE_DEPTH = "MAX_EXCEPTION_CAUSE_DEPTH";

    private static final String CAPTURE_CAUSE_OF_EXCEPTION = "CAPTURE_CAUSE_OF_EXCEPTION";

    public static boolean isReadRootCauseDetails() {
        return readRootCauseDetails;
    }

    public static int getCauseDepth() {
        return configuredCauseDepth;
    }

    static void updatePropertiesFromPropsFile(Properties properties) {

        String value = properties.getProperty(MAX_EXCEPTION_CAUSE_DEPTH);
        if (value != null && value.trim().length() > 0) {

            // -1 marks failure: an unparsable value leaves it and is ignored, as is any negative
            // number, while zero is accepted; for example "abc" or "-3" keep the current depth (15
            // by default) and "8" sets it to 8.
            int causeDepth = -1;
            try {
                causeDepth = Integer.parseInt(value);
            } catch (Exception ex) {
                BTMLog.logger.warn("[Ex.Config] - Exception occured while converting the value : {} for the property {} ", value,
                                   MAX_EXCEPTION_CAUSE_DEPTH);
            }
            if (causeDepth > -1) {
                configuredCauseDepth = causeDepth;
                BTMLog.logger.debug("[Ex.Config] - Assigning : {}  for the property  : {} ", causeDepth, MAX_EXCEPTION_CAUSE_DEPTH);
            }
        }

        value = properties.getProperty(CAPTURE_CAUSE_OF_EXCEPTION);
        if (value != null && value.trim().length() > 0) {
            boolean flag = false;
            try {
                value = value.trim().toLowerCase();
                // Matching is case-insensitive after trimming, so " Yes " enables capture while
                // any other non-blank value, such as "1", disables it.
                if (value.equals("true") || value.equals("yes") || value.equals("on"))
                    flag = true;
            } catch (Exception ex) {
                BTMLog.logger.warn("[Ex.Config] - Exception occured while converting the value {} for the property {} ", value,
                                   CAPTURE_CAUSE_OF_EXCEPTION);
            }
            readRootCauseDetails = flag;
            BTMLog.logger.debug("[Ex.Config] - Assigning {} for the property  {} ", flag, CAPTURE_CAUSE_OF_EXCEPTION);
        }
    }

}
