/*
 * Makes the agent's com.eg classes reachable from Felix and Equinox bundle class loaders by
 * rewriting framework internals through reflection. Each patch method first consults a weak map of
 * loaders already patched. It returns early when a com.eg entry is already present; otherwise it
 * appends one and confirms by loading the agent class through the loader. A loader is recorded in
 * the map only after that check succeeds, and the weak keys let unloaded loaders drop out.
 */
package com.eg.agent.attach;

import com.eg.jtm.BTMLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class JavaAttachHelper {

    /**
     * Keys are loaders that passed checkAgentCanBeLoaded after a patch; only containsKey is used,
     * and the Boolean value is never read.
     */
    private static Map<ClassLoader, Boolean> loaderWeakHashMap = new WeakHashMap<ClassLoader, Boolean>(200);

    /**
     * Checks if the agent class can be loaded with the given ClassLoader
     */
    public static boolean checkAgentCanBeLoaded(final ClassLoader loader) throws ClassNotFoundException {

        final String agentStr = "com.eg.agent.Agent";
        // loadClass signals a missing class with ClassNotFoundException, which reaches the caller;
        // the null check covers only a loader that returns null.
        final Class clsAgent = loader.loadClass(agentStr);

        return clsAgent != null;
    }
    
    
    /**
     * Patches the OSGI Felix framework's boot delegation packages so that the
     * Felix bundle class loader can find the agent classes.
     */
    public static boolean patchOSGiFelix(final ClassLoader loader) {

        // Fast path: a loader already patched is checked again, and any failure falls through to
        // patching anew.
        if (loaderWeakHashMap.containsKey(loader)) {
            try {
                final boolean result = checkAgentCanBeLoaded(loader);
                if (result) {
                    return true;
                }
            } catch (final Throwable e) {
                // ignore as this is just performance check to return fast
            }
        }
        Object wiring = null;
        
        try {
        	
        	// m_wiring is read from the Felix bundle class loader. When it is null, the framework
        	// is reached through getBundle instead and the config map is left alone.
        	wiring = ReflectionUtil.invokeProperty(loader, "m_wiring", false);
        	
        	Object frameworkUtil = null;
        	Field modifiersField = null;
        	
        	// Clearing FINAL through Field.modifiers is what lets the final fields below be set.
        	// If Field has no declared modifiers field, NoSuchFieldException sends control to the
        	// catch and then to the parent-loader fallback.
        	modifiersField = Field.class.getDeclaredField("modifiers");
        	modifiersField.setAccessible(true);
        	
        	if (wiring != null) {
        		
        		final Field configMapField = wiring.getClass().getDeclaredField("m_configMap");
        		configMapField.setAccessible(true);
        		final Map configMap  = (Map) configMapField.get(wiring);
        		
        		// A copy is made with org.osgi.framework.bundle.parent set to app, wrapped
        		// unmodifiable and written back, so the original map object is not changed.
        		final Map newConfigMap = new HashMap();
        		newConfigMap.putAll(configMap);
        		newConfigMap.put("org.osgi.framework.bundle.parent", "app");
        		
        		final Map pmap = Collections.unmodifiableMap(newConfigMap);
        		modifiersField.setInt(configMapField, configMapField.getModifiers() & ~Modifier.FINAL);
        		configMapField.set(wiring, pmap);
        		
              final Object revision = ReflectionUtil.invokeProperty(wiring, "m_revision", false);  
              final Object bndl = ReflectionUtil.invoke(revision, "getBundle");
              // The framework object is reached through the wiring's revision, then its bundle.
              frameworkUtil = ReflectionUtil.invoke(bndl, "getFramework");
        		
        	}
        	else {
        		final Object bndl2 = ReflectionUtil.invoke(loader, "getBundle");
        		frameworkUtil = ReflectionUtil.invoke(bndl2, "getFramework");
        	}        	
        	
        	// Without a framework object there is no m_bootPkgs to patch; the thrown exception is
        	// handled by the catch below.
        	if (frameworkUtil == null) {
        		throw new Exception ("patchOSGiFelix - framework Object is null");
        	}    
        	
            // Populate boot delegation property
            final Field bootPkgFlds = frameworkUtil.getClass().getDeclaredField("m_bootPkgs");
            bootPkgFlds.setAccessible(true);
        	modifiersField.setInt(bootPkgFlds, bootPkgFlds.getModifiers() & ~Modifier.FINAL);        	
            final Object fldObject = bootPkgFlds.get(frameworkUtil);
            String[] packages = null;
            if (fldObject != null) {
            	packages = (String[]) fldObject;
            	// Only an exact "com.eg" entry counts as already patched and skips the write;
            	// "com.eg.*" alone does not.
            	for (int i = 0; i < packages.length; i++) {
            		final String fp = packages[i];
            		if (fp != null) {
                		if (fp.equals("com.eg")) {
                			return true;
                		}            			
            		}
            	}
            }
            else {
            	packages = new String[0];
            }

            // Two entries are appended, the package and its wildcard. Example: two existing
            // packages become four, with "com.eg" at index 2 and "com.eg.*" at index 3.
            final String[] newPackages = new String[packages.length + 2];
            for (int i = 0; i < packages.length; i++) {
                newPackages[i] = packages[i];
            }
            
            newPackages[packages.length] = "com.eg";
            newPackages[packages.length + 1] = "com.eg.*";
            
            bootPkgFlds.set(frameworkUtil , newPackages);
            // FINAL is restored after the write.
            modifiersField.setInt(bootPkgFlds, bootPkgFlds.getModifiers() | Modifier.FINAL);
            modifiersField.setAccessible(false);
            bootPkgFlds.setAccessible(false);
            
        	// m_bootPkgWildcards - boolean[]
        		final Boolean bflag = Boolean.valueOf(true);
        		// m_bootPkgWildcards grows in step with m_bootPkgs, with one true per added entry.
        		// Arrays of equal length stay equal, for example 2 and 2 become 4 and 4.
        		final Field mibfield = frameworkUtil.getClass().getDeclaredField("m_bootPkgWildcards");
        		mibfield.setAccessible(true);
        		// modifiersField was made inaccessible above, so it is opened again before reuse.
        		modifiersField.setAccessible(true);
        		modifiersField.setInt(mibfield, mibfield.getModifiers() & ~Modifier.FINAL);
        		final Object mibfieldObj = mibfield.get(frameworkUtil);
        		
        		boolean prev_booleans[] = null;
        		if (mibfieldObj != null) {
        			prev_booleans =  (boolean[]) mibfieldObj;
        		}
        		else {
        			prev_booleans = new boolean[0];
        		}
        		
        		final boolean new_booleans[] = new boolean[prev_booleans.length + 2];
        		for (int i = 0; i < prev_booleans.length; i++) {
        			new_booleans[i] = prev_booleans[i];
        		}
        		
        		new_booleans[prev_booleans.length] = bflag.booleanValue();
        		new_booleans[prev_booleans.length + 1] = bflag.booleanValue();
        		
        		mibfield.set(frameworkUtil, new_booleans);        		
        		
        		modifiersField.setInt(mibfield, mibfield.getModifiers() | Modifier.FINAL);
        		modifiersField.setAccessible(false);
        		mibfield.setAccessible(false);            
            	
            // The patch counts only if the agent class now loads through this loader, and only
            // then is the loader cached.
            final boolean result = checkAgentCanBeLoaded(loader);
            BTMLog.logger.info("patchOSGiFelix - mfim_wiringeld {} - {}" , result, loader);
                
            if (result) {
                loaderWeakHashMap.put(loader, Boolean.TRUE);
                BTMLog.logger.info("Size of loaderWeakHashMap 1 :" + loaderWeakHashMap.size());
            }
            return result;            
        
        } catch (final Throwable e) {
            // Any failure in the boot-delegation patch is logged, and the parent-loader fallback
            // below is tried.
            BTMLog.logger.info("patchOSGiFelix - Catch Block due to: " + e);
            
        }     
        
        
        try {
            // Fallback: sets the parent of the wiring's m_classLoader to the system class loader,
            // so parent delegation reaches the application class path. If wiring is null, getClass
            // throws, the catch logs it, and the method returns false.
            final Field parentOwnerFld = wiring.getClass().getDeclaredField("m_classLoader");
            parentOwnerFld.setAccessible(true);

            final ClassLoader parentOwner = (ClassLoader) parentOwnerFld.get(wiring);

            if (loader != null) {
                final Field lParentField = ClassLoader.class.getDeclaredField("parent");
                lParentField.setAccessible(true);
                lParentField.set(parentOwner, ClassLoader.getSystemClassLoader()); // make parent common
            }

            final boolean result = checkAgentCanBeLoaded(loader);
            if (result) {
                loaderWeakHashMap.put(loader, Boolean.TRUE);
                BTMLog.logger.info("Size of loaderWeakHashMap 2 :" + loaderWeakHashMap.size());
            }
            return result;
		} catch (final Throwable e) {
			BTMLog.logger.error("Problem trying to patch OSGi (Felix) System Packages:{} ", e);
		}

        return false;
    }


	/**
	 * Patches the Equinox container's boot delegation stems to include the "com.eg." package.
	 */
	public static boolean patchOSGiForEquinox(final ClassLoader loader) {

		BTMLog.logger.debug("Inside patchOSGiForEquinox : " + loader);

		// Same fast path as the Felix patch.
		if (loaderWeakHashMap.containsKey(loader)) {
			try {
				final boolean result = checkAgentCanBeLoaded(loader);
				BTMLog.logger.info("patchOSGiFelix - loaderWeakHashMap contains {} & Result {}", loader, result);
				if (result) {
					return true;
				}
			} catch (final Throwable e) {
				// ignore as this is just performance check to return fast
			}
		}

		try {

			// Equinox internals are reached as loader.getBundleLoader(), then its container field,
			// then bootDelegationStems.
			final Object bndlLoader = ReflectionUtil.invoke(loader, "getBundleLoader");
			final Object bundleContainer = ReflectionUtil.invokeProperty(bndlLoader, "container", false);
			final Object bootStems = ReflectionUtil.invokeProperty(bundleContainer, "bootDelegationStems", false);
			
			
			// This first pass only returns early when "com.eg." is present, and its exceptions are
			// ignored. Equinox stems are matched with the trailing dot, unlike the Felix "com.eg".
			if (bootStems != null)
			{
				final String[] packages = (String[]) bootStems;
				try {
					for (int i = 0; i < packages.length; i++) {
						final String fp = packages[i];
						if (fp != null) {
							if (fp.equals("com.eg.")) {
								return true;
							}
						}
					}
				} catch (final Exception ee) {
					// Ignore Exception
				}
			}
			
			// Same FINAL clearing as in the Felix patch. The field is read again directly, so the
			// write goes to the same field that was read.
			final Field modifiers = Field.class.getDeclaredField("modifiers");
			modifiers.setAccessible(true);
			
			final Field	bootDelegationStemsField = bundleContainer.getClass().getDeclaredField("bootDelegationStems");
			bootDelegationStemsField.setAccessible(true);
        	modifiers.setInt(bootDelegationStemsField, bootDelegationStemsField.getModifiers() & ~Modifier.FINAL);
            final Object fldObject = bootDelegationStemsField.get(bundleContainer);
            String[] packages = null;
            
            if (fldObject != null)
            { 
            	packages = (String[]) fldObject;
            	for (int i = 0; i < packages.length; i++) {
            		final String fp = packages[i];
            		if (fp != null) {
                		if (fp.equals("com.eg.")) {
                			return true;
                		}            			
            		}
            	}
            	
            }
            else 
            {
				packages = new String[0];
			}

            // One stem is appended. Example: three stems become four, with "com.eg." at index 3.
            final String[] newPackages = new String[packages.length + 1];
            
            for (int i = 0; i < packages.length; i++) {
                newPackages[i] = packages[i];
            }
            
            newPackages[packages.length] = "com.eg.";
            bootDelegationStemsField.set(bundleContainer , newPackages);
            
            modifiers.setInt(bootDelegationStemsField, bootDelegationStemsField.getModifiers() | Modifier.FINAL);
            modifiers.setAccessible(false);
            bootDelegationStemsField.setAccessible(false);
			
			// Only a loader that can then load the agent class is cached; any Throwable is logged
			// and returns false.
			final boolean result = checkAgentCanBeLoaded(loader);
			if (result) {
				loaderWeakHashMap.put(loader, Boolean.TRUE);
				BTMLog.logger.info("Size of loaderWeakHashMap 2 :" + loaderWeakHashMap.size());
			}
			return result;
		} catch (final Throwable e) {
			BTMLog.logger.error("Error patching class EquinoxContainer: {}", e);
		}

		return false;
	}

}
