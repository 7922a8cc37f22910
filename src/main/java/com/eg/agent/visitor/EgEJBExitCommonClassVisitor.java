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
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		return new EgEJBCommonExitMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
	}
}
