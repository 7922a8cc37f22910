package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgMuleClassVisitor;

/**
 * 
 * Factory to create the {@link EgMuleClassVisitor}
 *
 */
public class EgMuleVisitorFactory extends EgBaseVisitorFactory{

	/**
	 * Each call creates a separate visitor; instances are never shared.
	 */
	@Override
	public EgMuleClassVisitor create() {
		return new EgMuleClassVisitor();
	}

}
