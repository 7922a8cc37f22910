package com.eg.agent.visitor;

import com.eg.agent.adapter.EgMuleAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the Mule advice adapter to routeEvent(MuleEvent) of the transport message process template.
 */
public class EgMuleClassVisitor extends EgBaseClassVisitor {

	public EgMuleClassVisitor() {
		super(ASM7);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || isSkipped(access, name)) {
			return mv;
		}
		if (name.equals("routeEvent") && desc.startsWith("(Lorg/mule/api/MuleEvent;") && (access & ACC_STATIC) == 0) {
			return new EgMuleAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return mv;
	}
}
