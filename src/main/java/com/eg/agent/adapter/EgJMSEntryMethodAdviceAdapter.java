package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * AOP method (onMessage) of top most pojo class which implements MessageListener interface.
 */
public class EgJMSEntryMethodAdviceAdapter extends AdviceAdapter {

    private String methodName; 

    private String className; 

    private String description; 

    /**
     * Local variable for okFlag (in case of JMS Method).
     */
    private int okFlag;
    
    /** Boolean flag to determine it is started/MessageListener based application. */
    private boolean isMessageListener;
    /**
     * Start of the catch-all range. visitCode places it after the entry code, so an exception
     * thrown by the begin call itself is not caught by the injected handler.
     */
    Label startFinally = new Label();

    /**
     * Instantiates a new EG JMS entry method advice adapter.
     *
     * @param access the method's access flags
     * @param mv the method visitor
     * @param className the class name
     * @param methodName the method name
     * @param description the method descriptor
     * @param classReader unused
     * @param isMessageListener whether the class is a MessageListener
     */
    public EgJMSEntryMethodAdviceAdapter(final int access, final MethodVisitor mv,
            final String className, final String methodName, final String description,
            final int classReader, final boolean isMessageListener) {
        super(ASM7, mv, access, methodName, description);
        // newLocal returns a slot that is already remapped, so every okFlag instruction goes
        // straight to mv. Passing it through this adapter would remap it a second time.
        this.okFlag = newLocal(Type.BOOLEAN_TYPE);
        this.className = className;
        this.methodName = methodName;
        this.description = description;
        this.isMessageListener = isMessageListener;
            BTMLog.debugLogger.info("[JMSEntry MethodAdviceAdapter] : {} \t {} \t {}", className,
                    methodName,
                    this.description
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


        // When false, nothing is injected on entry, and onFinally emits nothing either.
        if (isMessageListener) {
            /* okFlag = false */
        	mv.visitInsn(ICONST_0);
        	mv.visitVarInsn(ISTORE, okFlag);
            
            /* okFlag = RootTracer.jmsOnMessageMethodBegin(this, $1, className, methodName, description); */
            mv.visitVarInsn(ALOAD, 0);
            // Slot 0 is this and slot 1 is the first argument, so this needs an instance method
            // with a reference first parameter.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "jmsOnMessageMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                    false);
            mv.visitVarInsn(ISTORE, okFlag);
            
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.objectweb.asm.commons.AdviceAdapter#onMethodExit(int)
     */
    @Override
    protected void onMethodExit(final int flag) {
        // An explicit throw lands in the catch-all handler added in visitMaxs, which already emits
        // the end call. Handling ATHROW here as well would report the exit twice.
        if (flag != ATHROW) {
            onFinally(flag);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.objectweb.asm.commons.AdviceAdapter#visitMaxs(int, int)
     */
    @Override
    public void visitMaxs(final int maxStack, final int maxLocals) {

    	Label endFinally = new Label();
    	// A null type catches every Throwable. It is added after the body's own handlers, so those
    	// are searched first and this one acts as a finally.
    	mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
    	mv.visitLabel(endFinally);
    
    	// On entry to the handler the thrown object is the only stack item. It is left in place
    	// for the rethrow below.
    	onFinally(ATHROW);
    	mv.visitInsn(ATHROW);

        mv.visitMaxs(maxStack, maxLocals);
    }

    /**
     * Executes mandatory Finally blocks.
     */
    private void onFinally(final int flag) {

        if (isMessageListener) {

            if (flag == ATHROW) {
                // The stack goes from [e] to [e, e]. The record call consumes one copy plus four
                // arguments, which leaves e for the ATHROW.
                mv.visitInsn(DUP);
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(description);
                mv.visitVarInsn(ILOAD, okFlag);
                /*
                 * RootTracer.recordSQLException( EGTopMostPOJO e,
                 * PoJoInstanceName ,methodName, description, okFlag);
                 */
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "recordSQLException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
                        false);
            }

            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitVarInsn(ILOAD, okFlag);
            // The exit opcode tells the tracer how the method ended. For example, RETURN is 177
            // and ATHROW is 191.
            mv.visitLdcInsn(flag);

            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "jmsOnMessageMethodEnd",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        }
    }
}
