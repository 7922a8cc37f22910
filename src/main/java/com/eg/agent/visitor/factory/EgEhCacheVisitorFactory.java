package com.eg.agent.visitor.factory;

import com.eg.agent.visitor.EgEhCacheClassVisitor;

/**
 * 
 * Factory to create the {@link EgEhCacheClassVisitor}
 *
 */
public class EgEhCacheVisitorFactory extends EgBaseVisitorFactory {
	/**
	 * A fresh visitor per call; no instance is reused between calls.
	 */
	@Override
	public EgEhCacheClassVisitor create() {
		return new EgEhCacheClassVisitor();
	}
}
