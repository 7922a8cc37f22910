package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgHTTPClassVisitor;

/**
 * 
 * Factory to create the {@link EgHTTPClassVisitor}
 *
 */
public class  EgHTTPVisitorFactory extends EgBaseVisitorFactory {
	
	/**
	 * Every call builds a separate visitor; nothing is kept between calls.
	 */
	@Override
	public EgHTTPClassVisitor create() {		
		return new EgHTTPClassVisitor();
	}

}
