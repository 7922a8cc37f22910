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
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || isSkipped(access, name)) {
			return mv;
		}
		if (name.equals("send") || name.equals("sendMessage")) {
			return new EgMAILMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return mv;
	}
}
