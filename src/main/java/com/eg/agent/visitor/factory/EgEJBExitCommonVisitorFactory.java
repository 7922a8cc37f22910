/*
 * Builds a fresh EJB exit visitor on each create call, so separate class transformations never
 * share one instance.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgEJBExitCommonClassVisitor;

/**
 * 
 * Factory to create the {@link EgEJBExitCommonClassVisitor}
 *
 */
public class EgEJBExitCommonVisitorFactory extends EgBaseVisitorFactory{

	@Override
	public EgEJBExitCommonClassVisitor create() {
		return new EgEJBExitCommonClassVisitor();
	}

}
