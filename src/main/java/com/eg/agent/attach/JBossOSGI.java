/*
 * Checks a JBoss Modules server and, when needed, makes the agent's com.eg package visible to
 * module class loaders. execute accepts a plain server when jboss.modules.system.pkgs is empty,
 * and accepts when that property already lists com.eg. Otherwise it calls patchOSGiJboss on the
 * loader of the class given through setClazz. The patch rewrites Module's static systemPackages
 * array by reflection, then confirms by loading the agent class through that loader.
 */
package com.eg.agent.attach;

import com.eg.agent.JavaVersion;
import com.eg.jtm.BTMLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.StringTokenizer;

public class JBossOSGI implements Attacher {
/**
 * Set by setClazz before execute; execute dereferences it only on the patch path.
 */
private Class<?> clazz;
	
	@Override
	public void setClazz(final Class<?> clazz) {
		this.clazz = clazz;
	}

    public boolean execute() {
    	
		final String systemPkgs = System.getProperty("jboss.modules.system.pkgs");

		if ((systemPkgs == null) || (systemPkgs.trim().length() == 0)) {
            BTMLog.logger.info("Found Non-OSGI JBoss server !!!");
            return true;			
		}
		
        BTMLog.logger.info("Found JBoss (or) WildFly OSGI container !!!");
		// Tokens are scanned only when a comma appears after index 0. A single-entry property such
		// as "com.eg" is therefore not matched here and goes on to the patch.
		if (systemPkgs.indexOf(",") > 0) {
			final StringTokenizer st = new StringTokenizer(systemPkgs, ",");
			final int tokenCount = st.countTokens();
			for (int ai = 0; ai < tokenCount; ai++) {
				final String smPkg = st.nextToken();
				// Tokens are compared exactly, so " com.eg" with a leading space does not match.
				if (smPkg.equals("com.eg") || smPkg.equals("com.eg.")) {
					return true;
				}
			}
		}	
		
		/* systemPkgs doesn't have the com.eg package, patch the ClassLoader */
		final ClassLoader		clsLoader = clazz.getClassLoader();
		final boolean	bResult = JBossOSGI.patchOSGiJboss(clsLoader);
		if (bResult)
		{
            BTMLog.logger.info("JBoss/WildFly OSGI - Added \"com.eg.\" package as a system package !!!");			
		}
		else
		{
            BTMLog.logger.warn("JBoss/WildFly OSGI - Unable to add \"com.eg.\" package as a system package !!!");
            BTMLog.logger.warn("Acme BTM does not trace any transactions on this server. Exiting...");
            
		}
		return bResult;
    }    
	 
    /**
     * Adds "com.eg." to the static 'systemPackages' of JBoss Modules through reflection,
     * so that the agent classes are visible to module class loaders.
     */
    public static boolean patchOSGiJboss(final ClassLoader loader) {

        try {
        	
            final Class clz = loader.loadClass("org.jboss.modules.Module");
            final Field systemPackages = clz.getDeclaredField("systemPackages");
            systemPackages.setAccessible(true);

            // systemPackages is static, so the argument to get is ignored; a null array is treated
            // as empty.
            String[] packages = (String[]) systemPackages.get(clz);
            if (packages == null) {
                packages = new String[0];
            }
            final String replacement = "com.eg.";
            // Example: three existing packages give a four-slot array with "com.eg." appended at
            // index 3.
            final String[] newPkgs = new String[packages.length + 1];
            
            for (int i = 0; i < packages.length; i++) {
                newPkgs[i] = packages[i];
                BTMLog.logger.debug("JBoss/WildFly OSGI - systemPackages {} - {}", i, packages[i]);
            }
            
            // This rewrites matching entries of the old array in place after they were copied, so
            // newPkgs keeps the original entries.
            replaceBytemanWithEg(packages);
            
            newPkgs[packages.length] = replacement;
            
            // The static final field is written through a helper chosen by the running Java
            // version.
            if (JavaVersion.getJavaVersion().isJava9Higher()) {
            	ReflectionUtil9.setStaticFinalField(systemPackages, newPkgs);
			} else {
				ReflectionUtil8.setStaticFinalField(systemPackages, newPkgs);
			}

            // The field is read back only for logging; a failure here is logged and does not
            // change the result.
            try {
                clz.getDeclaredField("systemPackages").setAccessible(true);
                final String[] thisPkgs = (String[]) systemPackages.get(clz);
                if (thisPkgs != null) {
                    BTMLog.logger.info("JBoss/WildFly OSGI, after patch {} :", Arrays.asList(thisPkgs));
                } else {
                    BTMLog.logger.info("JBoss/WildFly OSGI after patch is null");
                }
            } catch (final Exception e) {
                BTMLog.logger.warn("Exception while listing systemPackages {} ", e);
            }

        	 // Success means the agent class loads through the given loader. A
        	 // ClassNotFoundException, or any other Throwable, lands in the catch and yields
        	 // false.
        	 final boolean result = JavaAttachHelper.checkAgentCanBeLoaded(loader);
        	
        	return result;

        } catch (final Throwable e) {
            BTMLog.logger.warn("Problem trying to patch OSGi System Packages {} ", e);
        }

        return false;
    }	
	
    private static void replaceBytemanWithEg(String[] packages) {
    	
    	final String bytemanPkg = "org.jboss.byteman.";
    	final String btmPkg = "com.eg.";
    	
    	// A null array is left alone; each entry containing the prefix is replaced by "com.eg.".
    	for (int i = 0; (packages != null) && (i < packages.length); i++) {
    		if (packages[i].contains(bytemanPkg)) {
    			packages[i] = btmPkg;
    		}    		
    	}
    }	
    
    
}
