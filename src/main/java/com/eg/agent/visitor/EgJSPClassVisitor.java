package com.eg.agent.visitor;

import com.eg.agent.adapter.EgJSPMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the JSP advice adapter to _jspService and init(ServletConfig) of JSP classes; the generated
 * _ methods are left alone, the other methods get the custom pointcuts and POJO tracing.
 */
public class EgJSPClassVisitor extends EgBaseClassVisitor {

	public EgJSPClassVisitor() {
		super(ASM7);
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		boolean isService = name.equals("_jspService") && desc.equals("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
		boolean isInit = name.equals("init") && desc.equals("(Ljavax/servlet/ServletConfig;)V");
		if (isService || isInit) {
			return new EgJSPMethodAdviceAdapter(access, mv, name, desc, className, isService, isInit, classFileVersion);
		}
		if (name.startsWith("_")) {
			return mv;
		}
		return visitPointcutForCustomAndPojo(access, mv, name, desc);
	}
}
