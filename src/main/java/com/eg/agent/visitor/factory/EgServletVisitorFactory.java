package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgServletClassVisitor;

/**
 * 
 * Factory to create the {@link EgServletClassVisitor}
 *
 */
public class EgServletVisitorFactory extends EgBaseVisitorFactory {

	/**
	 * Each call creates a separate visitor; instances are never shared.
	 */
	@Override
	public EgServletClassVisitor create() {
		return new EgServletClassVisitor();
	}

}
