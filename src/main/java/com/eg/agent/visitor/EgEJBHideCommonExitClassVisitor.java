package com.eg.agent.visitor;

import com.eg.agent.adapter.EgEJBHideCommonAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the advice adapter of the remote references' invoke methods; the adapter checks their
 * descriptors.
 */
public class EgEJBHideCommonExitClassVisitor extends EgBaseClassVisitor {

	public EgEJBHideCommonExitClassVisitor() {
		super(ASM7);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || isSkipped(access, name)) {
			return mv;
		}
		return new EgEJBHideCommonAdviceAdapter(access, mv, name, desc, className, classFileVersion);
	}
}
