package com.eg.agent.attach;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers used to reach into the OSGi frameworks' private state on attach.
 */
public class ReflectionUtil {

	/**
	 * Reads the named field, declared in the target's class or one of its superclasses, whatever
	 * its access. With isStatic the field is read as a static one.
	 */
	public static Object invokeProperty(Object target, String fieldName, boolean isStatic) throws Exception {
		Class<?> clazz = target.getClass();
		while (clazz != null) {
			try {
				Field field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(isStatic ? null : target);
			} catch (NoSuchFieldException e) {
				clazz = clazz.getSuperclass();
			}
		}
		throw new NoSuchFieldException(fieldName);
	}

	/**
	 * Calls the named no-argument method, declared in the target's class or one of its
	 * superclasses, whatever its access.
	 */
	public static Object invoke(Object target, String methodName) throws Exception {
		Class<?> clazz = target.getClass();
		while (clazz != null) {
			try {
				Method method = clazz.getDeclaredMethod(methodName);
				method.setAccessible(true);
				return method.invoke(target);
			} catch (NoSuchMethodException e) {
				clazz = clazz.getSuperclass();
			}
		}
		throw new NoSuchMethodException(methodName);
	}
}
