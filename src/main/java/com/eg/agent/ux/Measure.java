package com.eg.agent.ux;

import java.util.ArrayList;

/**
 * One configured business-context measure (IC_<id> in the props), as parsed by MeasureUtil.
 * fieldType 1 is the user name, 2 the business context; fetchType 1..4 tells where the value is
 * fetched from (method argument, static method, session attribute, request parameter).
 */
public class Measure {
	private String id;
	private String description;
	private int fieldType;
	private int fetchType;
	private String className;
	private String methodName;
	private String methodDesc;
	private int methodParamIndex;
	private boolean fetchOnce;
	private boolean inputRequestObj;
	private boolean fetchOnReqStart;
	private String sessionKey;
	private ArrayList<String> urlPatterns = new ArrayList<String>();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public void setDescription(String description) { this.description = description; }
	public int getFieldType() { return fieldType; }
	public void setFieldType(int fieldType) { this.fieldType = fieldType; }
	public int getFetchType() { return fetchType; }
	public void setFetchType(int fetchType) { this.fetchType = fetchType; }
	public String getClassName() { return className; }
	public void setClassName(String className) { this.className = className; }
	public String getMethodName() { return methodName; }
	public void setMethodName(String methodName) { this.methodName = methodName; }
	public String getMethodDesc() { return methodDesc; }
	public void setMethodDesc(String methodDesc) { this.methodDesc = methodDesc; }
	public int getMethodParamIndex() { return methodParamIndex; }
	public void setMethodParamIndex(int methodParamIndex) { this.methodParamIndex = methodParamIndex; }
	public void setFetchOnce(boolean fetchOnce) { this.fetchOnce = fetchOnce; }
	public boolean isInputRequestObj() { return inputRequestObj; }
	public void setInputRequestObj(boolean inputRequestObj) { this.inputRequestObj = inputRequestObj; }
	public boolean isFetchOnReqStart() { return fetchOnReqStart; }
	public void setFetchOnReqStart(boolean fetchOnReqStart) { this.fetchOnReqStart = fetchOnReqStart; }
	public String getSessionKey() { return sessionKey; }
	public void setSessionKey(String sessionKey) { this.sessionKey = sessionKey; }

	public ArrayList getUrlPatterns() { return urlPatterns; }

	/**
	 * The URL patterns field holds one or more patterns separated by commas, as the other pattern
	 * lists of the props do.
	 */
	public void setUrlPatterns(String patterns) {
		urlPatterns = new ArrayList<String>();
		for (String pattern : patterns.split(",")) {
			if (pattern.trim().length() > 0)
				urlPatterns.add(pattern.trim());
		}
	}

	public boolean isUserNameField() { return fieldType == 1; }
}
