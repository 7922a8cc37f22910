/*
 * Instruments only put(MQMessage, MQPutMessageOptions) so that each call reports its start through
 * ibmMQDistributionMethodBegin and its end through methodEnd. Thrown exceptions are also passed to
 * recordPOJOException. The begin hook's boolean result lives in the okFlag local between entry and
 * exit. A catch-all handler added in visitMaxs reports and rethrows exceptions, while onMethodExit
 * covers normal returns.
 */
package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class MQDistributionListMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String description;
	private boolean isPutMethod = false;
	private static final String PUT_METHOD_DESC = "(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQPutMessageOptions;)V";

	/**
	 * Allocated in a field initializer, which runs after the AdviceAdapter constructor, so
	 * newLocal is already usable.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	Label startFinally = new Label();

	public MQDistributionListMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String className, int version) {
		super(Opcodes.ASM7, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.description = desc;

		// Any other method, including put with a different descriptor, gets no hooks; only the
		// rethrowing handler is added.
		if (name.equals("put") && desc.equals(PUT_METHOD_DESC)) {
			this.isPutMethod = true;
		}

	}

	@Override
	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {

		if (isPutMethod) {

			// Stores false first and then the begin hook's result, so the slot is set before the
			// end hooks read it.
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "ibmMQDistributionMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

		}

	}

	@Override
	protected void onMethodExit(int opcode) {
		// Throws are handled by the catch-all block added in visitMaxs
		if (opcode != Opcodes.ATHROW)  {
			onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// Catch-all range from the start of the body to the handler label.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(Opcodes.ATHROW);
		mv.visitInsn(Opcodes.ATHROW);
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	private void onFinally(int opcode) {

		if (isPutMethod) {

			if (opcode == Opcodes.ATHROW) {
				// Copies the exception so it survives recordPOJOException and is still there for
				// the rethrow.
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}

			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			// The value 177 (RETURN) marks a normal exit from this void method, and 191 (ATHROW)
			// marks the handler path.
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
		}
	}

}
