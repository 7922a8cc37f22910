package com.eg.agent.visitor;

import com.eg.agent.adapter.EgSpringServiceMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the Spring advice adapter to doService and render of the DispatcherServlet (the adapter checks
 * their descriptors); the other methods get the custom pointcuts and POJO tracing.
 */
public class EgSpringDispatcherClassVisitor extends EgBaseClassVisitor {

	public EgSpringDispatcherClassVisitor() {
		super(ASM7);
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		if (name.equals("doService") || name.equals("render")) {
			return new EgSpringServiceMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return visitPointcutForCustomAndPojo(access, mv, name, desc);
	}
}
