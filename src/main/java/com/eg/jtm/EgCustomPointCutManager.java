package com.eg.jtm;

import com.eg.agent.RetransformThread;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class is responsible for,
 * -- To register mapping between the user pointcut and eG defined pointcut.
 */

public class EgCustomPointCutManager {

    private final Hashtable<String, String> customPCMappingTable = new Hashtable<>();  // Property Key [Custom_Servlet] VALUE [Servlet]

    private final Hashtable<String, String> customPCDescTable = new Hashtable<>();  // Key -- fully qualified className:methodname:signature VALUE custom key (ex: Custom_Servlet)

    private final Hashtable<String, ArrayList<String>> customPCClassMethodTable = new Hashtable<>(); // Key -- className VALUE -- methodlist {test1, test2, test3}

    private final Properties currentProperties = new Properties();

    private final Properties previousProperties = new Properties();

    private static final EgCustomPointCutManager customPointcutInstance = new EgCustomPointCutManager();

    private EgCustomPointCutManager() {

    }

    public static EgCustomPointCutManager getInstance() {
        return customPointcutInstance;
    }

    public void assembleCustomPointcutData(Properties properties) {

        // Get all the POINTCUTS from  received property object
        for (Enumeration e = properties.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (key != null && !key.startsWith("POINTCUT")) {
                continue;
            }
            String value = properties.getProperty(key);
            currentProperties.put(key, value);
        }

        if (currentProperties.isEmpty())  // Nothing to update...
        {
            return;
        }

        Properties tempProperties = new Properties();  // This will contain only changed pointcuts...

        for (Enumeration e = currentProperties.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String value = currentProperties.getProperty(key);

            if (previousProperties.containsKey(key)) {
                String oldValue = previousProperties.getProperty(key);
                if (oldValue.equals(value)) {
                    continue;
                } else {
                    tempProperties.put(key, value);  // Pointcut is modified, so put it to update...
                }
            } else {
                tempProperties.put(key, value);  // New pointcut, update it.
            }
        }

        previousProperties.clear();
        previousProperties.putAll(currentProperties);
        currentProperties.clear();

        if (tempProperties.size() <= 0) {
            return;  // Nothing to update...
        }

        // Let's proceed update custom pointcut for the given pointcuts..

        updateCustomPointcutData(tempProperties);
    }

    private void updateCustomPointcutData(Properties customProperties) {

        // Get all the POINTCUTS from the received property object
        Enumeration e = customProperties.keys();
        ArrayList classNames = new ArrayList();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();

            try {
                int custIndex = key.lastIndexOf("_");

                if (custIndex > 0) {
                    String pointcutName = key.substring(custIndex + 1);  // "_" pointcut name ex: Servlet...
                    String value = customProperties.getProperty(key);

                    // Parse the value..
                    String pointcutDesc = null;

                    if (value == null || value.length() <= 0) {
                        continue;
                    }

                    String custKey = "Custom_" + pointcutName; // This is the key which contains custom pointcut name, ex: Custom_Servlet

                    // Format of the value --
                    // DisplayName#className:methodName:signature,className:methodName:signature,...
                    // The part before the hash symbol is the displayed name and the pointcut list starts after it...

                    // Put the mapping such as Custom_Servlet:Servlet...
                    int pos = value.indexOf("#");
                    if (pos > 0) {
                        String custMapping = value.substring(0, pos);
                        if (custMapping != null && custMapping.length() > 0) {
                            customPCMappingTable.put(custKey, custMapping);
                        }

                        // Get the remaining part of the string...
                        value = value.substring(pos + 1);
                    }

                    // Get the pointcut descriptions and class name...
                    if (value.length() <= 0) {
                        continue;
                    }

                    StringTokenizer pcTokenizer = new StringTokenizer(value, ",");
                    while (pcTokenizer.hasMoreTokens()) {
                        pointcutDesc = updateDetails(pcTokenizer.nextToken(), custKey);  // Pass pointcut details to update the classmethod table and desc table
                        if (pointcutDesc != null && !classNames.contains(pointcutDesc)) {
                            classNames.add(pointcutDesc);
                        }
                    }
                }

            } catch (Exception ex) {
                BTMLog.logger.error("Exception while iterating custom pointcut- {} {}", key, ex);
            }
        }

        if (classNames.size() > 0) {
            new RetransformThread(classNames);
        }

        printDetails();  // Executed only If info enabled...

        BTMDiscovery.getDataBaseHT().put("CustomPC", customPCMappingTable);
    }

    private String updateDetails(String value, String custKey) {
        StringTokenizer st = new StringTokenizer(value, ",");
        String className = null;
        while (st.hasMoreTokens()) {
            String pointcutDesc = st.nextToken();
            if (pointcutDesc == null || pointcutDesc.length() <= 0) {
                continue;
            }

            StringTokenizer descTokenizer = new StringTokenizer(pointcutDesc, ":");
            if (descTokenizer.countTokens() != 3) {
                continue;
            }

            className = descTokenizer.nextToken();
            String methodName = descTokenizer.nextToken();
            // Update both hashtable...
            if (customPCClassMethodTable.containsKey(className)) {
                ArrayList methodList = customPCClassMethodTable.get(className);
                if (!methodList.contains(methodName)) {
                    methodList.add(methodName);
                    customPCClassMethodTable.put(className, methodList);
                }
            } else {
                ArrayList methodList = new ArrayList();
                methodList.add(methodName);
                customPCClassMethodTable.put(className, methodList);
            }
            customPCDescTable.put(pointcutDesc, custKey);
        }
        return className;
    }

    private void printDetails() {
        if (BTMLog.logger.isInfoEnabled()) {

            BTMLog.logger.info("********** Custom PointCut Details *****************");

            if (customPCClassMethodTable != null && customPCClassMethodTable.size() > 0) {
                for (String key : customPCClassMethodTable.keySet()) {
                    ArrayList methodList = customPCClassMethodTable.get(key);
                    BTMLog.logger.info("{} == {}", key, methodList);
                }
            }

            if (customPCDescTable != null && customPCDescTable.size() > 0) {
                for (String key : customPCDescTable.keySet()) {
                    String value = customPCDescTable.get(key);
                    BTMLog.logger.info("{} == {}", key, value);
                }
            }

            if (customPCMappingTable != null && customPCMappingTable.size() > 0) {
                for (String key : customPCMappingTable.keySet()) {
                    String value = customPCMappingTable.get(key);
                    BTMLog.logger.info("{} == {}", key, value);
                }
            }

        }
    }

    public boolean isCustomPointCutClass(String className) {
        return customPCClassMethodTable.containsKey(className);
    }

    public ArrayList getCustomPointCutMethodList(String className) {
        return customPCClassMethodTable.get(className);
    }

    public String getCustomPointCutDisplayName(String key) {
        return customPCMappingTable.get(key);
    }

    public Hashtable getCustomPCMappingTable() {
        return customPCMappingTable;
    }

    public String getPointCutName(String className, String methodName, String desc) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(className);
        buffer.append(":");
        buffer.append(methodName);
        buffer.append(":");
        buffer.append(desc);

        String pointcutName = customPCDescTable.get(buffer.toString());
        if (pointcutName != null) {
            return pointcutName;
        } else {
            return "POJO";
        }
    }
}   // End of class
