package com.eg.agent.visitor;

import com.eg.agent.adapter.EgEHCacheMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the EhCache advice adapter to the reads and writes of net.sf.ehcache.Cache, so that each
 * application call is counted once: of the overloads that call one another (get(Serializable) calls
 * get(Object), put(Element) calls put(Element, boolean), ...) only the one they all reach is
 * traced, and getQuiet not at all, since putIfAbsent and replace read through it.
 */
public class EgEhCacheClassVisitor extends EgBaseClassVisitor {

	/** Name and the start of the descriptor of the traced methods. */
	private static final String[] OPERATIONS = { "get(Ljava/lang/Object;)", "put(Lnet/sf/ehcache/Element;Z)", "putQuiet(",
			"putIfAbsent(Lnet/sf/ehcache/Element;Z)", "replace(", "remove(Ljava/lang/Object;Z)", "removeQuiet(" };

	public EgEhCacheClassVisitor() {
		super(ASM7);
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		for (String operation : OPERATIONS) {
			if ((name + desc).startsWith(operation)) {
				return new EgEHCacheMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
			}
		}
		return mv;
	}
}
