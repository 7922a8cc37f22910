/*
 * Builds a fresh web service visitor on each create call, so separate transformations never share
 * one instance.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgWebServiceClassVisitor;

/**
 * 
 * Factory to create the {@link EgWebServiceClassVisitor}
 *
 */
public class EgWebServiceVisitorFactory extends EgBaseVisitorFactory{

	@Override
	public EgWebServiceClassVisitor create() {
		return new EgWebServiceClassVisitor();
	}

}
