/*
 * Wraps web service entry methods while a class is rewritten through ASM. A method is wrapped only
 * when it has a body, is not a constructor or static initializer, has no dollar sign after its
 * first character, and is named invoke, call or handleMessage.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EgWebServiceMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the Web Service Method Advice Adaptor to web service classes
 * @see EgWebServiceMethodAdviceAdapter
 *
 */
public class EgWebServiceClassVisitor extends EgBaseClassVisitor {	
	   
	public EgWebServiceClassVisitor() {
        super(ASM7);
    }
    
    @Override
    public MethodVisitor visitMethod(final int access, final String name,
            final String desc, final String signature, final String[] exceptions) {
         MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);         
         
         // Don't instrument native or abstract methods
         if ( ( (access & ACC_NATIVE) != 0 ) || ( (access & ACC_ABSTRACT) != 0 ) ) {
			return mv;
		}
    	 
    	 int used = name.indexOf("$");
    	 if (name.equals("<clinit>") || name.equals("<init>") || used>0 ) {
    			return mv;
    	 }
         
         if (mv != null) {   
        	 // The descriptor is not checked, so every overload of these three names is wrapped.
        	 if ( "invoke".equals(name) || "call".equals(name) || "handleMessage".equals(name) ) { 
				 mv = new EgWebServiceMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion); 	
        	 }
         }
		return mv;
    }

}
