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
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		return new EgEJBHideCommonAdviceAdapter(access, mv, name, desc, className, classFileVersion);
	}
}
