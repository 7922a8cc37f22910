package com.eg.agent.visitor;

import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassWriter;
import com.eg.org.objectweb.asm.Opcodes;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * A ClassWriter whose frame computation finds the common superclass of two types by reading
 * their class files through the loader of the class being transformed, without loading them.
 */
public class EgByteCodeWriter extends ClassWriter {

	private static final String OBJECT = "java/lang/Object";

	private final ClassLoader loader;

	public EgByteCodeWriter(ClassReader classReader, ClassLoader loader, int flags) {
		super(classReader, flags);
		this.loader = loader;
	}

	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		ArrayList<String> supers1 = superClasses(type1);
		ArrayList<String> supers2 = superClasses(type2);
		if (supers1 != null && supers2 != null) {
			for (String superClass : supers2) {
				if (supers1.contains(superClass)) {
					return superClass;
				}
			}
		}
		return OBJECT;
	}

	/**
	 * The type and its superclasses in order; null when the type is an interface.
	 */
	private ArrayList<String> superClasses(String type) {
		ArrayList<String> supers = new ArrayList<String>();
		while (type != null) {
			ClassReader reader = read(type);
			if (supers.isEmpty() && (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
				return null;
			}
			supers.add(type);
			type = reader.getSuperName();
		}
		return supers;
	}

	private ClassReader read(String type) {
		String resource = type + ".class";
		try {
			InputStream in = loader != null ? loader.getResourceAsStream(resource) : null;
			if (in == null) {
				in = ClassLoader.getSystemResourceAsStream(resource);
			}
			if (in == null) {
				throw new TypeNotPresentException(type, null);
			}
			try {
				return new ClassReader(in);
			} finally {
				in.close();
			}
		} catch (java.io.IOException e) {
			throw new TypeNotPresentException(type, e);
		}
	}
}
