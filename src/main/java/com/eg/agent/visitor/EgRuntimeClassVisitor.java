/*
 * Assigns a match type from the class and method being visited and wraps the method in the runtime
 * adapter with it; methods that match none of the three cases come back unchanged.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EgRuntimeMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the runtime advice adapter to Runtime.exec(String[], String[], File) (match type 0),
 * ProcessBuilder.start() (1) and the process's waitFor (2).
 */
public class EgRuntimeClassVisitor extends EgBaseClassVisitor {

	public EgRuntimeClassVisitor() {
		super(ASM7);
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		int matchType = -1;
		if (className.equals("java/lang/Runtime") && name.equals("exec")
				&& desc.equals("([Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;")) {
			matchType = 0;
		} else if (className.equals("java/lang/ProcessBuilder") && name.equals("start") && desc.equals("()Ljava/lang/Process;")) {
			matchType = 1;
		} else if (name.equals("waitFor") && !className.equals("java/lang/Runtime") && !className.equals("java/lang/ProcessBuilder")) {
			matchType = 2;
		}
		if (matchType < 0) {
			return mv;
		}
		return new EgRuntimeMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion, matchType);
	}
}
