package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgJSFClassVisitor;

/**
 * 
 * Factory to create the {@link EgJSFClassVisitor}
 *
 */
public class EgJSFVisitorFactory extends EgBaseVisitorFactory{

	/**
	 * Each call yields a new visitor; instances are not shared.
	 */
	@Override
	public EgJSFClassVisitor create() {
		
		return new EgJSFClassVisitor();
	}

}
