package com.eg.agent.visitor;

import com.eg.agent.adapter.EgLDAPMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.Arrays;

/**
 * Adds the LDAP advice adapter of the given type to the directory operations of LdapClient (type 1),
 * LdapClientFactory (2), the naming enumerations (3: LdapNamingEnumeration on JDK 8, their
 * superclass AbstractLdapNamingEnumeration on JDK 9+) and InitialDirContext (4). Bridge methods are
 * left alone: they call the method they bridge, which is traced.
 */
public class EgLDAPClassVisitor extends EgBaseClassVisitor {

	private static final String[][] METHODS = {
		{ "search", "add", "delete", "modify", "compare", "moddn", "authenticate", "extendedOp" },
		{ "createPooledConnection" },
		{ "hasMore", "next", "getNextBatch" },
		{ "getAttributes", "modifyAttributes", "bind", "rebind", "createSubcontext", "search" } };

	private final int type;

	public EgLDAPClassVisitor(int type) {
		super(ASM7);
		this.type = type;
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		if ((access & (ACC_STATIC | ACC_BRIDGE)) != 0 || !Arrays.asList(METHODS[type - 1]).contains(name)) {
			return mv;
		}
		return new EgLDAPMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion, type);
	}
}
