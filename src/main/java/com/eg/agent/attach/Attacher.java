/*
 * A check run for a detected container class: setClazz supplies that class, then execute decides
 * whether attach may proceed.
 */
package com.eg.agent.attach;

public interface Attacher {
	
	public boolean execute();
	public void setClazz(final Class<?> clazz);	
	
}
