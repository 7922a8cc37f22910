/*
 * Rewrites one method so that its body reports to RootTracer. On entry it calls one of three begin
 * hooks, chosen by the match type, and keeps the boolean result in a new local. On each normal
 * return it calls methodEnd with that boolean and the exit opcode. A catch-all handler added in
 * visitMaxs covers thrown exceptions: it records the exception, makes the same end call and
 * rethrows. visitCode places the start of the guarded range after the entry code, so the begin
 * call itself is not guarded.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Runtime MethodAdviceAdapter<br/>
 * 根据匹配类型对方法进行改写, 在方法开始和结束时通知RootTracer
 */
public class EgRuntimeMethodAdviceAdapter extends AdviceAdapter {
	private String methodName;
	private String className;
	private String description;
	
	
	/**
	 * 匹配类型
	 *   if(value == 0) {//pointcut
	 *   } else if(value == 1) {//process
	 *   } else if(value == 2) {//waitFor
	 *   }
	 */
	private int value = -1;
	
	/**
	 * matchType picks the entry hook. 0 passes local slot 1 as a String array, 1 passes local slot
	 * 0 as a ProcessBuilder, and 2 passes only the three names. Any other value adds no entry
	 * call.
	 */
	public EgRuntimeMethodAdviceAdapter(int access, MethodVisitor mv, 
			String mname, String desc, String cname,int mec, int matchType) {
		super(Opcodes.ASM7, mv, access, mname, desc);
		
		className = cname;
		methodName = mname;
		description = desc;
		value = matchType;
		BTMLog.debugLogger.info(" [Runtime Method AdviceAdapter]  : {} \t : {} \t : {} ", cname, mname, desc);
	}

	//try 开始
	Label startFinally = new Label();

	//结果，例:result = false;
	 private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	@Override
	public void visitCode() {
		super.visitCode();
		// For an ordinary method, AdviceAdapter.visitCode has already run onMethodEnter at this
		// point, so the guarded range opens just after the begin hook.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
		/****
		 * result = false;
		 * try {
		 *    result = RootTracer.xxxMethodBegin([parameter,] class, method, desc)
		 * }
		 */	
		
		if(value == 0) {//pointcut,基于方法的AOP
			 // The flag starts as false and is then overwritten by the hook's boolean result,
			 // which every end call later loads.
			 mv.visitInsn(Opcodes.ICONST_0);//Type.BOOLEAN_TYPE
			 mv.visitVarInsn(Type.BOOLEAN_TYPE.getOpcode(Opcodes.ISTORE), okFlag);
			 // Slot 1 is handed over where the hook expects a String array; in an instance method
			 // that slot is the first parameter.
			 mv.visitVarInsn(Opcodes.ALOAD, 1);
			 mv.visitLdcInsn(className);
			 mv.visitLdcInsn(methodName);
			 mv.visitLdcInsn(description);
			 mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "runtimePointCutMethodBegin", "([Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			 mv.visitVarInsn(Type.BOOLEAN_TYPE.getOpcode(Opcodes.ISTORE), okFlag);
		} else if(value == 1) {//process 
			  mv.visitInsn(Opcodes.ICONST_0);//Type.BOOLEAN_TYPE
			  mv.visitVarInsn(Type.BOOLEAN_TYPE.getOpcode(Opcodes.ISTORE), okFlag);						
			  // Slot 0 is passed as the ProcessBuilder; in an instance method that slot is the
			  // receiver.
			  mv.visitVarInsn(Opcodes.ALOAD, 0);
			  mv.visitLdcInsn(className);
			  mv.visitLdcInsn(methodName);
			  mv.visitLdcInsn(description);
			  mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "processBuilderPointCutMethodBegin", "(Ljava/lang/ProcessBuilder;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			  mv.visitVarInsn(Type.BOOLEAN_TYPE.getOpcode(Opcodes.ISTORE), okFlag);
		} else if(value ==2) {//waitFor
			 mv.visitInsn(Opcodes.ICONST_0);//Type.BOOLEAN_TYPE
			 mv.visitVarInsn(Type.BOOLEAN_TYPE.getOpcode(Opcodes.ISTORE), okFlag);	
			 mv.visitLdcInsn(className);
			 mv.visitLdcInsn(methodName);
			 mv.visitLdcInsn(description);
			 mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "waitForPointCutMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			 mv.visitVarInsn(Type.BOOLEAN_TYPE.getOpcode(Opcodes.ISTORE), okFlag);								 				
			
		}	
	}
			

	@Override
	protected void onMethodExit(int opcode) {
		//throw 由visitMaxs中的catch块处理
		if (opcode != Opcodes.ATHROW) {
			// AdviceAdapter also calls this before ATHROW instructions. Those throws are already
			// caught by the catch-all handler, so skipping them here keeps an explicit throw from
			// being reported twice.
			onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		//try throw <exception>
		Label endFinally = new Label();
		// A null type catches any Throwable. The range ends where the handler begins, so the
		// handler's own code is not guarded.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// On entry to the handler the stack holds only the thrown object. onFinally works on a
		// copy of it, and the ATHROW that follows rethrows the original.
		onFinally(Opcodes.ATHROW);
		mv.visitInsn(Opcodes.ATHROW);
		mv.visitMaxs(maxStack, maxLocals);
	}

	
	/**
	 * Emits nothing while value is negative, which is its default until the constructor assigns
	 * the match type.
	 */
	private void onFinally(int opcode) {
		//向RootTracer传值
		if (value >= 0) {
			/***
			 * //异常处理
			 * RootTracer.recordPOJOException(<exception>, [class, method, desc, result])
			 * 
			 * RootTracer.methodEnd([class, method, desc, result, opcode])
			 */
			//异常处理
 			if (opcode == Opcodes.ATHROW) {
				// recordPOJOException consumes this copy, leaving the original exception for the
				// rethrow.
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
						false);
			}
				
				    // On a normal exit these arguments sit above any return value, which stays on
				    // the stack for the return instruction. The opcode is passed as its JVM value,
				    // e.g. 177 for RETURN, 172 for IRETURN, or 191 for ATHROW from the handler.
				    mv.visitLdcInsn(className);
					mv.visitLdcInsn(methodName);
					mv.visitLdcInsn(description);
					mv.visitVarInsn(Opcodes.ILOAD, okFlag);
					mv.visitLdcInsn(opcode);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
							"methodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
							false);
		}
	}
}
