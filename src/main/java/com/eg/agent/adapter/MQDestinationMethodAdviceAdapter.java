/*
 * Instruments message get and put methods, chosen by exact name and descriptor, so each matching
 * call reports to RootTracer on entry and on every exit. The constructor sets isMethod, and
 * onMethodEnter then stores the ibmMQMethodBegin result in the okFlag local. onFinally passes that
 * flag to methodEnd on normal returns. From a catch-all handler added in visitMaxs, it also passes
 * the flag to recordPOJOException before the exception is rethrown. Non-matching methods gain only
 * the handler, which rethrows.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class MQDestinationMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String description;
	private boolean isMethod = false;
	/**
	 * Several constants share the same descriptor string; each method name is compared only with
	 * its own pair or triple.
	 */
	private static final String GET_METHOD1_DESC = "(Lcom/ibm/mq/MQMessage;)V";
	private static final String GET_METHOD2_DESC = "(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQGetMessageOptions;)V";
	private static final String GET_METHOD3_DESC = "(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQGetMessageOptions;I)V";
	private static final String PUT_METHOD1_DESC = "(Lcom/ibm/mq/MQMessage;)V";
	private static final String PUT_METHOD2_DESC = "(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQPutMessageOptions;)V";
	private static final String PUTFORWARDMESSAGE_METHOD1_DESC = "(Lcom/ibm/mq/MQMessage;)V";
	private static final String PUTFORWARDMESSAGE_METHOD2_DESC = "(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQPutMessageOptions;)V";
	private static final String PUTREPLYMESSAGE_METHOD1_DESC = "(Lcom/ibm/mq/MQMessage;)V";
	private static final String PUTREPLYMESSAGE_METHOD2_DESC = "(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQPutMessageOptions;)V";
	private static final String PUTREPORTMESSAGE_METHOD1_DESC = "(Lcom/ibm/mq/MQMessage;)V";
	private static final String PUTREPORTMESSAGE_METHOD2_DESC = "(Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQPutMessageOptions;)V";

	/**
	 * Allocated during field initialization, after the AdviceAdapter constructor has run; it
	 * carries the begin hook's boolean to both end hooks.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	Label startFinally = new Label();

	public MQDestinationMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String className, int version) {
		super(Opcodes.ASM7, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.description = desc;

		// A method matches only when both name and descriptor match; for example, put with
		// (Lcom/ibm/mq/MQMessage;)V is instrumented, while put with any other descriptor is not.
		if (name.equals("get")) {
			if (desc.equals(GET_METHOD1_DESC) || desc.equals(GET_METHOD3_DESC) || desc.equals(GET_METHOD2_DESC)) {
				this.isMethod = true;
			}
		} else if (name.equals("put")) {
			if (desc.equals(PUT_METHOD1_DESC) || desc.equals(PUT_METHOD2_DESC)) {
				this.isMethod = true;
			}
		} else if (name.equals("putForwardMessage")) {
			if (desc.equals(PUTFORWARDMESSAGE_METHOD1_DESC) || desc.equals(PUTFORWARDMESSAGE_METHOD2_DESC)) {
				this.isMethod = true;
			}
		} else if (name.equals("putReplyMessage")) {
			if (desc.equals(PUTREPLYMESSAGE_METHOD1_DESC) || desc.equals(PUTREPLYMESSAGE_METHOD2_DESC)) {
				this.isMethod = true;
			}
		} else if (name.equals("putReportMessage")) {
			if (desc.equals(PUTREPORTMESSAGE_METHOD1_DESC) || desc.equals(PUTREPORTMESSAGE_METHOD2_DESC)) {
				this.isMethod = true;
			}
		}

		BTMLog.debugLogger.info(" [MQ DestinationMethod AdviceAdapter] : {} \t : {} \t : {} ", className, methodName, description);
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// For non-constructor methods, AdviceAdapter's visitCode has already run onMethodEnter, so
		// the protected range begins after the begin hook.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {

		if (isMethod) {

			// False is stored first so the slot has a value, then it is replaced by what
			// ibmMQMethodBegin returns.
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

			// Passes this, followed by the class, method and descriptor strings.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "ibmMQMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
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
		// With a null catch type, any Throwable raised in the range jumps to endFinally, which
		// also marks the end of the range.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(Opcodes.ATHROW);
		mv.visitInsn(Opcodes.ATHROW);
		// Passes on the original maximum stack depth raised by 4.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	private void onFinally(int opcode) {

		if (isMethod) {

			if (opcode == Opcodes.ATHROW) {
				// DUP leaves the caught exception on the stack for the ATHROW emitted after
				// onFinally returns.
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
			// The opcode is pushed as an int, for example 177 for RETURN from these void methods
			// or 191 on the handler path.
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);

		}
	}

}
