package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgPojoClassVisitor;

/**
 * 
 * Factory to create the {@link EgPojoClassVisitor}
 *
 */
public class EgPojoVisitorFactory extends EgBaseVisitorFactory {

	@Override
	public EgPojoClassVisitor create() {
		return new EgPojoClassVisitor();
	}

}
