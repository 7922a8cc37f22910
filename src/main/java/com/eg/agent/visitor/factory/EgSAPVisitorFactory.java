package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.SAPClassVisitor;

/**
 * 
 * Factory to create the {@link SAPClassVisitor}
 *
 */
public class EgSAPVisitorFactory extends EgBaseVisitorFactory {

	/**
	 * Returns a new visitor on every call; nothing is cached.
	 */
	@Override
	public SAPClassVisitor create() {
		return new SAPClassVisitor();
	}

}
