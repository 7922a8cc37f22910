package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgStrutsClassVisitor;

/**
 * 
 * Factory to create the {@link EgStrutsClassVisitor}
 *
 */
public class EgStructsVisitorFactory extends EgBaseVisitorFactory {
	
	/**
	 * A fresh visitor per call; no instance is reused between calls.
	 */
	@Override
	public EgStrutsClassVisitor create() {		
		return new EgStrutsClassVisitor();
	}

}
