/*
 * Builds a fresh generic servlet visitor on each create call, so separate class transformations
 * never share one instance.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgGenericServletClassVisitor;

/**
 * 
 * Factory to create the {@link EgGenericServletClassVisitor}
 *
 */
public class EgGenericServletVisitorFactory extends EgBaseVisitorFactory{

	@Override
	public EgGenericServletClassVisitor create() {
		return new EgGenericServletClassVisitor();
	}

}
