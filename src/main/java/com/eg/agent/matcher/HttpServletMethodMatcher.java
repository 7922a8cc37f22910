package com.eg.agent.matcher;

/**
 * Tells whether a method is a servlet entry method: service, doGet, doPost, doDelete, doHead,
 * doOptions, doPut or doTrace taking (HttpServletRequest, HttpServletResponse), or
 * service(ServletRequest, ServletResponse).
 */
public class HttpServletMethodMatcher {

	private static final String HTTP_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
	private static final String SERVICE_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";
	private static final String[] HTTP_METHODS = { "service", "doGet", "doPost", "doDelete", "doHead", "doOptions", "doPut", "doTrace" };

	private final String name;
	private final String desc;

	public HttpServletMethodMatcher(String className, String name, String desc) {
		this.name = name;
		this.desc = desc;
	}

	public boolean isHttpServletMatch() {
		if (desc.equals(SERVICE_DESC)) {
			return name.equals("service");
		}
		if (desc.equals(HTTP_DESC)) {
			for (String method : HTTP_METHODS) {
				if (method.equals(name)) {
					return true;
				}
			}
		}
		return false;
	}
}
