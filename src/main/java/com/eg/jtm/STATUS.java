/*
 * States for the check runnables; isStatusNone is true only for NONE, giving an idle test on each
 * constant.
 */
package com.eg.jtm;

enum STATUS{

	NONE {
		public boolean isStatusNone(){
			return true ;
		}
	},
	DISCOVERY{
		public boolean isStatusNone(){
			return false ;
		}
	},
	OFFLOAD{
		public boolean isStatusNone(){
			return false ;
		}
	},
	RUNNING{
		public boolean isStatusNone(){
			return false ;
		}
	};
	public abstract boolean isStatusNone();

}
