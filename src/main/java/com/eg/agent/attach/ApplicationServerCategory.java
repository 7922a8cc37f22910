/*
 * Classifies the detected container and keeps, for each constant, whether attach may proceed. OSGI
 * and NON_OSGI store the value passed to setFlag. STANDALONE ignores setFlag, so its isProceed
 * stays false. Enum constants are singletons, so each flag is shared across the whole JVM.
 */
package com.eg.agent.attach;

/**
 * List the application server categories
 *
 */
public enum ApplicationServerCategory {
	
	OSGI() {
		private boolean flag;
		@Override
		public void setFlag(final boolean b) {
			flag = b;
		}
		@Override
		public boolean isProceed() {
			return flag;
		}	
	
	},
	
	NON_OSGI() {
		private boolean flag;
		@Override
		public void setFlag(final boolean b) {
			flag = b;
		}
		@Override
		public boolean isProceed() {
			return flag;
		}	
	
	},
	
	STANDALONE() {
		private boolean flag = false;
		@Override
		public void setFlag(final boolean b) {
			// standalone never proceeds, the flag stays false
		}
		@Override
		public boolean isProceed() {
			return flag;
		}	
	
	};
	
	public abstract void setFlag(final boolean b);	
	public abstract boolean isProceed();	
}
