/*
 * Builds a fresh JMS entry visitor on each call; callers see it only through the base visitor
 * type.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgBaseClassVisitor;
import com.eg.agent.visitor.EgJMSEntryClassVisitor;

public class EgJMSEntryVisitorFactory extends EgBaseVisitorFactory {

	@Override
	public EgBaseClassVisitor create() {
		return new EgJMSEntryClassVisitor();
	}
}
