package com.eg.agent.visitor;

import com.eg.agent.adapter.EgStructsMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the Struts advice adapter to process, doGet and doPost of the Struts 1 ActionServlet; the other
 * methods get the custom pointcuts and POJO tracing.
 */
public class EgStrutsClassVisitor extends EgBaseClassVisitor {

	public EgStrutsClassVisitor() {
		super(ASM7);
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		if ((name.equals("process") || name.equals("doGet") || name.equals("doPost")) && desc.equals("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V")) {
			return new EgStructsMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return visitPointcutForCustomAndPojo(access, mv, name, desc);
	}
}
