/*
 * Builds print writer visitors that carry the type given to the constructor; the default of -1 is
 * always overwritten, because the constructor is the only way to set it.
 */
package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgPrintWriterClassVisitor;

/**
 * 
 * Factory to create the {@link EgPrintWriterClassVisitor}
 *
 */
public class EgPrintWriterVisitorFactory extends EgBaseVisitorFactory{
	private int type = -1;
	
	public EgPrintWriterVisitorFactory(int type) {
		this.type = type;
	}

	@Override
	public EgPrintWriterClassVisitor create() {
		return new EgPrintWriterClassVisitor(type);
	}

}
