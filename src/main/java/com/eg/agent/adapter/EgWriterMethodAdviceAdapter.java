/*
 * Injects an end-of-call hook into writer and stream methods, chosen by the type code the caller
 * passes in. Each code from 0 to 5 selects one RootTracer method and its arguments; any other
 * value injects nothing. Nothing runs on entry. onMethodExit injects the hook before each normal
 * return. visitMaxs wraps the body in a catch-all handler, but onFinally skips ATHROW, so
 * exceptions are only rethrown and never reported.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgWriterMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String description;
	/**
	 * Selects the hook in onFinally; the value is not checked, and codes outside 0 to 5 fall
	 * through every branch.
	 */
	private int type;

	/**
	 * Start of the catch-all range; visitCode places it at the beginning of the body.
	 */
	Label startFinally = new Label();

	public EgWriterMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String className, int version, int type) {
		super(Opcodes.ASM7, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.description = desc;
		this.type = type;
		BTMLog.debugLogger.info(" [EgWriter MethodAdviceAdapter ] : {} \t : {} \t : {} \t Loader : {} \t Type : {} ", className, methodName, description, this.className.getClass().getClassLoader(), type);
	}

	@Override
	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {

	}

	@Override
	protected void onMethodExit(int opcode) {
		// Throws are handled by the catch-all block added in visitMaxs
		if (opcode != Opcodes.ATHROW) {
			onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// The catch-all handler (null type) spans the body and rethrows the caught exception
		// unchanged, because onFinally ignores ATHROW.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(Opcodes.ATHROW);
		mv.visitInsn(Opcodes.ATHROW);
		// Passes on the original maximum stack depth raised by 4.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	private void onFinally(int opcode) {

		// Exception exits are skipped entirely, both the handler path and any original throw.
		if (opcode != Opcodes.ATHROW) {

			if (type == 0) {
				// jspWriterWriteEnd(this, arg1, className, methodName, description)
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);

				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jspWriterWriteEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			} else if (type == 1) {
				// getOutEnd(returnValue, this, className, methodName, description)
				mv.visitInsn(Opcodes.DUP);

				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "getOutEnd", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			} else if (type == 2) {
				// printWriterEnd(this, arg1, className, methodName, description)
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitVarInsn(Opcodes.ALOAD, 1);

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);

				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "printWriterEnd", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			} else if (type == 3) {
				// outputStreamWriterEnd(this, arg1, className, methodName, description)
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitVarInsn(Opcodes.ALOAD, 1);

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "outputStreamWriterEnd", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			} else if (type == 4) {

				// outputStreamPrintMethodEnd(this, arg1, className, methodName, description)
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitVarInsn(Opcodes.ALOAD, 1);

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "outputStreamPrintMethodEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			} else if (type == 5) {
				// intWriterEnd(this, int arg1, className, methodName, description)
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				// ILOAD is used because this hook's second parameter is an int; loading an int
				// slot with ALOAD would fail bytecode verification.
				mv.visitVarInsn(Opcodes.ILOAD, 1);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);

				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "intWriterEnd", "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);
			}

		}
	}

}
