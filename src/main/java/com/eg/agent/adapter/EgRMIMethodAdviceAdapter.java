/*
 * Wraps a method so that it calls RootTracer.rmiPointCutMethodBegin with the receiver at entry and
 * RootTracer.methodEnd on every exit. A catch-all handler, built in visitMaxs over the range begun
 * in visitCode, first passes the thrown object to recordSQLException, then calls methodEnd and
 * rethrows. The begin result reaches both exit hooks through a boolean local.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgRMIMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;

	private String className;

	private String description;

	// okFlag 接收返回值
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	// finally--try开始标志
	Label startFinally = new Label();

	/**
	 * @param acc        修饰符
	 * @param mv         方法访问器
	 * @param m          方法名
	 * @param desc       方法描述
	 * @param cls        类名
	 * @param atVersion  该类当初编流版本号
	 */
	public EgRMIMethodAdviceAdapter(final int acc, final MethodVisitor mv, final String m, String desc, String cls, int atVersion) {
		super(Opcodes.ASM7, mv, acc, m, desc);
		this.className = cls;
		this.methodName = m;
		this.description = desc;

		BTMLog.debugLogger.info(" [RMI Method AdviceAdapter] : {} \t : {} \t : {} ", className, methodName, description);
	}

	/**
	 * @see AdviceAdapter#visitCode()
	 */
	@Override
	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startFinally);
	}

	/**
	 * 方法进入前调用 onMethodEnter
	 */
	@Override
	protected void onMethodEnter() {
		mv.visitInsn(Opcodes.ICONST_0);
		mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		// Local 0 is the receiver, so the target must be an instance method.
		mv.visitVarInsn(ALOAD, 0);// this
		mv.visitLdcInsn(className);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(description);
		mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "rmiPointCutMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
		mv.visitVarInsn(Opcodes.ISTORE, okFlag);
	}

	@Override
	protected void onMethodExit(final int opcode) {
		// Exceptional exits are left to the handler, so each throw is reported once.
		if (opcode != ATHROW) {

			this.onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
		// try 代码块尾
		final Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);

		// Handle the case where an exception was thrown.
		this.onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		// maxStack is passed through unchanged. On the handler path the stack reaches six values:
		// the exception, its copy, three strings and the flag.
		mv.visitMaxs(maxStack, maxLocals);
	}

	private void onFinally(final int opcode) {
		// The exception is duplicated so that one copy feeds recordSQLException and the other
		// stays for the rethrow.
		if (opcode == ATHROW) {
			mv.visitInsn(DUP);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(ILOAD, okFlag);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
		}

		mv.visitLdcInsn(className);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(description);
		mv.visitVarInsn(ILOAD, okFlag);
		mv.visitLdcInsn(opcode);
		mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);

	}

}
