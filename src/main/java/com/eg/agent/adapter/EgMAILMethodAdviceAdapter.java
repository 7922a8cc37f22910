package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 *  AOP package of mail and javax class.
 */
public class EgMAILMethodAdviceAdapter extends AdviceAdapter {

    private String methodName; 

    private String className; 

    private String description; 

    private static final String MAIL_SEND_METHOD1_DESC =
            "(Ljavax/mail/Message;)V";

    private static final String MAIL_SEND_METHOD2_DESC =
            "(Ljavax/mail/Message;[Ljavax/mail/Address;)V";

    /**
     * This is the same descriptor as MAIL_SEND_METHOD2_DESC. send and sendMessage are told apart
     * by name only.
     */
    private static final String MAIL_SENDMESSAGE_METHOD_DESC =
            "(Ljavax/mail/Message;[Ljavax/mail/Address;)V";

    /**
     * Boolean flag to determine it is a valid send method.
     */
    private boolean isSendMethod;

    /**
     * Local variable for okFlag (in case of SMTP).
     */
    private int okFlag;
    /**
     * Start of the catch-all range. visitCode puts it after the entry code, so a throw from
     * mailMethodBegin is not handled here.
     */
    Label startFinally = new Label();

    /**
     * Instantiates a new EG MAIL method advice adapter.
     *
     * @param access the method's access flags
     * @param mv The {@link MethodVisitor} of the method to be instrumented.
     * @param methodName the method name
     * @param description the method descriptor
     * @param className the class name
     * @param classReader unused
     */
    public EgMAILMethodAdviceAdapter(final int access, final MethodVisitor mv,
            final String methodName, final String description, final String className,
            final int classReader) {
        super(ASM7, mv, access, methodName, description);
        // newLocal returns an already remapped slot, so okFlag is used with mv directly to avoid a
        // second remapping.
        this.okFlag = newLocal(Type.BOOLEAN_TYPE);
        this.className = className;
        this.methodName = methodName;
        this.description = description;
        isSendMethod = false;
        // Both name and descriptor must match. Any other overload keeps isSendMethod false and
        // gets no entry or exit code.
        if (methodName.equals("send")) {
            /* If it is a send(Message) or send(Message, Address[]) method */
            if (description.equals(MAIL_SEND_METHOD1_DESC)
                    || description.equals(MAIL_SEND_METHOD2_DESC)) {
                isSendMethod = true;
            }
        } else if (methodName.equals("sendMessage")) {
            /* If it is a sendMessage(Message, Address[]) method */
            if (description.equals(MAIL_SENDMESSAGE_METHOD_DESC)) {
                isSendMethod = true;
            }
        }
        BTMLog.debugLogger.info(" [Java-MAIL MethodAdviceAdapter] : {} \t {} \t {}", className,
                    methodName,
                    description
                   );
    }

    @Override
    public void visitCode() {
        super.visitCode();
        mv.visitLabel(startFinally);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void onMethodEnter() {
        // Entry and exit are both gated on the same flag, so okFlag is only read where it was
        // stored.
        if (isSendMethod) {
            /* okFlag = false */
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, okFlag);

            /* okFlag = RootTracer.mailMethodBegin(this, className, methodName, description); */
            mv.visitVarInsn(ALOAD, 0); // rootpojo instance
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "mailMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                    false);
            // The result replaces the false stored above and is passed to the exception and end
            // calls.
            mv.visitVarInsn(ISTORE, okFlag);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.objectweb.asm.commons.AdviceAdapter#onMethodExit(int)
     */
    @Override
    protected void onMethodExit(final int flag) {
        // Throws go through the catch-all handler from visitMaxs, which runs onFinally(ATHROW)
        // already. Running it here would end twice.
        if (flag != ATHROW) {
            onFinally(flag);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.objectweb.asm.commons.AdviceAdapter#visitMaxs(int, int)
     */
    @Override
    public void visitMaxs(final int maxStack, final int maxLocals) {

        Label endFinally = new Label();
        // A null type catches every Throwable. Being added after the body's own handlers, it is
        // searched last and acts as a finally.
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        // The caught object is on the stack and is left there so the ATHROW can rethrow it.
        onFinally(ATHROW);
        mv.visitInsn(ATHROW);
        mv.visitMaxs(maxStack, maxLocals);
    }

    /**
     * Executes mandatory Finally blocks.
     */
    private void onFinally(final int flag) {
        if (isSendMethod) {
            if (flag == ATHROW) {
                // The stack goes from [e] to [e, e]. One copy goes to recordPOJOException and the
                // other stays for the rethrow.
                mv.visitInsn(DUP);
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(description);
                mv.visitVarInsn(ILOAD, okFlag);
                /* RootTracer.recordPOJOException(EGTopMostPOJO e, className, methodName,
                 * description, okFlag); */
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "recordPOJOException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
                        false);
            }

            /* RootTracer.methodEnd(className, methodName, description, okFlag, flag); */
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitVarInsn(ILOAD, okFlag);
            // The exit opcode tells methodEnd how the method ended, for example RETURN (177) or
            // ATHROW (191).
            mv.visitLdcInsn(flag);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        }
    }

}
