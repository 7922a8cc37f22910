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
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		return visitPointcutForCustomAndPojo(access, mv, name, desc);
	}
}
