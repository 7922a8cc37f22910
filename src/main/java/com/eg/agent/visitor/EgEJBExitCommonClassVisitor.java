package com.eg.agent.visitor;

import com.eg.agent.adapter.EgEJBCommonExitMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the EJB exit advice adapter to the methods of EJB stubs; the adapter leaves the stub's own
 * methods alone.
 */
public class EgEJBExitCommonClassVisitor extends EgBaseClassVisitor {

	public EgEJBExitCommonClassVisitor() {
		super(ASM7);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || isSkipped(access, name)) {
			return mv;
		}
		return new EgEJBCommonExitMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
	}
}
