package com.eg.agent.attach;

/**
 * List supported OSGI types.
 *
 */
enum OSGIType {	
	FELIX,
	EQUINOX,
	/**
	 * UNKNOWN stays the value until a loader scan finds Felix or Equinox.
	 */
	UNKNOWN;

}
