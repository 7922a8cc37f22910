/*
 * Wraps every method of the SAP JCo client class in the client advice adapter while the class is
 * rewritten through ASM; methods of any other class pass through unchanged. visit sets isSapClient
 * from className and visitMethod reads it, so visit must come first.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.SAPClientMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the SAPClientMethodAdviceAdapter to client classes
 * @see SAPClientMethodAdviceAdapter
 *
 */
public class SAPClassVisitor extends EgBaseClassVisitor {
    
	private boolean isSapClient = false;
	
	public SAPClassVisitor() {
		super(ASM7);		
    }
	
	@Override
    public void visit(final int version, final int ib, final String name,
            final String arg2, final String arg3, final String[] arg4) {
        
        // This is an exact match on the internal class name, where the dollar sign separates the
        // nested class Client from JCO; subclasses do not match.
        if (className.equals("com/sap/mw/jco/JCO$Client")) {
			isSapClient = true;
		}
           
        if (cv != null) {
            cv.visit(version, ib, name, arg2, arg3, arg4);
        }
    }	
    
    @Override
    public MethodVisitor visitMethod(final int access, final String name,
            final String desc, final String signature, final String[] exceptions) {
         MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
         
         // Don't instrument native or abstract methods
         if ((access & ACC_NATIVE) != 0 || (access & ACC_ABSTRACT) != 0) {
			return mv;
		}         
         if (name.equals("<clinit>") || name.equals("<init>") ) {
			return mv;
		}
        
         // In the client class, this wraps every method that has a body, including names
         // containing a dollar sign.
         if (mv != null && isSapClient) { 			  
				 mv = new SAPClientMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);					 			 
         }
		return mv;
    }

}
