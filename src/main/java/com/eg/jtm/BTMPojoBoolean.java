/*
 * Mutable holder for one boolean flag, false until set.
 */
package com.eg.jtm;

public class BTMPojoBoolean {
	private boolean pojoFlag;

	public boolean isPojoFlag() {
		return pojoFlag;
	}

	public void setPojoFlag(boolean pojoFlag) {
		this.pojoFlag = pojoFlag;
	}	
}
