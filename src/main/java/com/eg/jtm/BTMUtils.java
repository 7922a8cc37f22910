/*
 * Static helpers and lookup tables shared across the agent: name-keyed maps filled once in the
 * static initializer, wildcard matching of strings, flattening of throwables and stack frames into
 * one string joined by ExcpnRowSep, port probing, lenient number parsing and turning method
 * descriptors into plain identifiers. The class holds no instance state, and the private
 * constructor blocks creating one. Every map is static and mutable. The stack-trace methods all
 * end in the two partialSTEs2Str overloads, where a row count below 1 means every frame.
 */
package com.eg.jtm;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class BTMUtils {
    /**
     * Maps an external call category to one comma-separated string of field names, e.g. "RMI"
     * gives "host,protocol"; splitting it is left to whoever reads the map.
     */
    static final HashMap<String, String> EXTERNAL_MAPPING = new HashMap<>();
    /**
     * Each key maps to itself, so the map serves as a membership set; lookups are case-sensitive,
     * and "SpringDispatcher" is the only mixed-case key.
     */
    static final HashMap<String, String> FRONT_END_MAPPING = new HashMap<>();
    public static final HashMap<String, String> RUM_MAPPING = new HashMap<>();
    /**
     * Also a self-mapped membership set: the front-end names minus MULE and JMS_ENTRY, plus POJO
     * and the HTTP variants.
     */
    public static final HashMap<String, String> OVERLOADED_MAPPING = new HashMap<>();
    /**
     * Values are of mixed types: primitives map to ASM Type objects, primitive arrays to
     * descriptor Strings, so a reader must check which one it got; Hashtable also rejects null
     * keys.
     */
    public static final Hashtable<Object, Object> IC_INPUT_METHODDESC_MAPPING = new Hashtable<>();
    public static final String sepStarLine = "*******************************************************************************************";
    public static final String sepDashLine = "---------------------------------------------";
    /**
     * Written after the flattened message and after each stack frame.
     */
    public static final String ExcpnRowSep = "?^?";
    /**
     * Default frame limit for the one-argument partialSTEs2Str.
     */
    public static final int NumRowsInStackTrace = 10;
    private static final char space = ' ';

    //Prevent Creation of this Class by any other classes in the system.
    private BTMUtils() {
    }

    static {
        FRONT_END_MAPPING.put("FILTER", "FILTER");
        FRONT_END_MAPPING.put("HTTPSERVLET", "HTTPSERVLET");
        FRONT_END_MAPPING.put("JSP", "JSP");
        FRONT_END_MAPPING.put("STRUTS", "STRUTS");

        FRONT_END_MAPPING.put("THREAD", "THREAD");
        FRONT_END_MAPPING.put("SpringDispatcher", "SpringDispatcher");
        FRONT_END_MAPPING.put("GENERICSERVLET", "GENERICSERVLET");
        FRONT_END_MAPPING.put("JSF", "JSF");
        FRONT_END_MAPPING.put("MULE", "MULE");
        FRONT_END_MAPPING.put("JMS_ENTRY", "JMS_ENTRY");

        OVERLOADED_MAPPING.put("FILTER", "FILTER");
        OVERLOADED_MAPPING.put("HTTPSERVLET", "HTTPSERVLET");
        OVERLOADED_MAPPING.put("JSP", "JSP");
        OVERLOADED_MAPPING.put("STRUTS", "STRUTS");

        OVERLOADED_MAPPING.put("THREAD", "THREAD");
        OVERLOADED_MAPPING.put("SpringDispatcher", "SpringDispatcher");
        OVERLOADED_MAPPING.put("GENERICSERVLET", "GENERICSERVLET");
        OVERLOADED_MAPPING.put("JSF", "JSF");

        OVERLOADED_MAPPING.put("POJO", "POJO");
        OVERLOADED_MAPPING.put("HTTP", "HTTP");
        OVERLOADED_MAPPING.put("HttpConn", "HttpConn");
        OVERLOADED_MAPPING.put("HTTPStream", "HTTPStream");

        EXTERNAL_MAPPING.put("SQL", "jdbcUrl,sqlStmt,sqlError,stackTrace");
        EXTERNAL_MAPPING.put("HTTP", "EXTURL,METHOD,NODE_ORDER,SC,RM");
        EXTERNAL_MAPPING.put("WEBSERVICE", "TargetUrl,OperationName");
        EXTERNAL_MAPPING.put("JMS", "JMS-PROVIDER,JMS-QUEUE,TYPE,NODE_ORDER");
        EXTERNAL_MAPPING.put("JMS_ENTRY", "JMS-PROVIDER,JMS-QUEUE,TYPE");
        EXTERNAL_MAPPING.put("SAP JCO", "ASHost,SystemNo,systemID,User,CLIENT,JCOFunction,Group,URL,TPName,GWHost,GWServ,MSHost");
        EXTERNAL_MAPPING.put("RMI", "host,protocol");
        EXTERNAL_MAPPING.put("LDAP", "method,endPoint");
        EXTERNAL_MAPPING.put("EMAIL", "method,endPoint");
        EXTERNAL_MAPPING.put("EJB_HIDE", "ejbhost,method,NODE_ORDER");
        EXTERNAL_MAPPING.put("RUNTIME", "COMMAND");
        EXTERNAL_MAPPING.put("REDIS", "redisIP,redisPort,redisDetails");
        EXTERNAL_MAPPING.put("MONGODB", "mongoServerDetails,mongoDBName,mongoTableName,mongoMethodName,mongoQuery");

        RUM_MAPPING.put("doPost", "doPost");
        RUM_MAPPING.put("doGet", "doGet");
        RUM_MAPPING.put("service", "service");
        RUM_MAPPING.put("_jspService", "_jspService");

        IC_INPUT_METHODDESC_MAPPING.put("void", com.eg.org.objectweb.asm.Type.VOID_TYPE);
        IC_INPUT_METHODDESC_MAPPING.put("boolean", com.eg.org.objectweb.asm.Type.BOOLEAN_TYPE);
        IC_INPUT_METHODDESC_MAPPING.put("char", com.eg.org.objectweb.asm.Type.CHAR_TYPE);
        IC_INPUT_METHODDESC_MAPPING.put("byte", com.eg.org.objectweb.asm.Type.BYTE_TYPE);
        IC_INPUT_METHODDESC_MAPPING.put("short", com.eg.org.objectweb.asm.Type.SHORT_TYPE);
        IC_INPUT_METHODDESC_MAPPING.put("int", com.eg.org.objectweb.asm.Type.INT_TYPE);
        IC_INPUT_METHODDESC_MAPPING.put("float", com.eg.org.objectweb.asm.Type.FLOAT_TYPE);
        IC_INPUT_METHODDESC_MAPPING.put("long", com.eg.org.objectweb.asm.Type.LONG_TYPE);
        IC_INPUT_METHODDESC_MAPPING.put("double", com.eg.org.objectweb.asm.Type.DOUBLE_TYPE);
        IC_INPUT_METHODDESC_MAPPING.put("boolean[]", com.eg.org.objectweb.asm.Type.getDescriptor(boolean[].class));
        IC_INPUT_METHODDESC_MAPPING.put("char[]", com.eg.org.objectweb.asm.Type.getDescriptor(char[].class));
        IC_INPUT_METHODDESC_MAPPING.put("byte[]", com.eg.org.objectweb.asm.Type.getDescriptor(byte[].class));
        IC_INPUT_METHODDESC_MAPPING.put("short[]", com.eg.org.objectweb.asm.Type.getDescriptor(short[].class));
        IC_INPUT_METHODDESC_MAPPING.put("int[]", com.eg.org.objectweb.asm.Type.getDescriptor(int[].class));
        IC_INPUT_METHODDESC_MAPPING.put("float[]", com.eg.org.objectweb.asm.Type.getDescriptor(float[].class));
        IC_INPUT_METHODDESC_MAPPING.put("long[]", com.eg.org.objectweb.asm.Type.getDescriptor(long[].class));
        IC_INPUT_METHODDESC_MAPPING.put("double[]", com.eg.org.objectweb.asm.Type.getDescriptor(double[].class));
    }


    /**
     * A lone "*" matches anything, and a pattern without stars is a case-insensitive equality
     * test; otherwise the star-free pieces must occur in order, case-sensitively. For example,
     * "com.*Servlet" matches "com.eg.MyServlet".
     */
    public static boolean patternMatch(String inputStr, String pattern) {
        if (pattern.equals("*"))
            return true;

        if (pattern.indexOf("*") < 0) {
            return inputStr.equalsIgnoreCase(pattern);
        }

        boolean matched = false;
        boolean checkStartsWith = false, checkEndsWith = false;

        if (!pattern.startsWith("*")) {
            checkStartsWith = true;
        }

        if (!pattern.endsWith("*")) {
            checkEndsWith = true;
        }

        StringTokenizer strTokenizer = new StringTokenizer(pattern, "*");
        int numTokens = strTokenizer.countTokens();

        // StringTokenizer skips empty tokens, so a pattern of stars only, such as "**", has no
        // pieces and fails, even though a lone "*" was accepted above.
        if (numTokens <= 0)
            return false;

        String tempStr = new String(inputStr);
        String[] patternArray = new String[numTokens];
        int i = 0;
        for (i = 0; i < numTokens; i++) {
            patternArray[i] = strTokenizer.nextToken();
        }

        int indx = 0;
        int len;

        // A pattern that does not begin or end with a star is anchored to the start or end of the
        // input.
        if (checkStartsWith && !tempStr.startsWith(patternArray[0]))
            return false;

        if (checkEndsWith && !tempStr.endsWith(patternArray[numTokens - 1])) {
            return false;
        }


        // Each piece is searched only after the end of the previous match, so pieces cannot
        // overlap: "ab*b" against "ab" passes both anchor checks, but after "ab" is consumed
        // nothing is left and "b" is not found.
        for (String s : patternArray) {
            if ((indx = tempStr.indexOf(s)) == -1) {
                return false;
            } else {
                matched = true;
                len = indx + s.length();
                tempStr = new String(tempStr.substring(len));
            }


        }
        return matched;

    }

    /**
     * Wall-clock milliseconds since the epoch, so the value moves if the system clock is changed.
     */
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }

    public static String STEs2Str(Throwable t) {
        return partialSTEs2Str(t, -1);
    }


    public static String partialSTEs2Str(Throwable t) {
        return partialSTEs2Str(t, NumRowsInStackTrace);
    }

    /**
     * With a RuntimeException("boom"), two frames and a limit of 10, the result is
     * "java.lang.RuntimeException: boom ?^?" followed by each frame and "?^?". The space comes
     * from joining the message lines.
     */
    public static String partialSTEs2Str(Throwable t, int noRowsRequired) {
        StringBuilder builder = new StringBuilder();
        StackTraceElement[] stackTraceElements = t.getStackTrace();
        String str = t.toString().trim();
        // Multi-line messages are flattened: each non-empty line is trimmed and followed by a
        // single space.
        StringTokenizer st = new StringTokenizer(str, "\n");
        StringBuffer buffer = new StringBuffer();
        while (st.hasMoreTokens()) {
            String temp = st.nextToken();
            if (temp != null && temp.length() > 0) {
                buffer.append(temp.trim());
                buffer.append(space);
            }
        }
        builder.append(buffer).append(ExcpnRowSep);
        int stackTraceLength = stackTraceElements.length;
        // A limit below 1 or beyond the trace length selects every frame, which is how STEs2Str
        // passes -1.
        if (noRowsRequired < 1 || noRowsRequired > stackTraceLength) {
            noRowsRequired = stackTraceLength;
        }

        for (int i = 0; i < noRowsRequired; i++) {
            String temp = stackTraceElements[i].toString().trim();
            if (temp != null && temp.length() > 0 && !temp.equals("\n"))
                builder.append(temp).append(ExcpnRowSep);
        }

        return builder.toString();
    }

    /**
     * Formats frames the same way as the Throwable overload but with no message header; an empty
     * array gives "".
     */
    public static String partialSTEs2Str(StackTraceElement[] stackTraceElements, int noRowsRequired) {
        StringBuilder builder = new StringBuilder();
        int stackTraceLength = stackTraceElements.length;

        if (noRowsRequired < 1 || noRowsRequired > stackTraceLength) {
            noRowsRequired = stackTraceLength;
        }

        for (int i = 0; i < noRowsRequired; i++) {
            String temp = stackTraceElements[i].toString().trim();
            if (temp != null && temp.length() > 0 && !temp.equals("\n"))
                builder.append(temp).append(ExcpnRowSep);
        }

        return builder.toString();
    }

    public static String STEs2Str(StackTraceElement[] stackTraceElements) {
        return partialSTEs2Str(stackTraceElements, -1);
    }

    /**
     * Returns null when the port could be bound and released, or a human-readable reason
     * otherwise. "0" binds any free port and so returns null. A value outside 0 to 65535 makes
     * ServerSocket throw IllegalArgumentException, which gets the generic message.
     */
    public static String checkPortAvailability(String strPort) {
        int portNo;
        try {
            portNo = Integer.parseInt(strPort);
        } catch (NumberFormatException numberFormatException) {
            return "port number " + strPort + " is not valid";
        }

        ServerSocket socket;
        try {
            socket = new ServerSocket(portNo);
        } catch (Exception e) {
            if (e instanceof BindException) {
                BTMLog.logger.warn("BindException from checkPortAvailability for {} {}", portNo, e);
                return ("Port " + portNo + " may already be in use.");
            } else {
                BTMLog.logger.warn("Exception while checking PortAvailability for {} {} ", portNo, e);
                return ("Exception while checking availability of port " + portNo);
            }
        }

        // The probe socket is closed at once, so the port is free again, and the result holds only
        // for the moment of the check.
        try {
            BTMLog.logger.info("Closing temporary server socket");
            socket.close();
        } catch (IOException ioe) {
            BTMLog.logger.error("Exception while closing temporary server socket {} ", ioe);
            return ("Could not close server socket created for testing connection properties! : "
                    + ioe.toString());
        }

        return null;
    }

    /**
     * Returns -1 on unparsable input, which a caller cannot tell apart from a real -1. A null
     * value makes Double.valueOf throw NullPointerException, which this catch does not handle.
     */
    public static double String2Double(String value) {
        double ret = -1.0;
        try {
            ret = Double.valueOf(value).doubleValue();
        } catch (NumberFormatException ne) {
            BTMLog.logger.warn("Obtained invalid double value {} {}", value, ne);
        }
        return ret;
    }

    /**
     * A null or unparsable value returns -1, since Long.valueOf reports null as
     * NumberFormatException.
     */
    public static long String2Long(String value) {
        long ret = -1L;
        try {
            ret = Long.valueOf(value).longValue();
        } catch (NumberFormatException ne) {
            BTMLog.logger.warn("Obtained invalid long value {} {} ", value, ne);
        }
        return ret;
    }

    /**
     * A null or unparsable value returns -1, the same sentinel as a parsed "-1".
     */
    public static int String2Integer(String value) {
        int ret = -1;
        try {
            ret = Integer.valueOf(value).intValue();
        } catch (NumberFormatException ne) {
            BTMLog.logger.warn("Obtained invalid int value {} {}", value, ne);
        }
        return ret;
    }

    /**
     * Only "true" in any letter case gives TRUE; "yes", "1" or "" give FALSE, and null throws
     * NullPointerException.
     */
    public static Boolean String2Boolean(String value) {
        if (value.equalsIgnoreCase("true"))
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }

    public static String getPlainDescription(final String typeInStr, final String desc) {
        // Builds "<type>_<descriptor>" with descriptor punctuation dropped and array markers spelled out
        char[] chars = desc.toCharArray();
        StringBuilder tempDesc = new StringBuilder(typeInStr);
        tempDesc.append("_");
        // Example: type "m" and descriptor "([Ljava/lang/String;)V" give
        // "m__sqr_LjavalangStringV"; the brackets, slashes and semicolon disappear and the array
        // marker becomes "_sqr_".
        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
                case '(':
                case ')':
                case ';':
                case '/':
                    break;
                case '[':
                    tempDesc.append("_sqr_");
                    break;
                default:
                    tempDesc.append(chars[i]);
            }
        }
        return tempDesc.toString();
    }
}
