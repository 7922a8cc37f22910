/*
 * Instruments a servlet response method with ASM so that RootTracer sees status changes and the
 * writer or stream the method hands out. Each constructor sets at most one of four flags, chosen
 * from the name and descriptor or from a type code. onMethodEnter reports sendError and setStatus
 * with their arguments, and onFinally passes the object that getWriter or getOutputStream is about
 * to return. visitCode opens a catch-all range; visitMaxs closes it with a handler that runs
 * onFinally for the throw path and then rethrows.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Instruments javax.servlet.http.HttpServletResponse implementations.
 * 
 * sendError / setStatus : reported to the tracer on method entry.
 * getWriter / getOutputStream : the returned instance is handed to the tracer on normal exit.
 */

public class EgServletResponseAdviceAdapter extends AdviceAdapter {
	
	private String methodName;
	private String className;
	private String description;

	private boolean isSendError = false;
	private boolean isSetStatus = false;
	private boolean isGetWriter = false;
	private boolean isGetOutputStream = false;
	
	//SENDERROR / SETSTATUS RESULT FLAG
	private int okFlag = 0; 	
	
	//sendError / setStatus descriptors
	private static final String DESC1 = "(ILjava/lang/String;)V";
	private static final String DESC2 = "(I)V";
	
    
    Label startFinally = new Label();

	public EgServletResponseAdviceAdapter(final int access, final MethodVisitor mv, final String name, final String desc, String className, int order) {
		super(Opcodes.ASM7, mv, access, name, desc);
		
		// newLocal gives okFlag a slot of its own, apart from the arguments, so storing the tracer
		// result cannot overwrite a parameter.
		this.okFlag = newLocal(Type.BOOLEAN_TYPE);
		
		this.className = className;
		this.methodName = name;
		this.description = desc;
		
		if(methodName.equals("sendError")) {
			// sendError(int, String) matches DESC1 and sendError(int) matches DESC2. Any other
			// descriptor leaves both flags false, so the method gets no tracer call.
			if(desc.equals(DESC1) || desc.equals(DESC2)) {
				isSendError = true;
			}
			
		} else if(methodName.equals("setStatus")) {
			if(desc.equals(DESC1) || desc.equals(DESC2)) {
				isSetStatus = true;
			}
		} 
		
        BTMLog.debugLogger.info(" [ServletResponse MethodAdviceAdapter]  : {} \t : {} \t : {} ", className ,methodName, desc);
	}
	
	public EgServletResponseAdviceAdapter(final int access, final MethodVisitor mv, final String name, final String desc, String className, int order, int type) {
		super(Opcodes.ASM7, mv, access, name, desc);
		
		this.okFlag = newLocal(Type.BOOLEAN_TYPE);
		
		this.className = className;
		this.methodName = name;
		this.description = desc;
		
		// Type 1 selects getWriter and type 2 selects getOutputStream; any other value selects
		// neither.
		if(type == 1) {
			isGetWriter = true;
		} else if(type == 2) {
			isGetOutputStream = true;
		}
		
        BTMLog.debugLogger.info(" [ServletResponse MethodAdviceAdapter] : {} \t : {} \t : {} \t : {}", className ,methodName, desc, type);
	}
	
    @Override public void visitCode() {
        super.visitCode();
        
        // For methods other than constructors, AdviceAdapter calls onMethodEnter inside
        // super.visitCode(). This label therefore follows the entry call, and the catch-all range
        // covers only the original body.
        mv.visitLabel(startFinally);
    }
    
	@Override protected void onMethodEnter() {
		if(isSendError || isSetStatus) {
			
			mv.visitInsn(Opcodes.ICONST_0);		
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
	    	mv.visitVarInsn(ALOAD, 0); //this
	    	mv.visitVarInsn(ILOAD, 1); //ERROR CODE
	    	// Slot 1 holds the int code in both forms, but only DESC1 has the message in slot 2.
	    	// The other form pushes a constant instead, so responseMethodBegin still gets the
	    	// seven arguments its descriptor expects.
	    	if(description.equals(DESC1)) {
	    		mv.visitVarInsn(ALOAD, 2); //MESSAGE
	    	} else {
	    		mv.visitLdcInsn(""); //EMPTY MESSAGE
	    	}

	    	mv.visitLdcInsn(className);
	    	mv.visitLdcInsn(methodName);
	    	mv.visitLdcInsn(description);
	    	mv.visitLdcInsn("HTTP_RESPONSE"); //DESCRIPTION
	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "responseMethodBegin", "(Ljava/lang/Object;ILjava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
	    	mv.visitVarInsn(ISTORE, okFlag);
	    	
		}
    }
	
    @Override protected void onMethodExit(int opcode) {
    	
    	// Throw instructions inside the range are already caught by the handler from visitMaxs.
    	// Calling onFinally here as well would emit the throw-path code a second time.
    	if(opcode != ATHROW) {
    		onFinally(opcode);
		}
    }
	
    @Override public void visitMaxs(int maxStack, int maxLocals) {
        Label endFinally = new Label();
        // A null type makes this entry catch every Throwable from startFinally to here. The
        // handler finds only the exception on the stack, adds the throw-path code and rethrows the
        // same object.
        mv.visitTryCatchBlock(startFinally , endFinally , endFinally, null);
        mv.visitLabel(endFinally);
        onFinally(ATHROW);
        mv.visitInsn(ATHROW);
        mv.visitMaxs(maxStack + 4, maxLocals);
    }
    
    private void onFinally(int opcode) {
    	
    	if(isGetWriter) {
    		if(opcode != ATHROW) {
    			
    			// onMethodExit runs just before ARETURN, with the result on top of the stack. DUP
    			// hands the tracer a copy and leaves the original to be returned.
    			mv.visitInsn(DUP); //writerInstance
    			
    	    	mv.visitLdcInsn(className);
    	    	mv.visitLdcInsn(methodName);
    	    	mv.visitLdcInsn(description);
    	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "getWriterMethodEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
    	    	
    		}
    	} else if(isGetOutputStream) {
    		if(opcode != ATHROW) {
    			
    			mv.visitInsn(DUP); //OutPutInstance
    			
    			mv.visitLdcInsn(className);
    	    	mv.visitLdcInsn(methodName);
    	    	mv.visitLdcInsn(description);
    	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "getOutputStreamMethodEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
    		}
    	}
    	
	}
}
