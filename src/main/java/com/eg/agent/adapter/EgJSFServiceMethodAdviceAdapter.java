package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * AOP methods (service, execute/render, init) of the top most classes of
 * Java Server Faces.
 */
public class EgJSFServiceMethodAdviceAdapter extends AdviceAdapter {

    /** Name of method (which is being processed). **/
    private String methodName;

    /** Name of class (which is being processed). **/
    private String className;

    /** Description of method (which is being processed). **/
    private String description;
    /**
     * Never reassigned in this class, so both topComponent calls receive this same value.
     */
    private String staticVariableName = "";

    /** Flag used for identifying we are inside service method. **/
    private boolean isServiceMethod = false;
    /** Flag used for identifying we are inside execute/render method. **/
    private boolean isViewMethod = false;
    /** Flag used for identifying we are inside init method. **/
    private boolean isInitMethod = false;

    /** data type of service method. **/
    private static final String SERVICE_METHOD_DESC =
            "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";

    /** data type of execute/render method. **/
    private static final String EXECUTE_RENDER_METHOD_DESC = "(Ljavax/faces/context/FacesContext;)V";

    /**
     * Local variable for okFlag (in case of JSF Method).
     */
    private int okFlag;
    /**
     * Start of the catch-all range. visitCode places it after the entry code, so a throw from a
     * begin call is not caught by the injected handler.
     */
    Label startFinally = new Label();

    /**
     * Instantiates a new EG JSF service method advice adapter.
     *
     * @param access      the method's access flags
     * @param mv          the method visitor
     * @param methodName  the method's name
     * @param description the method's descriptor (see {@link Type}).
     * @param className   the class name
     * @param classReader unused
     */
    public EgJSFServiceMethodAdviceAdapter(final int access, final MethodVisitor mv,
            final String methodName, final String description, final String className,
            final int classReader) {
        super(ASM7, mv, access, methodName, description);
        // newLocal returns an already remapped slot, which is why okFlag is always used with mv
        // directly and not through this adapter.
        this.okFlag = newLocal(Type.BOOLEAN_TYPE);
        this.className = className;
        this.methodName = methodName;
        this.description = description;
        // The choice is made by name only. Any method not named service, execute, render or init
        // gets no instrumentation at all.
        if (methodName.equals("service")) {
            /* If it is a service method of servlet JSF*/
            isServiceMethod = true;
        } else if (methodName.equals("execute")
                || methodName.equals("render")) {
            /* If it is a execute/render method of servlet JSF*/
            isViewMethod = true;
        } else if (methodName.equals("init")) {
            /* If it is a init method of servlet JSF*/
            isInitMethod = true;
        }
        BTMLog.debugLogger.info("[JSFService MethodAdviceAdapter] : {} \t {} \t {}", className,
                    methodName,
                    description
                   );
    }

    @Override
    public void visitCode() {
        super.visitCode();
        // Placed after super.visitCode(), which has already emitted the onMethodEnter code.
        mv.visitLabel(startFinally);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void onMethodEnter() {

        if (isServiceMethod) {
            /* if it is a service method */
            /* okFlag = false */
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, okFlag);
            /*
             * okFlag = RootTracer.topComponentMethodBegin( this, Request, Response, className,
             * methodName, description, staticVariableName, "JSF");
             */
            mv.visitVarInsn(ALOAD, 0);
            // Slots 1 and 2 are read as request and response, so a method named service must take
            // two reference arguments.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitLdcInsn(staticVariableName);
            mv.visitLdcInsn("JSF");
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "topComponentMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                    false);
            // The begin call's result replaces the false stored above. It is read again by the
            // exception and end calls.
            mv.visitVarInsn(ISTORE, okFlag);
        } else if (isViewMethod) {
            /* if it is a execute/render method */
            /* okFlag = false */
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, okFlag);
            /*
             * okFlag = RootTracer.renderMethodBegin( className, methodName, description,
             * "JSFRender");
             */
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitLdcInsn("JSFRender");
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "renderMethodBegin",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                    false);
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
        // Explicit throws reach the catch-all handler from visitMaxs, which runs onFinally(ATHROW)
        // itself. Doing it here too would end the call twice.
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
        // A null type catches any Throwable. Registered last, it is searched after the method's
        // own handlers, so it acts as a finally.
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        
        // The caught object is on the stack here. onFinally leaves it there so the ATHROW below
        // can rethrow it unchanged.
        onFinally(ATHROW);
        mv.visitInsn(ATHROW);
        // Declares four more operand-stack slots than the body reported, as room for the arguments
        // the injected calls push.
        mv.visitMaxs(maxStack + 4, maxLocals);
    }

    /**
     * Executes mandatory Finally blocks.
     */
    private void onFinally(final int flag) {
        if (isServiceMethod) {
            /* if it is a service method */
            if (flag == ATHROW) {
                // The stack goes from [e] to [e, e]. recordEntryPointException consumes one copy,
                // and the end call then leaves the other for the rethrow.
                mv.visitInsn(DUP);
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(description);
                mv.visitVarInsn(ILOAD, okFlag);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "recordEntryPointException",
                        "(Ljava/lang/Object;Ljava/lang/"
                        + "String;Ljava/lang/String;Ljava/lang/String;Z)V",
                        false);
            }

            /* RootTracer.topComponentMethodEnd( this, request, response, className,
             * methodName, description, staticVariableName, okFlag, flag); */
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitLdcInsn(staticVariableName);
            mv.visitVarInsn(ILOAD, okFlag);
            // The exit opcode tells the tracer how the method ended, for example RETURN (177) or
            // ATHROW (191).
            mv.visitLdcInsn(flag);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "topComponentMethodEnd",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;"
                    + "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
                    false);
        } else if (isViewMethod) {
            /* if it is a execute/render method */
            if (flag == ATHROW) {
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

            /* RootTracer.methodEnd(className, methodName, description, okFlag, flag); */
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitVarInsn(ILOAD, okFlag);
            mv.visitLdcInsn(flag);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        } else if (isInitMethod) {
            /* if it is a init method */
            /* RootTracer.initMethodEnd(this, config, className, methodName, description); */
            mv.visitVarInsn(ALOAD, 0); // rootpojo instance
            // init has no entry call. On return and on a throw alike only initMethodEnd runs, and
            // it reads slot 1, so init must take a reference argument.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "initMethodEnd",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
                    false);
        }
    }
}
