package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgRuntimeClassVisitor;

/**
 * 
 * Factory to create the {@link EgRuntimeClassVisitor}
 *
 */
public class EgRuntimeVisitorFactory extends EgBaseVisitorFactory{

	/**
	 * A fresh visitor per call; no instance is reused between calls.
	 */
	@Override
	public EgRuntimeClassVisitor create() {		
		return new EgRuntimeClassVisitor();
	}

}
