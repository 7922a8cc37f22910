package com.eg.agent.attach;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * The Java 9+ twin of ReflectionUtil8: Field.modifiers can no longer be changed there, so the
 * static final field is written through sun.misc.Unsafe.
 */
public class ReflectionUtil9 {

	public static void setStaticFinalField(Field field, Object value) throws NoSuchFieldException, IllegalAccessException {
		Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Unsafe unsafe = (Unsafe) unsafeField.get(null);
		unsafe.putObjectVolatile(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
	}
}
