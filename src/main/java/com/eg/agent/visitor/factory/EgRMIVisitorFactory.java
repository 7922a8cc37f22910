package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgRMIClassVisitor;

/**
 * 
 * Factory to create the {@link EgRMIClassVisitor}
 *
 */
public class EgRMIVisitorFactory extends EgBaseVisitorFactory {

	/**
	 * Returns a new visitor on each call, never a cached one.
	 */
	@Override
	public EgRMIClassVisitor create() {
		return new EgRMIClassVisitor();
	}

}
