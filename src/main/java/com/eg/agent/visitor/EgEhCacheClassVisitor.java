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
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		if (Arrays.asList(OPERATIONS).contains(name)) {
			return new EgEHCacheMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return mv;
	}
}
