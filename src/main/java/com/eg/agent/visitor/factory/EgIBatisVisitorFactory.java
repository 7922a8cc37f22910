/*
 * Builds a fresh iBatis visitor on each call; callers see it only through the base visitor type.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgBaseClassVisitor;
import com.eg.agent.visitor.EgIBatisClassVisitor;

/**
 * 
 * Factory to create the {@link EgIBatisClassVisitor}
 *
 */
public class EgIBatisVisitorFactory extends EgBaseVisitorFactory{

	@Override
	public EgBaseClassVisitor create() {
		return new EgIBatisClassVisitor();
	}
}
