/*
 * Accepts the container when catalina.home, or failing that catalina.base, holds a non-empty
 * value. The class passed to setClazz is ignored.
 */
package com.eg.agent.attach;

import com.eg.jtm.BTMLog;

public class Catalina implements Attacher {
	 
    public boolean execute() {
            String catalinHome = System.getProperty("catalina.home");
            if (catalinHome == null) {
                    catalinHome = System.getProperty("catalina.base");
            }
            // An empty catalina.home does not fall back to catalina.base, because the fallback
            // runs only when the property is null.
            if (catalinHome != null && catalinHome.length() > 0) {
					BTMLog.logger.info("Found Catalina/Tomcat container !!!");
                    return true;
            }
            return false;
    }
    
	@Override
	public void setClazz(final Class<?> clazz) {
		
	}		
    
    
}
