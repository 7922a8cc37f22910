/*
 * Wraps only the forward method whose descriptor takes exactly a ServletRequest and a
 * ServletResponse; other overloads and methods keep their original visitor, and no static-access
 * check is made here.
 */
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
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		if (name.equals("forward") && desc.equals("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V")) {
			return new EgRequestDispatcherMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return mv;
	}
}
