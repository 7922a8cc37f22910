package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.IbmMQClassVisitor;

/**
 * Factory to create the {@link IbmMQClassVisitor}
 *
 */
public class IbmMQVisitorFactory extends EgBaseVisitorFactory {

	/**
	 * Returns a new visitor on each call, never a cached one.
	 */
	@Override
	public IbmMQClassVisitor create() {
		return new IbmMQClassVisitor();
	}

}
