/*
 * Instruments a method so that at entry it calls RootTracer.requestDispatcherMethodBegin with the
 * receiver and its class, name and descriptor. The returned boolean is kept in a new local.
 * onFinally emits no code, so neither the return paths nor the catch-all handler added in
 * visitMaxs call any end hook; the handler just rethrows what it caught.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgRequestDispatcherMethodAdviceAdapter extends AdviceAdapter {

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
	public EgRequestDispatcherMethodAdviceAdapter(final int acc, final MethodVisitor mv, final String m, String desc, String cls, int atVersion) {
		super(Opcodes.ASM7, mv, acc, m, desc);
		this.className = cls;
		this.methodName = m;
		this.description = desc;

		BTMLog.debugLogger.info(" [EgRequestDispatcher MethodAdviceAdapter ] : {} \t : {} \t : {} \t  Loader :  {} ", className, methodName, description, this.className.getClass().getClassLoader());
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
		mv.visitVarInsn(ALOAD, 0);
		mv.visitLdcInsn(className);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(description);
		mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "requestDispatcherMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
		mv.visitVarInsn(Opcodes.ISTORE, okFlag);
	}

	@Override
	protected void onMethodExit(final int opcode) {
		// Returns are routed to onFinally, which is empty, so return paths are left as they were.
		if (opcode != ATHROW) {

			this.onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
		// try 代码块尾
		final Label endFinally = new Label();
		// The handler covers the body from startFinally onward and only rethrows, so exceptions
		// propagate exactly as before.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);

		// Handle the case where an exception was thrown.
		this.onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	/**
	 * Empty, so no exit path, normal or exceptional, gets injected code.
	 */
	private void onFinally(final int opcode) {

	}

}
