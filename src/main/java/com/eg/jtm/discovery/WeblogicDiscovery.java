/*
 * Sets the WebLogic server name when any of nine WebLogic-related system properties exists. Unlike
 * the other discovery threads, it does not extend DiscoveryBase, so it opens no MBean connection,
 * reads no ports or version and never marks detection complete.
 */
package com.eg.jtm.discovery;

public class WeblogicDiscovery extends Thread {

	@Override
	public void run(){
		validateUsingSystemProperty();
	}
	/**
	 * If none of the nine properties is set, the server name is left unchanged.
	 */
	private void validateUsingSystemProperty(){					
		boolean isWLSerur1=AutoDiscovery.isSystemPropertyKeyAvailable("weblogic.Name"); 
		boolean isWLSerur2=AutoDiscovery.isSystemPropertyKeyAvailable("weblogic.home");
		boolean isWLSerur3 =AutoDiscovery.isSystemPropertyKeyAvailable("wlw.iterativeDev");
		boolean isWLSerur4 =AutoDiscovery.isSystemPropertyKeyAvailable("platform.home");

		boolean isWLSerur5=AutoDiscovery.isSystemPropertyKeyAvailable("weblogic.management.discover"); 
		boolean isWLSerur6=AutoDiscovery.isSystemPropertyKeyAvailable("wls.home");
		boolean isWLSerur7 =AutoDiscovery.isSystemPropertyKeyAvailable("weblogic.ext.dirs");
		boolean isWLSerur8 =AutoDiscovery.isSystemPropertyKeyAvailable("wlw.logErrorsToConsole");
		boolean isWLSerur9=AutoDiscovery.isSystemPropertyKeyAvailable("wlw.testConsole");

		if(isWLSerur1 || isWLSerur2 || isWLSerur3 || isWLSerur4 || 
				isWLSerur5 || isWLSerur6 || isWLSerur7 || isWLSerur8 || isWLSerur9){
			AutoDiscovery.setServerName("WebLogic_server");
		}		
	}
}
