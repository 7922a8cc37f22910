package com.eg.agent.visitor;

import com.eg.agent.adapter.EgLDAPMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.Arrays;

/**
 * Adds the LDAP advice adapter of the given type to the directory operations of LdapClient (type 1),
 * LdapClientFactory (2), LdapNamingEnumeration (3: the JDK 8 batch reads, or the JDK 9+ item
 * and referral reads) and InitialDirContext (4).
 */
public class EgLDAPClassVisitor extends EgBaseClassVisitor {

	private static final String[][] METHODS = {
		{ "search", "add", "delete", "modify", "compare", "moddn", "authenticate", "extendedOp" },
		{ "createPooledConnection" },
		{ "hasMore", "next", "getNextBatch", "createItem", "getReferredResults" },
		{ "getAttributes", "modifyAttributes", "bind", "rebind", "createSubcontext", "search" } };

	private final int type;

	public EgLDAPClassVisitor(int type) {
		super(ASM7);
		this.type = type;
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		if ((access & ACC_STATIC) != 0 || !Arrays.asList(METHODS[type - 1]).contains(name)) {
			return mv;
		}
		return new EgLDAPMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion, type);
	}
}
