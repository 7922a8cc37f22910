package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgBaseClassVisitor;

/**
 *  
 * Factory for the {@link EgBaseClassVisitor}
 *
 */
public abstract class EgBaseVisitorFactory {
	/**
	 * Each implementation shown builds a new visitor on every call rather than reusing one.
	 */
	public abstract EgBaseClassVisitor create();
}
