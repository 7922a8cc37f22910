package com.eg.agent.visitor;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Gives every method of a plain class the custom pointcuts and POJO tracing.
 */
public class EgPojoClassVisitor extends EgBaseClassVisitor {

	public EgPojoClassVisitor() {
		super(ASM7);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || isSkipped(access, name)) {
			return mv;
		}
		return visitPointcutForCustomAndPojo(access, mv, name, desc);
	}
}
