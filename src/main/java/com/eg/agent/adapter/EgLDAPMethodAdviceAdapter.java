package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * AOP method (methods of LDAP classes) related class. 
 * The LDAP type (1 to 4) selects which RootTracer ldapPointCutType begin method is called.
 */
public class EgLDAPMethodAdviceAdapter extends AdviceAdapter {

    /** Name of method (which is being processed). **/
    private String methodName; 

    /** Name of class (which is being processed). **/
    private String className; 

    /** Description of method (which is being processed). **/
    private String description; 

    /** Type of LDAP pointcut (1 to 4). **/
    private int ldapType;
    /**
     * Local variable for okFlag (in case of LDAP Methods).
     */
    private int okFlag;
    /**
     * Start of the catch-all range. It is placed after the entry code, so a throw from the begin
     * call is not caught here.
     */
    Label startFinally = new Label();

    /**
     * Instantiates a new EG LDAP method advice adapter.
     *
     * @param access the method's access flags
     * @param mv the method visitor
     * @param methodName the method name
     * @param description the method descriptor
     * @param className the class name
     * @param classReader unused
     * @param ldapType the type of LDAP.
     * 
     */
    public EgLDAPMethodAdviceAdapter(final int access, final MethodVisitor mv,
            final String methodName, final String description, final String className,
            final int classReader, final int ldapType) {
        super(ASM7, mv, access, methodName, description);
        // newLocal returns an already remapped slot, so okFlag instructions are written to mv
        // directly rather than through this adapter.
        this.okFlag = newLocal(Type.BOOLEAN_TYPE);
        this.className = className;
        this.methodName = methodName;
        this.description = description;
        this.ldapType = ldapType;
        BTMLog.debugLogger.info(" [LDAP Method AdviceAdapter] : {} \t {} \t {}", className, methodName, description);
        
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
        /* okFlag = false */
        mv.visitInsn(ICONST_0);
        // Unlike the other adapters, every method given to this adapter is instrumented, with no
        // name or descriptor check.
        mv.visitVarInsn(ISTORE, okFlag);
        String beginMethod = "ldapPointCutType1MethodBegin";

        // Any ldapType other than 2, 3 or 4, including 0 or 5, falls back to the type 1 begin
        // method.
        if (ldapType == 2) {
            beginMethod = "ldapPointCutType2MethodBegin";
        } else if (ldapType == 3) {
            beginMethod = "ldapPointCutType3MethodBegin";
        } else if (ldapType == 4) {
            beginMethod = "ldapPointCutType4MethodBegin";
        }
        /* okFlag = RootTracer.ldapPointCutTypeNMethodBegin (this, className, methodName, */
        /* description); */
        mv.visitVarInsn(ALOAD, 0); // rootpojo instance
        mv.visitLdcInsn(className);
        mv.visitLdcInsn(methodName);
        mv.visitLdcInsn(description);
        mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", beginMethod,
                "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                false);
        mv.visitVarInsn(ISTORE, okFlag);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.objectweb.asm.commons.AdviceAdapter#onMethodExit(int)
     */
    @Override
    protected void onMethodExit(final int flag) {
        // Explicit throws reach the handler from visitMaxs, which already calls onFinally(ATHROW).
        // Calling it here too would end the method twice.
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
    	// A null type catches any Throwable. Registered after the method's own handlers, it is
    	// searched last and so behaves as a finally.
    	mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
    	mv.visitLabel(endFinally);
    
    	// The thrown object is on the stack here and is kept there for the rethrow below.
    	onFinally(ATHROW);
    	mv.visitInsn(ATHROW);

        mv.visitMaxs(maxStack, maxLocals);
    }
    
    /**
     * Executes mandatory Finally blocks.
     */
    private void onFinally(final int flag) {

    	if (flag == ATHROW) {
            // The stack goes from [e] to [e, e]. recordPOJOException consumes one copy, leaving e
            // for methodEnd to sit above and for the rethrow.
            mv.visitInsn(DUP);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitVarInsn(ILOAD, okFlag);
            /*
             *  RootTracer.recordPOJOException( EGTopMostPOJO e, className,
             *  methodName,  description, okFlag);                  
             */
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "recordPOJOException",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
                    false);
        }

        /*  RootTracer.methodEnd(className, methodName, description, okFlag, flag); */
        mv.visitLdcInsn(className);
        mv.visitLdcInsn(methodName);
        mv.visitLdcInsn(description);
        mv.visitVarInsn(ILOAD, okFlag);
        // The exit opcode, such as RETURN (177) or ATHROW (191), tells methodEnd how the method
        // ended.
        mv.visitLdcInsn(flag);
        mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
    }
}
