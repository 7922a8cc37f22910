/*
 * Instruments a method in one of two roles chosen by the flags passed to the constructor. In the
 * send-command role, a no-argument begin hook runs at entry, and an end hook that takes the
 * receiver and the first argument runs only on normal returns. In the reply role, the begin hook
 * gets the receiver and names, and methodEnd runs on every exit, with recordSQLException added for
 * exceptions. With neither flag set, no hooks are emitted and the catch-all handler from visitMaxs
 * only rethrows.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgRedisMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;

	private String className;

	private String description;

	// okFlag 接收返回值
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	// 是否为sendcommand 方法
	private boolean isSendCommand = false;

	private boolean isReplyMethod = false;

	// finally--try开始标志
	Label startFinally = new Label();

	/**
	 * @param acc           修饰符
	 * @param mv            方法访问器
	 * @param m             方法名
	 * @param desc          方法描述
	 * @param cls           类名
	 * @param atVersion     该类当初编流版本号
	 * @param isSendCommand 是否为sendcommand 方法
	 * @param isReplyMethod 是否为读取回复的方法
	 */
	public EgRedisMethodAdviceAdapter(final int acc, final MethodVisitor mv, final String m, String desc, String cls, int atVersion, boolean isSendCommand, boolean isReplyMethod) {
		super(Opcodes.ASM7, mv, acc, m, desc);
		this.className = cls;
		this.methodName = m;
		this.description = desc;
		this.isSendCommand = isSendCommand;
		this.isReplyMethod = isReplyMethod;

		BTMLog.debugLogger.info(" [Redis Method AdviceAdapter]  : {} \t : {} \t : {}", className, methodName, description);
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
		// If both flags are true, only the send-command entry runs, because of this else-if.
		if (this.isSendCommand) {
			// redisSendCommandMethodBegin
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			// redisSendCommandMethodBegin takes no arguments; its boolean goes straight into
			// okFlag.
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "redisSendCommandMethodBegin", "()Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		} else if (this.isReplyMethod) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			mv.visitVarInsn(ALOAD, 0);// this
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "redisReadCommandMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		}
	}

	@Override
	protected void onMethodExit(final int opcode) {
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
		mv.visitMaxs(maxStack, maxLocals);
	}

	private void onFinally(final int opcode) {
		// The send-command end hook runs only on returns. An exception gets no end call, unless
		// the method is also a reply method, in which case the branch below handles the throw.
		if (this.isSendCommand && opcode != ATHROW) {
			mv.visitVarInsn(ALOAD, 0);// this
			// Local 1 is the first parameter, so send-command targets must be instance methods
			// whose first parameter is a reference.
			mv.visitVarInsn(ALOAD, 1);// 第一个参数
			mv.visitVarInsn(ILOAD, okFlag);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "redisSendCommandMethodEnd", "(Ljava/lang/Object;Ljava/lang/Object;Z)V", false);
		} else if (this.isReplyMethod) {
			// The thrown object is duplicated so that recordSQLException gets one copy and the
			// rethrow keeps the other.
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

}
