package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgThreadClassVisitor;

/**
 * 
 * Factory to create the {@link EgThreadClassVisitor}
 *
 */
public class EgThreadVisitorFactory  extends EgBaseVisitorFactory{
	
	/**
	 * Returns a new visitor on every call; nothing is cached.
	 */
	@Override
	public EgThreadClassVisitor create() {
		return new EgThreadClassVisitor();
	}

}
