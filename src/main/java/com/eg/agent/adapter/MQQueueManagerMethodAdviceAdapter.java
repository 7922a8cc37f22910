/*
 * Wraps an IBM MQ queue-manager method in a catch-all handler while ASM rewrites its bytecode. The
 * constructor sorts the method into one of four kinds (accessQueue, accessTopic, put, putMsg2) by
 * matching its name and exact descriptor. Each normal return passes its opcode to onFinally.
 * visitMaxs then appends a handler covering the whole body, which calls onFinally with ATHROW and
 * rethrows. As a result, onFinally is reached on every way out of the method.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class MQQueueManagerMethodAdviceAdapter extends AdviceAdapter {
	
	/**
	 * Copies of the constructor arguments, kept for the debug log and for any trace calls the
	 * branches emit.
	 */
	private String methodName;
	private String className;
	private String description;
	
	/**
	 * Slot index of a boolean local reserved through newLocal in the constructor, so it cannot
	 * clash with the method's own locals.
	 */
	private int okFlag;
	
	// accessQueue / accessTopic / put / putMsg2
	private boolean isAccessQueue = false;
	/**
	 * At most one of these flags becomes true, because the constructor tests the name in an
	 * else-if chain and sets a flag only when the descriptor also matches.
	 */
	private boolean isAccessTopic = false;
	private boolean isPut = false;
	private boolean isPutMsg2 = false;
	
	// Method descriptors for access queue, access topic, put message, putMsg2
	private static final String ACCESSQUEUE_METHOD1_DESC = "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lcom/ibm/mq/MQQueue;";
	/**
	 * JVM descriptors, for example this one is accessQueue(String, int) returning MQQueue; an
	 * overload whose descriptor differs even slightly is not matched.
	 */
	private static final String ACCESSQUEUE_METHOD2_DESC = "(Ljava/lang/String;I)Lcom/ibm/mq/MQQueue;";
	
	private static final String ACCESSTOPIC_METHOD1_DESC = "(Ljava/lang/String;Ljava/lang/String;II)Lcom/ibm/mq/MQTopic;";
	private static final String ACCESSTOPIC_METHOD2_DESC = "(Ljava/lang/String;Ljava/lang/String;IILjava/lang/String;)Lcom/ibm/mq/MQTopic;";
	private static final String ACCESSTOPIC_METHOD3_DESC = "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)Lcom/ibm/mq/MQTopic;";
	private static final String ACCESSTOPIC_METHOD4_DESC = "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/util/Hashtable;)Lcom/ibm/mq/MQTopic;";
	private static final String ACCESSTOPIC_METHOD5_DESC = "(Lcom/ibm/mq/MQDestination;Ljava/lang/String;Ljava/lang/String;I)Lcom/ibm/mq/MQTopic;";
	private static final String ACCESSTOPIC_METHOD6_DESC = "(Lcom/ibm/mq/MQDestination;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)Lcom/ibm/mq/MQTopic;";
	private static final String ACCESSTOPIC_METHOD7_DESC = "(Lcom/ibm/mq/MQDestination;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;)Lcom/ibm/mq/MQTopic;";
	private static final String ACCESSTOPIC_METHOD8_DESC = "(Lcom/ibm/mq/MQDestination;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/util/Hashtable;)Lcom/ibm/mq/MQTopic;";
	
	private static final String PUT_METHOD1_DESC = "(Ljava/lang/String;Ljava/lang/String;Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQPutMessageOptions;Ljava/lang/String;)V";
	private static final String PUT_METHOD2_DESC = "(Ljava/lang/String;Ljava/lang/String;Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQPutMessageOptions;)V";
	private static final String PUT_METHOD3_DESC = "(Ljava/lang/String;Ljava/lang/String;Lcom/ibm/mq/MQMessage;)V";
	private static final String PUT_METHOD4_DESC = "(Ljava/lang/String;Lcom/ibm/mq/MQMessage;)V";
	private static final String PUT_METHOD5_DESC = "(ILjava/lang/String;Lcom/ibm/mq/MQMessage;)V";
	private static final String PUT_METHOD6_DESC = "(ILjava/lang/String;Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQPutMessageOptions;)V";
	private static final String PUT_METHOD7_DESC = "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/ibm/mq/MQMessage;)V";
	private static final String PUT_METHOD8_DESC = "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQPutMessageOptions;)V";
	private static final String PUT_METHOD9_DESC = "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/ibm/mq/MQMessage;Lcom/ibm/mq/MQPutMessageOptions;Ljava/lang/String;)V";
	
	private static final String PUTMSG2_METHOD1_DESC = "(Ljava/lang/String;Ljava/lang/String;Lcom/ibm/mq/MQMsg2;Lcom/ibm/mq/MQPutMessageOptions;Ljava/lang/String;)V";
	private static final String PUTMSG2_METHOD2_DESC = "(Ljava/lang/String;Ljava/lang/String;Lcom/ibm/mq/MQMsg2;Lcom/ibm/mq/MQPutMessageOptions;)V";
	private static final String PUTMSG2_METHOD3_DESC = "(Ljava/lang/String;Ljava/lang/String;Lcom/ibm/mq/MQMsg2;)V";
	private static final String PUTMSG2_METHOD4_DESC = "(Ljava/lang/String;Lcom/ibm/mq/MQMsg2;Lcom/ibm/mq/MQPutMessageOptions;)V";
	private static final String PUTMSG2_METHOD5_DESC = "(Ljava/lang/String;Lcom/ibm/mq/MQMsg2;)V";

    // Label to mark the start of the try block
    Label startFinally = new Label();
	
	/**
	 * className is the owner of the visited method; methodName and description identify the single
	 * method this adapter rewrites.
	 */
	public MQQueueManagerMethodAdviceAdapter(int access, MethodVisitor mv, String methodName, String description,
			String className){
		super(Opcodes.ASM7, mv, access, methodName, description);
		// Reserved here, before any code is visited, so the slot is known for the whole method.
		this.okFlag = newLocal(Type.BOOLEAN_TYPE);
		this.className = className;
		this.methodName = methodName;
		this.description = description;
		
		// Both name and descriptor must match. For example, put with
		// (Ljava/lang/String;Lcom/ibm/mq/MQMessage;)V sets isPut, while put with any unlisted
		// descriptor leaves every flag false.
		if (methodName.equals("accessQueue")) {
			if(description.equals(ACCESSQUEUE_METHOD1_DESC) || description.equals(ACCESSQUEUE_METHOD2_DESC)) {
				isAccessQueue = true;
			}
		} else if (methodName.equals("accessTopic")) {
			if(description.equals(ACCESSTOPIC_METHOD1_DESC) || description.equals(ACCESSTOPIC_METHOD2_DESC)
					|| description.equals(ACCESSTOPIC_METHOD3_DESC) || description.equals(ACCESSTOPIC_METHOD4_DESC)
					|| description.equals(ACCESSTOPIC_METHOD5_DESC) || description.equals(ACCESSTOPIC_METHOD6_DESC)
					|| description.equals(ACCESSTOPIC_METHOD7_DESC) || description.equals(ACCESSTOPIC_METHOD8_DESC)
					) {
				isAccessTopic = true;
			}
		} else if (methodName.equals("put")) {
			if(description.equals(PUT_METHOD1_DESC) || description.equals(PUT_METHOD2_DESC)
					|| description.equals(PUT_METHOD3_DESC) || description.equals(PUT_METHOD4_DESC)
					|| description.equals(PUT_METHOD5_DESC) || description.equals(PUT_METHOD6_DESC)
					|| description.equals(PUT_METHOD7_DESC) || description.equals(PUT_METHOD8_DESC)
					|| description.equals(PUT_METHOD9_DESC)
					) {
				isPut = true;
			}
		} else if (methodName.equals("putMsg2")) {
			if(description.equals(PUTMSG2_METHOD1_DESC) || description.equals(PUTMSG2_METHOD2_DESC)
					|| description.equals(PUTMSG2_METHOD3_DESC) || description.equals(PUTMSG2_METHOD4_DESC)
					|| description.equals(PUTMSG2_METHOD5_DESC)
					) {
				isPutMsg2 = true;
			}
		}
		
		BTMLog.debugLogger.info( " [MQ - MQQueueManager MethodAdviceAdapter] : {} \t : {} \t : {} ", className, methodName, description);

		
	}
	
	/**
	 * AdviceAdapter.visitCode runs onMethodEnter first for non-constructor methods, so the label
	 * placed next starts the protected range after any entry code.
	 */
	@Override
    public void visitCode() {
        super.visitCode();
        // Mark starting point of method code.
        mv.visitLabel(startFinally);
    }
	
	@Override
	protected void onMethodEnter() {
		if (isAccessQueue || isAccessTopic || isPut || isPutMsg2) {
			
		}
	}
	
	/**
	 * ATHROW exits are skipped here because the handler added in visitMaxs catches those
	 * exceptions and runs onFinally itself; handling them here as well would run the exit code
	 * twice.
	 */
	@Override
	protected void onMethodExit(int opcode) {
		if (opcode != Opcodes.ATHROW) {
			onFinally(opcode);
		}
	}
	
	/**
	 * visitMaxs comes after every instruction of the body, so the handler appended here lies past
	 * the original code and the protected range spans all of it.
	 */
	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
        // User our mark for the start of the try block and the mark we left for the finally block
        // to indicate that we should catch various exceptions ( null for the exception types) 
        // and execute the following block.
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        // Place our mark to indicate the start of the finally block.
        mv.visitLabel(endFinally);
        // At the handler the caught exception is the only stack value, so any code emitted by
        // onFinally must leave it in place for the rethrow that follows.
        onFinally(Opcodes.ATHROW);
        mv.visitInsn(Opcodes.ATHROW);
        // Indicate that we added four extra items to the stack
        mv.visitMaxs(maxStack + 4, maxLocals);    
	}
	
	/**
	 * Runs once for each normal return opcode and once more inside the shared handler with ATHROW;
	 * the flag set by the constructor picks the branch.
	 */
	private void onFinally(int opcode) {
		if (isAccessQueue) {
			
		} else if (isAccessTopic) {
			
		} else if (isPut) {
			
		} else if (isPutMsg2) {
			
		}
	}
}
