/*
 * Builds a fresh request dispatcher visitor on each create call, so separate class transformations
 * never share one instance.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgRequestDispatcherClassVisitor;

/**
 * 
 * Factory to create the {@link EgRequestDispatcherClassVisitor}
 *
 */
public class EgRequestDispatcherVisitorFactory extends EgBaseVisitorFactory {

	@Override
	public EgRequestDispatcherClassVisitor create() {
		return new EgRequestDispatcherClassVisitor();
	}

}
