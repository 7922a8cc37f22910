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
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		if (name.equals("routeEvent") && desc.startsWith("(Lorg/mule/api/MuleEvent;") && (access & ACC_STATIC) == 0) {
			return new EgMuleAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return mv;
	}
}
