/*
 * Builds a fresh EJB hide-common exit visitor on each create call, so separate transformations
 * never share an instance.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgEJBHideCommonExitClassVisitor;

/**
 * 
 * Factory to create the {@link EgEJBHideCommonExitClassVisitor}
 *
 */
public class EgEJBHideCommonVisitorFactory extends EgBaseVisitorFactory {
	@Override
	public EgEJBHideCommonExitClassVisitor create() {
		return new EgEJBHideCommonExitClassVisitor();
	}
}
