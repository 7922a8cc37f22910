/*
 * Instruments an ordinary method so that it calls RootTracer.pojoMethodBegin on entry and
 * pojoMethodEnd on every exit, with recordPOJOException added when an exception escapes. The begin
 * result is kept in a boolean local and handed to the exception and end hooks. visitCode marks the
 * start of a catch-all range, which visitMaxs closes with a handler that reports the exception and
 * rethrows it. In learning mode, both the begin and the end call are guarded by a static Boolean
 * field of the instrumented class, so they run only while that field is null.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.jtm.BTMUtils;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgPojoMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;

	private String className;

	private String description;

	/**
	 * Set only in learning mode. It names the static Boolean field that guards the hooks, so the
	 * instrumented class must have a field of that name and type or GETSTATIC fails when it is
	 * linked.
	 */
	private String staticVariableName;

	// okFlag 接收返回值
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	// finally--try开始标志
	Label startFinally = new Label();

	/**
	 * 是否采用学习模式。学习模式下根据类中的静态变量判断此方法是否进行跟踪。
	 */
	private boolean learning = false;

	/**
	 * @param acc        修饰符
	 * @param mv         方法访问器
	 * @param m          方法名
	 * @param desc       方法描述
	 * @param cls        类名
	 * @param atVersion  该类当初编流版本号
	 * @param learning   是否采用学习模式
	 */
	public EgPojoMethodAdviceAdapter(final int acc, final MethodVisitor mv, final String m, String desc, String cls,
			int atVersion, boolean learning) {
		super(Opcodes.ASM7, mv, acc, m, desc);
		this.className = cls;
		this.methodName = m;
		this.description = desc;
		this.learning = learning;

		if (this.learning) {
			this.staticVariableName = BTMUtils.getPlainDescription(methodName, description);
		}
		BTMLog.debugLogger.info(" [POJO MethodAdviceAdapter]  : {} \t : {} \t : {}", className, methodName, description);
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
		// The zero store matters in learning mode: when the guard skips pojoMethodBegin, the exit
		// hooks still read okFlag, which must already hold false.
		mv.visitInsn(Opcodes.ICONST_0);
		mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		if (this.learning) {
			// 增加学习模式，跟踪曾经跟踪过，不再跟踪
			mv.visitFieldInsn(GETSTATIC, className, staticVariableName, "Ljava/lang/Boolean;");
			final Label l0 = new Label();
			// A non-null field skips the begin call. For example, if the field is null, begin runs
			// and okFlag takes its result; if the field holds any Boolean, even FALSE, okFlag
			// stays false.
			mv.visitJumpInsn(IFNONNULL, l0);

			Label l1 = new Label();
			mv.visitLabel(l1);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			mv.visitLabel(l0);
		} else {
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		}
	}

	@Override
	protected void onMethodExit(final int opcode) {
		// Only returns emit code here; exceptions are handled once, by the handler added in
		// visitMaxs.
		if (opcode != ATHROW) {

			this.onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
		// try 代码块尾
		final Label endFinally = new Label();
		// A null type catches every Throwable from startFinally up to the handler label. The
		// handler then reports the exception and rethrows the same object.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);

		// Handle the case where an exception was thrown.
		this.onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	private void onFinally(final int opcode) {
		// recordPOJOException runs on every exception whether or not learning mode is on, and
		// before the guarded end hook.
		if (opcode == ATHROW) {
			mv.visitInsn(DUP);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(ILOAD, okFlag);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
					false);
		}
		if (this.learning) {
			// The field is read again at exit. If it changes from null to non-null while the
			// method runs, the begin hook fires with no matching end hook.
			mv.visitFieldInsn(GETSTATIC, className, staticVariableName, "Ljava/lang/Boolean;");
			final Label l0 = new Label();
			mv.visitJumpInsn(IFNONNULL, l0);

			Label l1 = new Label();
			mv.visitLabel(l1);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(ILOAD, okFlag);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
			mv.visitLabel(l0);
		} else {
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(ILOAD, okFlag);
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "pojoMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
		}
	}

}
