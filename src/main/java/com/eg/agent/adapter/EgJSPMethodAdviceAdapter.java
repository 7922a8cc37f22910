package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.jtm.BTMUtils;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * AOP method (_jspService, jspInit) of the top most JSP class.
 */
public class EgJSPMethodAdviceAdapter extends AdviceAdapter {

    /** Name of method (which is being processed). **/
    private String methodName;

    /** Name of class (which is being processed). **/
    private String className;

    /** Description of method (which is being processed). **/
    private String description;

    /** Flag used for identifying we are inside _jspService method. **/
    private boolean isService;
    /** Flag used for identifying we are inside jspInit method. **/
    private boolean isInit;

    /**
     * Local variable for okFlag (in case of JSP Method).
     */
    private int okFlag;
    /**
     * Overwritten in the constructor from the method name and descriptor.
     */
    private String staticVariableName = "";

    /**
     * Start of the catch-all range. It lies after the entry code, so a throw from
     * topComponentMethodBegin is not handled here.
     */
    Label startFinally = new Label();

    /**
     * Instantiates a new EG JSP method advice adapter.
     *
     * @param access      the method's access flags
     * @param mv          the method visitor
     * @param methodName  the method's name
     * @param description the method's descriptor (see {@link Type}).
     * @param className   the class name
     * @param isService   whether the method is the service method
     * @param isInit      whether the method is the init method
     * @param classReader unused
     */
    public EgJSPMethodAdviceAdapter(final int access, final MethodVisitor mv, final String methodName,
            final String description, final String className, final boolean isService,
            final boolean isInit, final int classReader) {
        super(ASM7, mv, access, methodName, description);
        // newLocal hands back an already remapped index, so okFlag instructions bypass this
        // adapter and go straight to mv.
        this.okFlag = newLocal(Type.BOOLEAN_TYPE);
        this.className = className;
        this.methodName = methodName;
        this.description = description;
        this.isService = isService;
        this.isInit = isInit;
        staticVariableName = BTMUtils.getPlainDescription(methodName, description);
        BTMLog.debugLogger.info(
                " [JSP MethodAdviceAdapter] : {} \t : {} \t : {} \t : {}",className,methodName,description,isService);
    }

    @Override
    public void visitCode() {
        super.visitCode();
        // super.visitCode() has already emitted the onMethodEnter code, so this label follows it.
        mv.visitLabel(startFinally);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void onMethodEnter() {

        // Only _jspService gets an entry call. For jspInit, onFinally emits just initMethodEnd.
        if (isService) {
            /* if it is service method */
            /* okFlag = false */
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, okFlag);
            /*
             * okFlag = RootTracer.topComponentMethodBegin( this, $1, $2, className, methodName,
             * description, staticVariableName, "JSP");
             */
            mv.visitVarInsn(ALOAD, 0);
            // Slots 1 and 2 are read as the request and response, so the flagged service method
            // must take two reference arguments.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitLdcInsn(staticVariableName);
            mv.visitLdcInsn("JSP");
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "topComponentMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
                    false);
            // This result replaces the false stored above and is passed to both the exception and
            // the end call.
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
        // Throws go through the catch-all handler from visitMaxs, which already calls
        // onFinally(ATHROW). Repeating it here would end twice.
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
    public void visitMaxs(int maxStack, int maxLocals) {

        Label endFinally = new Label();
        // A null type catches every Throwable. Added after the body's own handlers, it is searched
        // last and so acts as a finally.
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        onFinally(ATHROW);
        mv.visitInsn(ATHROW);
        // Reserves four extra operand-stack slots for the arguments pushed by the injected calls.
        mv.visitMaxs(maxStack + 4, maxLocals);
    }

    /**
     * Executes mandatory Finally blocks.
     */
    private void onFinally(final int flag) {
        if (isService) {
            /* if it is service method */
            if (flag == ATHROW) {
                // The stack goes from [e] to [e, e]. One copy goes to recordEntryPointException
                // and the other remains for the rethrow.
                mv.visitInsn(DUP);
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(description);
                mv.visitVarInsn(ILOAD, okFlag);
                /*
                 * RootTracer.recordEntryPointException( e, className, methodName, description,
                 * okFlag);
                 */
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                        "recordEntryPointException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
                        false);
            }

            /* RootTracer.topComponentMethodEnd( this, $1, $2, className, methodName, description,
             * staticVariableName, okFlag, flag);
             */
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitLdcInsn(staticVariableName);
            mv.visitVarInsn(ILOAD, okFlag);
            // The exit opcode, for example RETURN (177) or ATHROW (191), tells the tracer how the
            // method left.
            mv.visitLdcInsn(flag);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "topComponentMethodEnd",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
                    false);
        } else if (isInit) {
            /* if it is init method */
            /* RootTracer.initMethodEnd(this, config, className, methodName, description);
             */
            mv.visitVarInsn(ALOAD, 0); // rootpojo instance
            // Slot 1 must hold a reference argument of jspInit. The init path records no
            // exception, even on a throw.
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
