/*
 * Writes a value into a static final field. It clears FINAL via Field.modifiers, obtains an
 * accessor from sun.reflect.ReflectionFactory's newFieldAccessor, and calls that accessor's set
 * with a null target because the field is static.
 */
package com.eg.agent.attach;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import sun.reflect.ReflectionFactory;

public class ReflectionUtil8 {
	
	private static final ReflectionFactory reflection = ReflectionFactory.getReflectionFactory();

    public static void setStaticFinalField(Field field, Object value) throws NoSuchFieldException, IllegalAccessException {
        field.setAccessible(true);

        Field modifiersField = Field.class.getDeclaredField("modifiers");
        modifiersField.setAccessible(true);
        // Modifiers are read through the modifiers field itself and only the FINAL bit is cleared;
        // the bit is not restored afterwards.
        int mod = modifiersField.getInt(field);
        mod &= ~Modifier.FINAL;
        modifiersField.setInt(field, mod);

        try {            
            
        	// Write the static field through a field accessor from sun.reflect.ReflectionFactory
            Method ffaMethod = reflection.getClass().getDeclaredMethod("newFieldAccessor", Field.class, boolean.class);
            ffaMethod.setAccessible(true);        	
            
            Object ffa = ffaMethod.invoke(reflection, field, true);
            
            if (ffa != null) {
            	
                Method setMethod = ffa.getClass().getDeclaredMethod("set", Object.class, Object.class);
                setMethod.setAccessible(true);
                setMethod.invoke(ffa, null, value);
            }
        } catch (Throwable e) {
            // Failures in the accessor step are printed to standard error and not rethrown; only
            // the lookups before this block can throw to the caller.
            e.printStackTrace();
        }

    }
	
	
	
}
