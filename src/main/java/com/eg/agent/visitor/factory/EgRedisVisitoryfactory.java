/*
 * Builds a fresh Redis visitor on each create call; callers see it only through the base visitor
 * type.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgBaseClassVisitor;
import com.eg.agent.visitor.EgRedisClassVisitor;

/**
 * 
 * Factory to create the {@link EgRedisClassVisitor}
 *
 */
public class EgRedisVisitoryfactory extends EgBaseVisitorFactory {

	@Override
	public EgBaseClassVisitor create() {
		return new EgRedisClassVisitor();
	}

}
