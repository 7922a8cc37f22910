/*
 * Reports a wrapped method to the tracer as a top-level entry point, with no filtering of its own:
 * every method handed to this adapter gets the same code. On entry it zeroes okFlag, then passes
 * this, argument slots 1 and 2, the three names, staticVariableName and a "STRUTS" label to
 * topComponentMethodBegin, and keeps the boolean it returns. Normal returns reach onFinally
 * through onMethodExit. Any Throwable in the body lands in the catch-all handler added by
 * visitMaxs, which calls recordEntryPointException and topComponentMethodEnd before rethrowing.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgStructsMethodAdviceAdapter extends AdviceAdapter {
	
	private String methodName; 
	private String className; 
	private String description;

	private String staticVariableName = "";
	
	private int okFlag = 0; 	
    Label startFinally = new Label();

	public EgStructsMethodAdviceAdapter(final int access, final MethodVisitor mv, final String name, final String desc, String className, int order) { 
		super(Opcodes.ASM7, mv, access, name, desc);
		
		this.okFlag = newLocal(Type.BOOLEAN_TYPE);
		
		this.className = className;
		this.methodName = name;
		this.description = desc;
		
        BTMLog.debugLogger.info("[Structs MethodAdviceAdapter]  : {} \t : {} \t : {} ", className ,methodName, desc);
	}
	
    @Override public void visitCode() {
        super.visitCode();
        
        mv.visitLabel(startFinally);
    }
	
	@Override protected void onMethodEnter() {
		
		mv.visitInsn(Opcodes.ICONST_0);		
		mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		
    	// Loading slots 0 to 2 as references requires an instance method whose first two
    	// parameters are objects. A static method, or a primitive in those slots, would fail
    	// bytecode verification.
    	mv.visitVarInsn(ALOAD, 0); //this
    	mv.visitVarInsn(ALOAD, 1); //HttpServletRequest
    	mv.visitVarInsn(ALOAD, 2); //HttpServletResponse
    	
    	mv.visitLdcInsn(className); //CLASS_NAME
    	mv.visitLdcInsn(methodName); //METHOD_NAME
    	mv.visitLdcInsn(description); //METHOD_DESC
    	mv.visitLdcInsn(staticVariableName);
    	mv.visitLdcInsn("STRUTS"); //DESCRIPTION
    	
    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "topComponentMethodBegin", 
    			"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
    	mv.visitVarInsn(ISTORE, okFlag);
	}
	
	
    @Override protected void onMethodExit(int opcode) {
    	
    	if(opcode != ATHROW) {
    		onFinally(opcode);
		}
    }
	
    @Override public void visitMaxs(int maxStack, int maxLocals) {
        Label endFinally = new Label();
        mv.visitTryCatchBlock(startFinally , endFinally , endFinally, null);
        mv.visitLabel(endFinally);
        onFinally(ATHROW);
        mv.visitInsn(ATHROW);
        mv.visitMaxs(maxStack + 4, maxLocals);
    }
    
    private void onFinally(int opcode) {
		// On the handler path the throwable is duplicated: one copy feeds
		// recordEntryPointException, and the other stays beneath for the rethrow.
		if(opcode == ATHROW) {
			//METHOD EXCEPTION EVENT
			mv.visitInsn(DUP); //THROWABLE
			
	    	mv.visitLdcInsn(className);
	    	mv.visitLdcInsn(methodName);
	    	mv.visitLdcInsn(description);
	    	mv.visitVarInsn(ILOAD, okFlag);

	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
		}
		
    	mv.visitVarInsn(ALOAD, 0); //this
    	mv.visitVarInsn(ALOAD, 1); //HttpServletRequest
    	mv.visitVarInsn(ALOAD, 2); //HttpServletResponse
    	
    	mv.visitLdcInsn(className); //CLASS_NAME
    	mv.visitLdcInsn(methodName); //METHOD_NAME
    	mv.visitLdcInsn(description); //METHOD_DESC
    	mv.visitLdcInsn(staticVariableName);
    	mv.visitVarInsn(ILOAD, okFlag);
    	
    	// The opcode is whichever return instruction ends the method, or ATHROW (191) from the
    	// handler. Any return value stays on the stack beneath these pushes.
    	mv.visitLdcInsn(opcode);
    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "topComponentMethodEnd", 
    			"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
	}
}
