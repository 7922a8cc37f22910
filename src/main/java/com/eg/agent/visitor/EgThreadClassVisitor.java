/*
 * Wraps thread methods in the thread advice adapter while a class is rewritten through ASM. In
 * java/lang/Thread itself, only the three name and descriptor pairs in MethodMapping are wrapped.
 * In any other class, every method is wrapped if it has a body, is not a constructor or static
 * initializer, and has no dollar sign after its first character.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EgThreadMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.HashMap;

/**
 * 
 * Adds the Thread Method Advice Adapter to configured Methods in Thread
 *
 */
public class EgThreadClassVisitor extends EgBaseClassVisitor{
	/**
	 * Maps each method name to the single descriptor that is instrumented for it in
	 * java/lang/Thread.
	 */
	private static final HashMap<String, String> MethodMapping = new HashMap<String, String>(3);
	
	static{
		MethodMapping.put("run", "()V");
		MethodMapping.put("join", "(J)V");
		MethodMapping.put("start", "()V");
	}
	
	public EgThreadClassVisitor() {
		super(ASM7);
	}	
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		
		// Don't instrument native or abstract methods
		if ((access & ACC_NATIVE) != 0 || (access & ACC_ABSTRACT) != 0) {
			return mv;
		}
		
		if (name.equals("<clinit>") || name.equals("<init>") || name.indexOf("$")>0 ) {
			return mv;
		}
		
		if (mv != null) {
			// In java/lang/Thread only instrument the mapped methods.
			if (className.equals("java/lang/Thread")) {
				// Both name and descriptor must match, so join(J)V is wrapped but join()V and
				// join(JI)V are not.
				if (MethodMapping.containsKey(name) && MethodMapping.get(name).equals(desc)){
					mv = new EgThreadMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
				}
			}else{
				mv = new EgThreadMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);				

			}
		}
		return mv;
	}
}
