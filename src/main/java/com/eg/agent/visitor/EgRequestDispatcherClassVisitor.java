package com.eg.agent.visitor;

import com.eg.agent.adapter.EgRequestDispatcherMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the dispatcher advice adapter to forward(ServletRequest, ServletResponse).
 */
public class EgRequestDispatcherClassVisitor extends EgBaseClassVisitor {

	public EgRequestDispatcherClassVisitor() {
		super(ASM7);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || isSkipped(access, name)) {
			return mv;
		}
		if (name.equals("forward") && desc.equals("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V")) {
			return new EgRequestDispatcherMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return mv;
	}
}
