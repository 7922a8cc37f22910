/*
 * Two offload modes, each reporting through isDataCollectionMode whether it collects data.
 */
package com.eg.jtm;

public enum Mode {

	OFFLOAD_DISCOVERY {
		@Override
		public boolean isDataCollectionMode() {
			return false;
		}
	},

	OFFLOAD_DATA_COLLECTION {
		@Override
		public boolean isDataCollectionMode() {			
			return true;
		}
	}; 

	public abstract boolean isDataCollectionMode();
}
