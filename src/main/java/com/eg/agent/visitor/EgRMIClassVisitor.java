/*
 * Wraps every instance method named executeCall in the RMI advice adapter, whatever its
 * descriptor; static methods and all other methods are returned untouched.
 */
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
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		if (name.equals("executeCall") && (access & ACC_STATIC) == 0) {
			return new EgRMIMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return mv;
	}
}
