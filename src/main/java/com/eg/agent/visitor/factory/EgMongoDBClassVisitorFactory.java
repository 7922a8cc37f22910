/*
 * Builds a fresh MongoDB visitor on each create call; callers see it only through the base visitor
 * type.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgBaseClassVisitor;
import com.eg.agent.visitor.EgMongoDBClassVisitor;

/**
 * 
 * Factory to create the {@link EgMongoDBClassVisitor}
 *
 */
public class EgMongoDBClassVisitorFactory extends EgBaseVisitorFactory {

	@Override
	public EgBaseClassVisitor create() {
		return new EgMongoDBClassVisitor();
	}

}
