package com.eg.agent.visitor;

import com.eg.agent.adapter.EgEHCacheMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.Arrays;

/**
 * Adds the EhCache advice adapter to the reads and writes of net.sf.ehcache.Cache.
 */
public class EgEhCacheClassVisitor extends EgBaseClassVisitor {

	private static final String[] OPERATIONS = { "get", "getQuiet", "put", "putQuiet", "putIfAbsent", "replace", "remove", "removeQuiet" };

	public EgEhCacheClassVisitor() {
		super(ASM7);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || isSkipped(access, name)) {
			return mv;
		}
		if (Arrays.asList(OPERATIONS).contains(name)) {
			return new EgEHCacheMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return mv;
	}
}
