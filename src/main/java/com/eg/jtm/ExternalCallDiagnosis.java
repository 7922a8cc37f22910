package com.eg.jtm;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles External Call Details. For Every Request (for example BTM pattern name) is mapped to its corresponding External calls.
 *
 */
public class ExternalCallDiagnosis {

    private HashMap<String, double[]> externalCallDetailsTable = null;
    private HashMap<String, Boolean> streamErrorMap = null;
    private String reqType;
    private String guidString;
    private boolean isEntryNode;
    private double totalExternalCallTime = 0;

    /**
     * 
     * @param reqType
     * @param guidString
     * @param isEntryNode 
     */
    public ExternalCallDiagnosis(String reqType, String guidString, boolean isEntryNode) {
    	this.reqType = reqType;
        this.guidString = guidString;
        this.isEntryNode = isEntryNode;
        externalCallDetailsTable = new HashMap<String, double[]>(); 
    	streamErrorMap = new HashMap<String, Boolean>();
    }

    /**
     * Updates the External call details for each BTM Request.
     * 
     * @param keyString  External Call Name
     * @param time External Call Time
     * @param isError  Is external call returns error
     */
    public void updateExternalCallDetails(String keyString , double time , boolean isError) {
    	try{   	
            double[] data = externalCallDetailsTable.get(keyString);
            data = updateDetailsKeyAlreadyAvailable(data, time, isError,false);
            externalCallDetailsTable.put(keyString, data);
    	} catch (Exception e) {

        	double [] data = new double[3];
        	data[0]=1;
        	data[1]=time;
        	data[2]=0;
        	if(isError==true)
        		data[2]=1;
        	externalCallDetailsTable.put(keyString, data);
        } 
    	totalExternalCallTime = totalExternalCallTime + time;
    	BTMLog.logger.debug("[Transaction Flow Test] KeyString : {} Time: {}  ERROR:  {} GUID : {} ", keyString, time,isError,guidString);
    }
     
    /**
     * Updates the External call details for each BTM Request.
     * 
     * @param keyString  External Call Name
     * @param time External Call Time
     * @param isError Is external call returns error
     * @param isSkipCount Is request count to be skipped?
     */
    public void updateExternalCallDetails(String keyString , double time , boolean isError, boolean isSkipCount) {

    	try {   	
    		double[] data = externalCallDetailsTable.get(keyString);
    		data = updateDetailsKeyAlreadyAvailable(data, time, isError,isSkipCount);
    		externalCallDetailsTable.put(keyString, data);
    		
    	} catch (Exception e ) {

    		double [] data = new double[3];
    		
    		data[0]=1;
    		data[1]=time;
    		data[2]=0;
    		
    		if(isError==true)
    			data[2]=1;
    		externalCallDetailsTable.put(keyString, data);
    	} 
    	totalExternalCallTime = totalExternalCallTime + time;
    	BTMLog.logger.debug("[Transaction Flow Test] KeyString : {} Time: {}  ERROR:  {} GUID : {} ", keyString, time,isError,guidString);
    }
    
    /**
     * 
     * Function used for updating KeyString which is already available with details map.
     * 
     * @param dataArray existing details (count, time, errors), may be null
     * @param time
     * @param isError
     * @param isSkipCount
     * @return the updated details
     */
    private double[] updateDetailsKeyAlreadyAvailable(double[] dataArray, double time, boolean isError, boolean isSkipCount) {
    	double[] data = dataArray;
    	
		if(data==null)
			data = new double[3];
		
		if(!isSkipCount)
			data[0]++;
		
		data[1]+=time;
		
		if(isError)
			data[2]++;
		return data;
    }


    /**
     * Calculate Self Node time.
     * 
     * @param totalTime
     * @param isError
     * @param nodeType
     * @return the external call details including the node details entry
     */
	public Map<String, double[]> computeSelfNodeTime(double totalTime, boolean isError, String nodeType) {
		double[] data;
		double selfNodeTime;
		
		if(nodeType.equals("JMS_ENTRY"))
			selfNodeTime=totalExternalCallTime;
		else
			selfNodeTime = (totalTime - totalExternalCallTime);		
		data =  new double[4];
		data[0]=totalTime;
		data[1]=selfNodeTime;
		data[2] = 0;
		data[3] = 0;
		
		if(isEntryNode)
			data[3] = 1;

		if(isError)
			data[2] = 1;

		externalCallDetailsTable.put("NODE_DETAILS_" + reqType, data);

		return externalCallDetailsTable;
	}
	
	public Boolean isStreamErrorCaptured(String keyString) {
		return streamErrorMap.containsKey(keyString);
	}
	
	public void registerStreamNodeOrderErrorMap(String keyString) {
		streamErrorMap.put(keyString, true);
	}
}
