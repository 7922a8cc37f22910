/*
 * Builds a fresh Spring dispatcher visitor on each create call, so separate class transformations
 * never share one instance.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgSpringDispatcherClassVisitor;

/**
 * 
 * Factory to create the {@link EgSpringDispatcherClassVisitor}
 *
 */
public class EgSpringDispatcherVisitorFactory extends EgBaseVisitorFactory {

	@Override
	public EgSpringDispatcherClassVisitor create() {		
		return new EgSpringDispatcherClassVisitor();
	}

}
