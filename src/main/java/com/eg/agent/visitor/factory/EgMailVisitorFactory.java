package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgMAILClassVisitor;

/**
 * Factory to create the {@link EgMAILClassVisitor}
 *
 */
public class EgMailVisitorFactory extends EgBaseVisitorFactory{

	/**
	 * A fresh visitor per call; no instance is reused between calls.
	 */
	@Override
	public EgMAILClassVisitor create() {
		return new EgMAILClassVisitor();
	}

}
