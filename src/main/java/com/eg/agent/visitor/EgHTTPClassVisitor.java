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
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		if (name.equals("connect") || name.equals("getOutputStream") || name.equals("getInputStream")
				|| name.equals("getErrorStream") || name.equals("execute") || name.equals("executeMethod")) {
			return new EgHTTPMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return mv;
	}
}
