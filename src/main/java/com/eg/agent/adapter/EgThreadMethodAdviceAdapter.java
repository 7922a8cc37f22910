/*
 * Injects thread and method tracing calls, with the constructor choosing one role per method. A
 * non-static run()V and a start()V on any class, plus join(long) on java/lang/Thread itself, get
 * their own begin and end calls on RootTracer. Any other method of a class other than
 * java/lang/Thread is reported as a plain method through pojoMethodBegin and pojoMethodEnd. The
 * begin call's boolean is kept in okFlag, and every exit, normal or thrown, passes okFlag and the
 * exit opcode to the matching end call. Remaining java/lang/Thread methods get only a catch-all
 * handler that rethrows.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/*
 * Instruments thread methods: run(), start() and, on java/lang/Thread itself, join(long).
 * Methods of other classes are tracked as POJO methods.
 */

public class EgThreadMethodAdviceAdapter extends AdviceAdapter {
	
	private String methodName;
	private String className;
	private String description;
	
	/**
	 * These flags are checked in the order run, start, join, then trackPojo. For example, run()V
	 * in a class MyTask sets both runMethod and trackPojo, but the else-if chains mean only the
	 * thread calls are emitted.
	 */
	private boolean runMethod;
	private boolean startMethod;
	private boolean trackPojo;
	private boolean isJoinMethod;
	
	private static final String RUN_METHOD_DESC = "()V";
	private static final String START_METHOD_DESC = "()V";

	private static final String JOIN_METHOD2_DESC = "(J)V";
	
	
	/**
	 * Holds the slot index from newLocal and is shared by the entry code, the normal-exit code and
	 * the handler code.
	 */
	private int okFlag = 0;
    Label startFinally = new Label();

	public EgThreadMethodAdviceAdapter(final int access, final MethodVisitor mv, final String name, final String desc, String className, int order) {
		super(Opcodes.ASM7, mv, access, name, desc);
		
		this.okFlag = newLocal(Type.BOOLEAN_TYPE);
		
		this.className = className;
		this.methodName = name;
		this.description = desc;
		
		runMethod = false;
		startMethod = false;
		isJoinMethod = false;
		
		boolean isMethodHit = false;
		
		//TRACE - OR NOT
		if(this.methodName.equals("run") && this.description.equals(RUN_METHOD_DESC) && (access & Opcodes.ACC_STATIC) == 0) {
			runMethod = true;
			isMethodHit = true;
			
		} else if(this.methodName.equals("start") && this.description.equals(START_METHOD_DESC)) {
			startMethod = true;
			isMethodHit = true;
		}
		
		//TRACK POJO
		if(className.equals("java/lang/Thread")) {
			trackPojo = false; //EXTERNAL CLASS 
			
			//EXCEPTION
			if(this.methodName.equals("join") && this.description.equals(JOIN_METHOD2_DESC)) {
				isJoinMethod = true; //TRACE
				isMethodHit = true;
			}
			
		} else {
			trackPojo = true;
		}
		
		if(trackPojo) {
			BTMLog.debugLogger.info(" [EgThread MethodAdviceAdapter ] : {} \t : {} \t : {} \t  Loader : {} ", className ,methodName, desc, this.className.getClass().getClassLoader());
		}  else if(isMethodHit){
			BTMLog.debugLogger.info(" [EgThread MethodAdviceAdapter ] : {} \t : {} \t : {} \t  Loader : {} ", className ,methodName, desc, this.className.getClass().getClassLoader());
		}
	}
	
    /**
     * The catch-all range starts at the end of onMethodEnter(), so the entry call stays outside it
     * and okFlag is set before the handler can read it.
     */
    @Override public void visitCode() {
        super.visitCode();
    }
	
	/**
	 * Each branch zeroes okFlag and then stores the begin call's result in it. Only run and start
	 * pass this; join and plain methods are reported by names alone.
	 */
	@Override protected void onMethodEnter() {
		if(runMethod) {
			
			mv.visitInsn(Opcodes.ICONST_0);		
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
	    	mv.visitVarInsn(ALOAD, 0); //this
	    	mv.visitLdcInsn(className); //CLASS_NAME
	    	mv.visitLdcInsn(methodName); //METHOD_NAME
	    	mv.visitLdcInsn(description); //METHOD_DESC
	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "threadRunMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
	    	mv.visitVarInsn(ISTORE, okFlag);
	    	
		} else if(startMethod) {
			
			mv.visitInsn(Opcodes.ICONST_0);		
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
	    	mv.visitVarInsn(ALOAD, 0); //this
	    	mv.visitLdcInsn(className); //CLASS_NAME
	    	mv.visitLdcInsn(methodName); //METHOD_NAME
	    	mv.visitLdcInsn(description); //METHOD_DESC
	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "threadStartMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
	    	mv.visitVarInsn(ISTORE, okFlag);
	    	
		} else if(isJoinMethod) {
			
			mv.visitInsn(Opcodes.ICONST_0);		
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
			mv.visitLdcInsn(className); //CLASS_NAME
	    	mv.visitLdcInsn(methodName); //METHOD_NAME
	    	mv.visitLdcInsn(description); //METHOD_DESC
	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "threadJoinMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
	    	mv.visitVarInsn(ISTORE, okFlag);
	    	
		} else if(trackPojo) {
			
			mv.visitInsn(Opcodes.ICONST_0);		
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
	    	mv.visitLdcInsn(className); //CLASS_NAME
	    	mv.visitLdcInsn(methodName); //METHOD_NAME
	    	mv.visitLdcInsn(description); //METHOD_DESC
			
	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
	    	mv.visitVarInsn(ISTORE, okFlag);
		}
		// The label is emitted after whichever branch ran, or none. Every method, including one
		// that gets no tracer calls, therefore has a range that starts after the entry code.
		mv.visitLabel(startFinally);
	}
	
    @Override protected void onMethodExit(int opcode) {
    	
    	if(opcode != ATHROW) {
    		onFinally(opcode);
		}
    }
	
    @Override public void visitMaxs(int maxStack, int maxLocals) {
        Label endFinally = new Label();
        // This catches any Throwable from startFinally to here, adds the throw-path code via
        // onFinally(ATHROW), and rethrows the same object.
        mv.visitTryCatchBlock(startFinally , endFinally , endFinally, null);
        mv.visitLabel(endFinally);
        onFinally(ATHROW);
        mv.visitInsn(ATHROW);
        mv.visitMaxs(maxStack + 4, maxLocals);
    }
    
    private void onFinally(int opcode) {
    	if(runMethod) {
			
			// Failures in run() go to recordEntryPointException, while start, join and plain
			// methods use recordPOJOException.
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
	    	mv.visitLdcInsn(className); //CLASS_NAME
	    	mv.visitLdcInsn(methodName); //METHOD_NAME
	    	mv.visitLdcInsn(description); //METHOD_DESC
	    	mv.visitVarInsn(ILOAD, okFlag);
	    	
	    	// run() is void, so the opcode is RETURN (177) on a normal exit and ATHROW (191) from
	    	// the handler.
	    	mv.visitLdcInsn(opcode);
	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "threadRunMethodEnd", 
	    			"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
		
	    	
    	} else if(startMethod) {
			
			if(opcode == ATHROW) {
    			//METHOD EXCEPTION EVENT
    			mv.visitInsn(DUP); //THROWABLE
    			
    	    	mv.visitLdcInsn(className);
    	    	mv.visitLdcInsn(methodName);
    	    	mv.visitLdcInsn(description);
    	    	mv.visitVarInsn(ILOAD, okFlag);

    	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
    		}
			
	    	// start closes through the general methodEnd and passes names only, without this.
	    	mv.visitLdcInsn(className); //CLASS_NAME
	    	mv.visitLdcInsn(methodName); //METHOD_NAME
	    	mv.visitLdcInsn(description); //METHOD_DESC
	    	mv.visitVarInsn(ILOAD, okFlag);
	    	
	    	mv.visitLdcInsn(opcode);
	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd", 
	    			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
			
		}  else if(isJoinMethod) {
			
			if(opcode == ATHROW) {
    			//METHOD EXCEPTION EVENT
    			mv.visitInsn(DUP); //THROWABLE
    			
    	    	mv.visitLdcInsn(className);
    	    	mv.visitLdcInsn(methodName);
    	    	mv.visitLdcInsn(description);
    	    	mv.visitVarInsn(ILOAD, okFlag);

    	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
    		}
			
	    	mv.visitLdcInsn(className); //CLASS_NAME
	    	mv.visitLdcInsn(methodName); //METHOD_NAME
	    	mv.visitLdcInsn(description); //METHOD_DESC
	    	mv.visitVarInsn(ILOAD, okFlag);
	    	
	    	mv.visitLdcInsn(opcode);	    	
	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "threadJoinMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
			
		}  else if(trackPojo) { //Else if not regular method but trackable pojo method
				
			if(opcode == ATHROW) {
				//METHOD EXCEPTION EVENT
	    		mv.visitInsn(DUP); //THROWABLE
	    			
	    	    mv.visitLdcInsn(className);
	    	    mv.visitLdcInsn(methodName);
	    	    mv.visitLdcInsn(description);
	    	    mv.visitVarInsn(ILOAD, okFlag);

	    	    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
	    	}
			
			// For plain methods the opcode is the method's own return instruction. For example,
			// IRETURN (172) for an int result or ARETURN (176) for an object, versus ATHROW (191)
			// from the handler.
			mv.visitLdcInsn(className); //CLASS_NAME
	    	mv.visitLdcInsn(methodName); //METHOD_NAME
	    	mv.visitLdcInsn(description); //METHOD_DESC
	    	mv.visitVarInsn(ILOAD, okFlag); 
	    	
	    	mv.visitLdcInsn(opcode);	    	
	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);	 
		}
	}
}
