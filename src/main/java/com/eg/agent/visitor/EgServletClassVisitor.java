package com.eg.agent.visitor;

import com.eg.agent.adapter.EgServletMethodAdviceAdapter;
import com.eg.agent.matcher.HttpServletMethodMatcher;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the servlet advice adapter to the entry methods of HttpServlet classes, and the init advice to
 * init(ServletConfig); the other methods get the custom pointcuts and POJO tracing.
 */
public class EgServletClassVisitor extends EgBaseClassVisitor {

	public EgServletClassVisitor() {
		super(ASM7);
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		if (new HttpServletMethodMatcher(className, name, desc).isHttpServletMatch()) {
			return new EgServletMethodAdviceAdapter(access, mv, name, desc, className, false, "HTTPSERVLET", classFileVersion);
		}
		if (name.equals("init") && desc.equals("(Ljavax/servlet/ServletConfig;)V")) {
			return new EgServletMethodAdviceAdapter(access, mv, name, desc, className, false, "INIT_FILTER", classFileVersion);
		}
		// init() and destroy() are left alone, as AddStaticFieldAdapter leaves them.
		if (name.equals("init") || name.equals("destroy")) {
			return mv;
		}
		return visitPointcutForCustomAndPojo(access, mv, name, desc);
	}
}
