/*
 * Builds a fresh Struts 2 visitor on each call, so its per-class flags and pointcut list start
 * over.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgStrutsTwoClassVisitor;

/**
 * 
 * Factory to create the {@link EgStrutsTwoClassVisitor}
 *
 */
public class EgStructsTwoVisitorFactory  extends EgBaseVisitorFactory {

	@Override
	public EgStrutsTwoClassVisitor create() {		
		return new EgStrutsTwoClassVisitor();
	}

}
