package com.eg.agent.visitor;

import com.eg.agent.adapter.EgHTTPMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the HTTP advice adapter to the connection methods of HttpURLConnection and the execute methods of
 * the Apache HTTP clients; the adapter checks their descriptors.
 */
public class EgHTTPClassVisitor extends EgBaseClassVisitor {

	public EgHTTPClassVisitor() {
		super(ASM7);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || isSkipped(access, name)) {
			return mv;
		}
		if (name.equals("connect") || name.equals("getOutputStream") || name.equals("getInputStream")
				|| name.equals("getErrorStream") || name.equals("execute") || name.equals("executeMethod")) {
			return new EgHTTPMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return mv;
	}
}
