/*
 * Builds LDAP visitors that all carry the type given to the constructor, passed along unchanged
 * with a new instance per call.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgLDAPClassVisitor;

/**
 * 
 * Factory to create the {@link EgLDAPClassVisitor}
 *
 */
public class EgLDAPVisitorFactory extends EgBaseVisitorFactory{
	
	private int type;
	
	public EgLDAPVisitorFactory(int type) {
		this.type=type;
	}

	@Override
	public EgLDAPClassVisitor create() {
		return new EgLDAPClassVisitor(type);
	}

}
