package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgJSPClassVisitor;

/**
 * 
 * Factory to create the {@link EgJSPClassVisitor}
 *
 */
public class EgJSPVisitorFactory extends EgBaseVisitorFactory{

	/**
	 * Returns a new visitor on every call; nothing is cached.
	 */
	@Override
	public EgJSPClassVisitor create() {
		return new EgJSPClassVisitor();
	}

}
