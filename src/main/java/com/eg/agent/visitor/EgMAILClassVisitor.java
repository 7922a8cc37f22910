package com.eg.agent.visitor;

import com.eg.agent.adapter.EgMAILMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the mail advice adapter to send and sendMessage of javax.mail.Transport; the adapter checks their
 * descriptors.
 */
public class EgMAILClassVisitor extends EgBaseClassVisitor {

	public EgMAILClassVisitor() {
		super(ASM7);
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		if (name.equals("send") || name.equals("sendMessage")) {
			return new EgMAILMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return mv;
	}
}
