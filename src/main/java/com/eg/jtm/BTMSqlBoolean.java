/*
 * Mutable holder for one boolean SQL flag, false until set.
 */
package com.eg.jtm;

public class BTMSqlBoolean {
	private boolean sqlFlag;

	public boolean isSqlFlag() {
		return sqlFlag;
	}

	public void setSqlFlag(boolean sqlFlag) {
		this.sqlFlag = sqlFlag;
	}
}
