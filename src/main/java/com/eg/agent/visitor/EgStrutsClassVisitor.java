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
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || isSkipped(access, name)) {
			return mv;
		}
		if ((name.equals("process") || name.equals("doGet") || name.equals("doPost")) && desc.equals("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V")) {
			return new EgStructsMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return visitPointcutForCustomAndPojo(access, mv, name, desc);
	}
}
