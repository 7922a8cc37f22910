/*
 * Instruments only three methods, each picked by exact name and descriptor: send_request taking a
 * ClientRequestInfo, a four-argument invoke taking a Remote and a Method, and processInvocation
 * taking two invocation contexts. For a match, entry code passes this, selected arguments and the
 * method's identity to the matching RootTracer begin hook, and keeps its boolean result in a new
 * local. Every normal return then calls methodEnd with that result. A catch-all handler added over
 * the whole body does the same, and first passes the throwable to recordSQLException before
 * rethrowing it. Any other method gets only the rethrowing handler, and visitCode must open the
 * protected range before visitMaxs closes it.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgEJBHideCommonAdviceAdapter extends AdviceAdapter {
    private int okFlag;
    private String className;
    private String methodName;
    private String description;
    /**
     * At most one of the three flags is set, by the else-if chain in the constructor;
     * onMethodEnter picks the begin hook from it, and onFinally emits nothing when all are false.
     */
    private boolean isWebsphereEjbCall =false;
    private boolean isWeblogicEjbCall =false;
    private boolean isJbossEjbCall =false;
    private boolean websphereCheck = false;
    /**
     * Matching uses these exact descriptors, so a method with the right name but any other
     * signature is not instrumented.
     */
    private static final String send_requestDesc = "(Lorg/omg/PortableInterceptor/ClientRequestInfo;)V";
    private static final String invokeWeblogicDesc = "(Ljava/rmi/Remote;Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;[Ljava/lang/Object;Ljava/lang/reflect/Method;)Ljava/lang/Object;";
    private static final String processInvocationDesc = "(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V";
    Label startFinally = new Label();

    public EgEJBHideCommonAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String className, int version) {
        super(Opcodes.ASM7, mv, access, name, desc);
        okFlag = newLocal(Type.BOOLEAN_TYPE);
        this.className = className;
        this.methodName = name;
        this.description = desc;
        if(name.equals("send_request") && desc.equals(send_requestDesc)){
            isWebsphereEjbCall = true;
        } else if(name.equals("invoke") && desc.equals(invokeWeblogicDesc)){
            isWeblogicEjbCall = true;
        } else if(name.equals("processInvocation") && desc.equals(processInvocationDesc)){
            isJbossEjbCall = true;
        }

        // Every visited method is logged here, whether or not it matched one of the three
        // signatures.
        BTMLog.debugLogger.info(" [Ejb Hide Exit Method AdviceAdapter] : {} \t {} \t {}", className, name, desc);
    }

    @Override
    public void visitCode() {
        // AdviceAdapter emits the entry code for ordinary methods during this call, so the label
        // below starts the protected range after okFlag is stored.
        super.visitCode();
        // try block start
        mv.visitLabel(startFinally);
    }

    @Override
    protected void onMethodEnter() {
        if (this.isWebsphereEjbCall) {
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, okFlag);
            //->      Object  obj  ,Object clientRequestInfo,  String className, String methodName, String description
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);

            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "ejbExitWebspherePointCutBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, okFlag);
        } else if(this.isWeblogicEjbCall){
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, okFlag);
            //->          Object obj                  , Object method,  String className, String methodName, String description
            mv.visitVarInsn(ALOAD, 0);
            // Slots 1 to 4 hold the four parameters, so slot 4 is the Method argument.
            mv.visitVarInsn(ALOAD, 4);

            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "ejbExitWeblogicPointCutBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, okFlag);
        }  else if(this.isJbossEjbCall){
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, okFlag);
            //->              Object obj             ,Object arg1        ,Object arg2            String className, String methodName, String description
            mv.visitVarInsn(ALOAD, 0);
            // Slots 1 and 2 are the two invocation-context parameters, passed after this.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitVarInsn(ALOAD, 2);

            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "ejbExitJbossPointCutBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, okFlag);
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Thrown exits are reported only by the catch-all handler, which keeps an explicit throw
        // from being reported twice.
        if(opcode != ATHROW) {
            onFinally(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // try block end
        Label endFinally = new Label();
        // A null type catches any Throwable over the whole body; the handler is added even for
        // unmatched methods, where it only rethrows.
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);

        onFinally(Opcodes.ATHROW);
        // The rethrow keeps the original exception visible to callers after reporting.
        mv.visitInsn(Opcodes.ATHROW);
        mv.visitMaxs(maxStack, maxLocals);
    }

    private void onFinally(int opcode) {
        if(this.isWebsphereEjbCall || this.isWeblogicEjbCall || this.isJbossEjbCall){
            if (opcode == Opcodes.ATHROW) {
                // DUP leaves a copy of the throwable beneath the recordSQLException arguments for
                // the final ATHROW.
                mv.visitInsn(Opcodes.DUP);
                // ->     Object e,String className, String methodName, String description , boolean isSuccess
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(description);
                mv.visitVarInsn(ILOAD, okFlag);

                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }
            // String className, String methodName, String description , boolean isSuccess ,    int exitCode
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitVarInsn(ILOAD, okFlag);
            // The int exit code is the opcode, e.g. 177 for RETURN or 191 on the handler path.
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        }
    }
}
