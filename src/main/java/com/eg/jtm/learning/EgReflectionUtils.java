/*
 * Records a learned method, then sets to true any static field whose name matches the method's
 * plain description.
 */
package com.eg.jtm.learning;

import com.eg.jtm.BTMUtils;

import java.lang.reflect.Field;

/*
 * All utility methods to learn
 * 
 */

public class EgReflectionUtils {

	public static void setBoolean(String className, String methodname, String desc) {
		try {
			// Done before the class lookup, so the method is recorded even if the class cannot be
			// loaded or has no matching field.
			EgJAXBContext.addLearnedMethod(className, methodname, desc);
			className = className.replace("/", ".");
			methodname = BTMUtils.getPlainDescription(methodname, desc);
			Field[] field = null;
			Class<?> cls = null;

			try {
				cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
			} catch (ClassNotFoundException e) {
				// ignore and return
				return;
			}
			field = cls.getDeclaredFields();
			for (int index = 0; index < field.length; index++) {
				Field field1 = (Field) field[index];
				field1.setAccessible(true);
				if (field1.getName().equals(methodname)) {
					// A null target suits static fields only; any failure is swallowed by the
					// outer catch.
					field1.set(null, new Boolean(true));
				}
			}
		} catch (Throwable T) {
			// ignore and return
		}
	}

}
