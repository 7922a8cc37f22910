package com.eg.agent.visitor;

import com.eg.agent.adapter.EgRMIMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the RMI advice adapter to StreamRemoteCall.executeCall.
 */
public class EgRMIClassVisitor extends EgBaseClassVisitor {

	public EgRMIClassVisitor() {
		super(ASM7);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || isSkipped(access, name)) {
			return mv;
		}
		if (name.equals("executeCall") && (access & ACC_STATIC) == 0) {
			return new EgRMIMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return mv;
	}
}
