package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Adapter for the SAP JCo client. Only execute with the eight-parameter descriptor below gets
 * entry and exit advice, but every visited method gets the catch-all handler.
 */
public class SAPClientMethodAdviceAdapter extends AdviceAdapter {
	
	private String methodName;
	private String className;
	private String description;
	
	private int okFlag;
	
	private boolean isExecute = false;
	
	// execute
    private static final String JCO_CLIENT_EXECUTE_METHOD14_DESC = "(Ljava/lang/String;Lcom/sap/mw/jco/JCO$ParameterList;Lcom/sap/mw/jco/JCO$ParameterList;Lcom/sap/mw/jco/JCO$ParameterList;Lcom/sap/mw/jco/JCO$ParameterList;Ljava/lang/String;Ljava/lang/String;I)V";


    // Label to mark the start of the try block
    Label startFinally = new Label();
	
	public SAPClientMethodAdviceAdapter(int access, MethodVisitor mv, String methodName, String description,
			String className, int Version){
		super(Opcodes.ASM7, mv, access, methodName, description);
		this.okFlag = newLocal(Type.BOOLEAN_TYPE);
		this.className = className;
		this.methodName = methodName;
		this.description = description;
		
		if (this.methodName.equals("execute") ) {
			if(this.description.equals(JCO_CLIENT_EXECUTE_METHOD14_DESC) ) {
				isExecute = true;
			}
		} 
		
		BTMLog.debugLogger.info( " [SAP MethodAdviceAdapter] : {} \t : {} \t : {} ", className, methodName, description);

		
	}
	
	@Override
    public void visitCode() {
        super.visitCode();
        // Mark starting point of method code.
        mv.visitLabel(startFinally);
    }
	
	@Override
	protected void onMethodEnter() {
		if (isExecute)	{
			// Code to run on method enter
			
			// int okFlag = false
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
			//# okFlag = com.eg.agent.trace.RootTracer.sapConnectMethodBegin ( [this] , [arg1] , [className] , [methodName] , [description] );
			mv.visitVarInsn(Opcodes.ALOAD, 0);
	    	// Slot 0 holds this and slot 1 the first parameter, a String in the matched
	    	// descriptor. These fill the Object and first String parameters of
	    	// sapConnectMethodBegin.
	    	mv.visitVarInsn(Opcodes.ALOAD, 1);
		      
	    	
	    	mv.visitLdcInsn(className); // 클래스명
		    mv.visitLdcInsn(methodName); // 메소드명
		    mv.visitLdcInsn(description);
		      
		    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "sapConnectMethodBegin", 
	    			"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false );
	    	// The returned boolean replaces the initial false and is passed to recordPOJOException
	    	// and methodEnd on every exit.
	    	mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		}
	}
	
	@Override
	protected void onMethodExit(int opcode) {
		if (opcode != Opcodes.ATHROW) {
			onFinally(opcode);
		}
	}
	
	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
        // User our mark for the start of the try block and the mark we left for the finally block
        // to indicate that we should catch various exceptions ( null for the exception types) 
        // and execute the following block.
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        // Place our mark to indicate the start of the finally block.
        mv.visitLabel(endFinally);
        onFinally(Opcodes.ATHROW);
        mv.visitInsn(Opcodes.ATHROW);
        // Indicate that we added four extra items to the stack
        mv.visitMaxs(maxStack + 4, maxLocals);    
	}
	
	private void onFinally(int opcode) {
		// On the exception path, the DUP keeps a second reference to the caught exception.
		// recordPOJOException consumes one copy, and the rethrow in visitMaxs uses the other.
		if (isExecute) {
			// Code to run on method exit
			if (opcode == Opcodes.ATHROW) {
				//# com.eg.agent.trace.RootTracer.recordPOJOException ( ex , [className] , [methodName] , [description] , [okFlag] );
				mv.visitInsn(Opcodes.DUP);	
	    		mv.visitLdcInsn(className); // 클래스명
			    mv.visitLdcInsn(methodName); // 메소드명
			    mv.visitLdcInsn(description);
			    mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", 
			    			"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false );
			}
			
			//# com.eg.agent.trace.RootTracer.methodEnd ( [className] , [methodName] , [description] , [okFlag] , [opcode] );
			mv.visitLdcInsn(className); // 클래스명
		    mv.visitLdcInsn(methodName); // 메소드명
		    mv.visitLdcInsn(description);
		    mv.visitVarInsn(Opcodes.ILOAD, okFlag);
		    // Pushes the exit opcode as an int constant: RETURN for a normal exit of this void
		    // method, ATHROW when called from the handler.
		    mv.visitLdcInsn(opcode);
		    // methodEnd returns void and consumes only its own arguments, so the stack beneath is
		    // left as it was for the following return or rethrow.
		    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd", 
		    			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false );
		}
	}
}
