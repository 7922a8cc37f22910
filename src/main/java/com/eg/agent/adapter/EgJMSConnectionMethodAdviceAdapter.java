/*
 * Rewrites selected JMS and Runnable methods while a class is loaded so that they call static
 * hooks on com/eg/agent/trace/RootTracer on entry, on normal return and on any throw. The
 * constructor sorts the visited method into one role by comparing its name and descriptor with the
 * constants below. onMethodEnter then emits the entry hook and stores its boolean result in the
 * okFlag local. onMethodExit emits the end hook before each return. visitMaxs wraps the body in a
 * catch-all handler that runs the same end logic with the exception and rethrows it, so the local
 * set on entry is read on both exit paths.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Only the method name and descriptor decide a role; className is never checked, so any class
 * whose methods match these pairs is instrumented the same way.
 */
public class EgJMSConnectionMethodAdviceAdapter extends AdviceAdapter {

	/**
	 * Also matches any other no-argument void method, so the name check "close" is what keeps this
	 * from flagging unrelated methods.
	 */
	private static final String INTERFACE_CLOSE_METHOD_DESC = "()V";

	// Methods that produce new sessions or contexts
	private static final String INTERFACE_CONNECTION_CREATESESSION_METHOD_DESC = "(ZI)Ljavax/jms/Session;";
	
	/**
	 * JMS 2.0 createSession(int sessionMode); it counts as a connection method exactly like the
	 * two-argument form.
	 */
	private static final String INTERFACE_CONNECTION_CREATESESSION_INT_ARG_METHOD_DESC = "(I)Ljavax/jms/Session;";
	
	private static final String INTERFACE_CONNECTION_CREATESESSION_NO_ARG_METHOD_DESC = "()Ljavax/jms/Session;";

	private static final String INTERFACE_JMSCONTEXT_CREATECONTEXT_METHOD_DESC = "(I)Ljavax/jms/JMSContext;";
	
	/**
	 * Session.createProducer
	 */
	private static final String INTERFACE_SESSION_CREATEPRODUCER_METHOD_DESC = "(Ljavax/jms/Destination;)Ljavax/jms/MessageProducer;";
	// The four MessageProducer.send() methods
	private static final String INTERFACE_MESSAGEPRODUCER_SEND_METHOD1_DESS = "(Ljavax/jms/Message;)V"; 
	private static final String INTERFACE_MESSAGEPRODUCER_SEND_METHOD2_DESS = "(Ljavax/jms/Message;IIJ)V"; 
	private static final String INTERFACE_MESSAGEPRODUCER_SEND_METHOD3_DESS = "(Ljavax/jms/Destination;Ljavax/jms/Message;)V"; 
	private static final String INTERFACE_MESSAGEPRODUCER_SEND_METHOD4_DESS = "(Ljavax/jms/Destination;Ljavax/jms/Message;IIJ)V"; 

	/**
	 * Session.createConsumer
	 */
	private static final String INTERFACE_SESSION_CREATECONSUMER_METHOD1_DESC = "(Ljavax/jms/Destination;)Ljavax/jms/MessageConsumer;";
	private static final String INTERFACE_SESSION_CREATECONSUMER_METHOD2_DESC = "(Ljavax/jms/Destination;Ljava/lang/String;)Ljavax/jms/MessageConsumer;";

	private static final String INTERFACE_SESSION_CREATECONSUMER_METHOD3_DESC = "(Ljavax/jms/Destination;Ljava/lang/String;Z)Ljavax/jms/MessageConsumer;";

	/**
	 * Consumer interface method.
	 */

	private static final String INTERFACE_MESSAGECONSUMER_RECEIVE_METHOD1_DESC = "()Ljavax/jms/Message;";

	private static final String INTERFACE_MESSAGECONSUMER_RECEIVE_METHOD2_DESC = "(J)Ljavax/jms/Message;";

	/**
	 * Same string as INTERFACE_MESSAGECONSUMER_RECEIVE_METHOD1_DESC; receive() and receiveNoWait()
	 * are told apart only by name, and both set isConsumer.
	 */
	private static final String INTERFACE_MESSAGECONSUMER_RECEIVENOWAIT_METHOD_DESC = "()Ljavax/jms/Message;";
	
	/**
	 * QueueSession.createReceiver
	 */

	private static final String INTERFACE_QUEUESESSION_CREATERECEIVER_METHOD1_DESC = "(Ljavax/jms/Queue;)Ljavax/jms/QueueReceiver;";


	private static final String INTERFACE_QUEUESESSION_CREATERECEIVER_METHOD2_DESC = "(Ljavax/jms/Queue;Ljava/lang/String;)Ljavax/jms/QueueReceiver;";
	
	
	private static final String INTERFACE_QUEUESESSION_CREATESENDER_METHOD_DESC = "(Ljavax/jms/Queue;)Ljavax/jms/QueueSender;";

	// For QueueSender
	private static final String INTERFACE_QUEUESENDER_SEND_METHOD1_DESC = "(Ljavax/jms/Message;)V";
	/**
	 * These strings equal the MessageProducer send descriptors where the parameter types match, so
	 * each send check lists both sets; one-argument forms set isProducer, forms whose first
	 * argument is a destination set isQueueSender.
	 */
	private static final String INTERFACE_QUEUESENDER_SEND_METHOD2_DESC = "(Ljavax/jms/Message;IIJ)V";
	private static final String INTERFACE_QUEUESENDER_SEND_METHOD3_DESC = "(Ljavax/jms/Queue;Ljavax/jms/Message;)V";
	private static final String INTERFACE_QUEUESENDER_SEND_METHOD4_DESC = "(Ljavax/jms/Queue;Ljavax/jms/Message;IIJ)V";

	private static final String INTERFACE_QUEUECONNECTION_CREATEQUEUESESSION_METHOD_DESC = "(ZI)Ljavax/jms/QueueSession;";

	private static final String INTERFACE_TOPICCONNECTION_CREATETOPICSESSION_METHOD_DESC = "(ZI)Ljavax/jms/TopicSession;";
	
	private static final String INTERFACE_TOPICSESSION_CREATEPUBLISHER_METHOD_DESC = "(Ljavax/jms/Topic;)Ljavax/jms/TopicPublisher;";
	
	private static final String INTERFACE_TOPICSESSION_CREATESUBSCRIBER_METHOD1_DESC = "(Ljavax/jms/Topic;)Ljavax/jms/TopicSubscriber;";
	private static final String INTERFACE_TOPICSESSION_CREATESUBSCRIBER_METHOD2_DESC = "(Ljavax/jms/Topic;Ljava/lang/String;Z)Ljavax/jms/TopicSubscriber;";
	private static final String INTERFACE_TOPICSESSION_CREATEDURABLESUBSCRIBER_METHOD1_DESC = "(Ljavax/jms/Topic;Ljava/lang/String;)Ljavax/jms/TopicSubscriber;";
	private static final String INTERFACE_TOPICSESSION_CREATEDURABLESUBSCRIBER_METHOD2_DESC = "(Ljavax/jms/Topic;Ljava/lang/String;Ljava/lang/String;Z)Ljavax/jms/TopicSubscriber;";
	
	/**
	 * Only tested when the caller reports that the class implements Runnable.
	 */
	private static final String RUN_METHOD_DESC = "()V";
	
	/**
	 * methodName, className and description are pushed as string constants into every hook call,
	 * so the tracer receives the exact signature it instruments.
	 */
	private String methodName;

	private String className;

	private String description;

	private boolean isProducer;

	private boolean isConsumer;

	private boolean isConnection;

	private boolean isClose;
	
	private boolean isCreateConsumer;

	private boolean isCreateProducer;
	
	private boolean isCreateReceiver;

	private boolean isCreateSender;

	private boolean isQueueSender;
	
	private boolean isCreateSubscriber;
	
	private boolean isDurableSubscriber;
	
	private boolean isCreatePublisher;
	
	private boolean isRun;
	
	/**
	 * Runs during field initialization, after the AdviceAdapter super constructor, so the local is
	 * allocated for every visited method even when no flag is set; it holds the boolean returned
	 * by the entry hook and is read by each end hook.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	/**
	 * Marks the start of the range covered by the catch-all handler that visitMaxs registers.
	 */
	Label startFinally = new Label();
	
	/**
	 * At most one role flag is set, because the name checks form one else-if chain and isRun needs
	 * the name "run", which none of them accept. Example: name "send" with desc
	 * "(Ljavax/jms/Destination;Ljavax/jms/Message;)V" fails the first group and sets
	 * isQueueSender; the same name with "(Ljavax/jms/Message;)V" sets isProducer. A matching name
	 * with an unlisted descriptor leaves every flag false, and no hooks are emitted.
	 */
	public EgJMSConnectionMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc,
			String className, boolean isRunnableImplement, int version) {
		super(Opcodes.ASM7, mv, access, name, desc);

		this.className = className;
		this.methodName = name;
		this.description = desc;
		this.isConnection = false;
		this.isCreateProducer = false;
		this.isProducer = false;
		this.isQueueSender = false;
		this.isCreateConsumer = false;
		this.isConsumer = false;
		this.isCreateSender = false;
		this.isCreateReceiver = false;
		this.isCreateSubscriber = false;
		this.isDurableSubscriber = false;
		this.isCreatePublisher = false;
		this.isClose = false;

		 if (name.equals("receive") || name.equals("receiveNoWait")) {
			 if (desc.equals(INTERFACE_MESSAGECONSUMER_RECEIVE_METHOD1_DESC)
					 || desc.equals(INTERFACE_MESSAGECONSUMER_RECEIVE_METHOD2_DESC)
					 || desc.equals(INTERFACE_MESSAGECONSUMER_RECEIVENOWAIT_METHOD_DESC))
				 this.isConsumer = true;
		} else if (name.equals("createSession") || name.equals("createContext")
				) {

			if (desc.equals(INTERFACE_CONNECTION_CREATESESSION_METHOD_DESC) 
					|| desc.equals(INTERFACE_CONNECTION_CREATESESSION_INT_ARG_METHOD_DESC) 
					|| desc.equals(INTERFACE_CONNECTION_CREATESESSION_NO_ARG_METHOD_DESC)
					|| desc.equals(INTERFACE_JMSCONTEXT_CREATECONTEXT_METHOD_DESC))
				this.isConnection = true;
			
		} else if (name.equals("createQueueSession")) {
			if (desc.equals(INTERFACE_QUEUECONNECTION_CREATEQUEUESESSION_METHOD_DESC))
				this.isConnection = true;
		} else if (name.equals("createTopicSession")) {
			if (desc.equals(INTERFACE_TOPICCONNECTION_CREATETOPICSESSION_METHOD_DESC))
				this.isConnection = true;
		} else if (name.equals("createProducer")) {
			if (desc.equals(INTERFACE_SESSION_CREATEPRODUCER_METHOD_DESC)) {
				this.isCreateProducer = true;
			}
		} else if (name.equals("send")) {
			if (desc.equals(INTERFACE_MESSAGEPRODUCER_SEND_METHOD1_DESS)
					|| desc.equals(INTERFACE_MESSAGEPRODUCER_SEND_METHOD2_DESS)
					|| desc.equals(INTERFACE_QUEUESENDER_SEND_METHOD1_DESC)
					|| desc.equals(INTERFACE_QUEUESENDER_SEND_METHOD2_DESC)) {
				this.isProducer = true;
			} else if (desc.equals(INTERFACE_MESSAGEPRODUCER_SEND_METHOD3_DESS)
					|| desc.equals(INTERFACE_MESSAGEPRODUCER_SEND_METHOD4_DESS)
					|| desc.equals(INTERFACE_QUEUESENDER_SEND_METHOD3_DESC)
					|| desc.equals(INTERFACE_QUEUESENDER_SEND_METHOD4_DESC)) {
				this.isQueueSender = true;
			}
		} else if (name.equals("createConsumer")) {
			if (desc.equals(INTERFACE_SESSION_CREATECONSUMER_METHOD1_DESC)
					|| desc.equals(INTERFACE_SESSION_CREATECONSUMER_METHOD2_DESC)
					|| desc.equals(INTERFACE_SESSION_CREATECONSUMER_METHOD3_DESC))
				this.isCreateConsumer = true;
			
		} else if (name.equals("close")) {
			if (desc.equals(INTERFACE_CLOSE_METHOD_DESC))
				this.isClose = true;
			
		} else if (name.equals("createSender")) {
			if (desc.equals(INTERFACE_QUEUESESSION_CREATESENDER_METHOD_DESC)) 
				this.isCreateSender = true;
			
		} else if (name.equals("createReceiver")) {
			if (desc.equals(INTERFACE_QUEUESESSION_CREATERECEIVER_METHOD1_DESC)
					|| desc.equals(INTERFACE_QUEUESESSION_CREATERECEIVER_METHOD2_DESC))
				this.isCreateReceiver = true;

		} else if (name.equals("createSubscriber")) {
			if (desc.equals(INTERFACE_TOPICSESSION_CREATESUBSCRIBER_METHOD1_DESC)
					|| desc.equals(INTERFACE_TOPICSESSION_CREATESUBSCRIBER_METHOD2_DESC))
				this.isCreateSubscriber = true;
		} else if (name.equals("createDurableSubscriber")) {
			if (desc.equals(INTERFACE_TOPICSESSION_CREATEDURABLESUBSCRIBER_METHOD1_DESC)
					|| desc.equals(INTERFACE_TOPICSESSION_CREATEDURABLESUBSCRIBER_METHOD2_DESC))
				this.isDurableSubscriber = true;

		} else if (name.equals("createPublisher")) {
			if (desc.equals(INTERFACE_TOPICSESSION_CREATEPUBLISHER_METHOD_DESC))
				this.isCreatePublisher = true;
		} 
		
		if (isRunnableImplement && name.equals("run") && desc.equals(RUN_METHOD_DESC)) {
			this.isRun = true;
		} 

		// Logs every method this adapter visits, whether or not it matched a role.
		BTMLog.debugLogger.info(" [JMS MethodAdviceAdapter] : {} \t {} \t {}", className, name, desc);
	}
	
	/**
	 * For a non-constructor, AdviceAdapter emits the onMethodEnter code inside super.visitCode(),
	 * so placing the label afterwards keeps the entry hook outside the protected range.
	 */
	@Override
	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startFinally);
	}
	
	/**
	 * Code is written straight to the next visitor (mv), so argument slots 0 to 2 are used as-is,
	 * and okFlag is already the slot chosen by newLocal. Each branch stores zero into okFlag and
	 * then the hook's result; close stores nothing, because onFinally emits no end hook for it.
	 */
	@Override
	protected void onMethodEnter() {
		if (this.isConnection) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsMethodBegin", "()Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

		} else if (this.isCreateProducer) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsMethodBegin", "()Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		} else if (this.isQueueSender) {
			// send(final Destination destination, Message message)
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			// Pushes this, the destination in slot 1 and the message in slot 2. The message stays
			// in slot 2 for both the two-argument and the five-argument send, because it is always
			// the second parameter.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 1); // destination
			mv.visitVarInsn(Opcodes.ALOAD, 2); // message
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jms2ProducerMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		} else if (this.isProducer) {
			// send(Message msg) or send(Message msg, int deliveryMode, int priority, long timeToLive)
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			// generate the statements like:
			// boolean okFlag = jmsProducerMethodBegin(this, message, className, methodName, description);

			// receiver (this of the method) is the first param
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 1); // message
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsProducerMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		} else if (this.isConsumer) {
			// boolean okFlag = jmsConsumerMethodBegin(this, className, methodName, description);
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
			// Receive takes no message argument, so only the receiver and the three signature
			// strings go to the hook.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// className
			mv.visitLdcInsn(className);
			// methodName
			mv.visitLdcInsn(methodName);
			// methodDesc
			mv.visitLdcInsn(description);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsConsumerMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		} else if (this.isCreateConsumer) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsMethodBegin", "()Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		} else if (this.isCreateSubscriber || this.isCreatePublisher || this.isDurableSubscriber) {
			// use same logic as creating sender or receiver
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsMethodBegin", "()Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		} else if (this.isCreateSender || this.isCreateReceiver) {
			// method type:
			// QueueSender createSender(Queue queue)
			// QueueReceiver createReceiver(Queue queue)
			// QueueReceiver createReceiver(Queue queue, String messageSelector)
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsMethodBegin", "()Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		} else if (this.isClose) {
			// Close is reported once on entry with the receiving object and gets no matching end
			// hook, since onFinally has no branch for isClose.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsCloseMethod",
					"(Ljava/lang/Object;)V", false);
		} else if (this.isRun){
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
			// Same argument shape as the consumer entry hook, but its result feeds the separate
			// run-method end logic in onFinally.
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// className
			mv.visitLdcInsn(className);
			// methodName
			mv.visitLdcInsn(methodName);
			// methodDesc
			mv.visitLdcInsn(description);
			
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "threadRunMethodBegin","(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",false);
			 mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		}
	}

	/**
	 * AdviceAdapter calls this before every return and explicit throw. Throws are skipped because
	 * they fall inside the protected range and reach the handler from visitMaxs, which calls
	 * onFinally(ATHROW); emitting it here as well would report the same exception twice.
	 */
	@Override
	protected void onMethodExit(int opcode) {
		if (opcode != ATHROW) {
			onFinally(opcode);
		}
	}

	/**
	 * Registers a handler with a null catch type, so it catches every Throwable thrown between
	 * startFinally and endFinally. The handler starts with the exception on the stack, runs the
	 * end logic with ATHROW (191) and rethrows the same object, so callers still see the original
	 * exception.
	 */
	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		mv.visitMaxs(maxStack, maxLocals);
	}

	/**
	 * The opcode tells a return from a throw. On a return the stack top is the return value, if
	 * any; on ATHROW it is the exception. Every branch must leave that top value in place, which
	 * is why each one that needs the value duplicates it first instead of consuming it.
	 */
	private void onFinally(int opcode) {
		if (this.isCreateProducer || this.isProducer || this.isQueueSender || this.isConsumer || this.isConnection
				|| this.isCreateConsumer || this.isCreateSender || this.isCreateReceiver
				|| this.isCreateSubscriber || this.isCreatePublisher || this.isDurableSubscriber
				) {
			// DUP hands a copy of the exception to recordPOJOException together with okFlag,
			// keeping the original for the ATHROW that follows.
			if (opcode == ATHROW) {
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}
			
			// No DUP here: send returns void, and the receive value is not passed, so the hook
			// takes only the signature, okFlag and the opcode. Example: a normal send(Message)
			// return pushes RETURN (177); a throw pushes 191.
			if (isProducer || isQueueSender) {
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag); // ILOAD means load an int (boolean)
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
			} else if (isConnection) {
				// the first Object is the return value
				mv.visitInsn(Opcodes.DUP);
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsConnectionMethodEnd",
						"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false);
			} else if (isCreateProducer) {
				// 1st parameter of Object is the return value
				mv.visitInsn(Opcodes.DUP);
				// 2nd parameter of Object is this
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				// 3rd parameter of Object is the destination
				mv.visitVarInsn(Opcodes.ALOAD, 1);

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsCreateProducerMethodEnd",
						"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false);
			} else if (isConsumer) {
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag); // ILOAD means load an int (boolean)
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
			} else if (this.isCreateConsumer) {
				// Same shape as the producer case: the returned consumer, the session and the
				// Destination from slot 1.
				mv.visitInsn(Opcodes.DUP);
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitVarInsn(Opcodes.ALOAD, 1);

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsCreateConsumerMethodEnd",
						"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false);
			} else if (isCreateSender || isCreateReceiver) {
				// Slot 1 is the Queue argument for createSender and for both createReceiver forms;
				// the messageSelector in slot 2 is not passed.
				mv.visitInsn(Opcodes.DUP);
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitVarInsn(Opcodes.ALOAD, 1);

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);

				// the first Object is the return value
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsCreateSenderOrCreateReceiverMethodEnd",
						"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false);
			} else if (isCreateSubscriber || isCreatePublisher || isDurableSubscriber) {
				// Slot 1 is the Topic argument for every subscriber, durable subscriber and
				// publisher descriptor, so one hook serves all three roles.
				mv.visitInsn(Opcodes.DUP);
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitVarInsn(Opcodes.ALOAD, 1);

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);

				// the first Object is the return value
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jmsCreateSubscriberOrPublisherMethodEnd",
						"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false);
			} 
		} 
		
		 // Kept outside the JMS branch and written as its own if, so a run method gets
		 // recordEntryPointException on a throw and then threadRunMethodEnd with the receiver, the
		 // signature, okFlag and the opcode.
		 if(isRun){
			if (opcode == ATHROW) {
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// className
			mv.visitLdcInsn(className);
			// methodName
			mv.visitLdcInsn(methodName);
			// methodDesc
			mv.visitLdcInsn(description);
			// okFlag
			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			// opcode tells a return from a throw
			mv.visitLdcInsn(opcode);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "threadRunMethodEnd","(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",false);
		} 

	}
}
