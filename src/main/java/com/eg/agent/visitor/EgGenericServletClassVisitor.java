/*
 * Traces only service(ServletRequest, ServletResponse) of a GenericServlet class with the servlet
 * advice; every other method passes through unchanged.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EgServletMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the servlet advice adapter to service(ServletRequest, ServletResponse) of GenericServlet classes.
 */
public class EgGenericServletClassVisitor extends EgBaseClassVisitor {

	public EgGenericServletClassVisitor() {
		super(ASM7);
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		// An overload of service with other parameter types does not match.
		if (name.equals("service") && desc.equals("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V")) {
			return new EgServletMethodAdviceAdapter(access, mv, name, desc, className, false, "HTTPSERVLET", classFileVersion);
		}
		return mv;
	}
}
