/*
 * Wraps each method it visits with RootTracer calls: mulePointCutMethodBegin at entry with the
 * values in slots 0 and 1, mulePointCutMethodEnd before each normal return, and a catch-all
 * handler over the body. The handler reports the exception through recordEntryPointException,
 * calls the end method and rethrows. The begin result is stored in a new local and handed to every
 * later call.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgMuleAdviceAdapter extends AdviceAdapter {

    private String methodName;
    private String className;
    private String description;
    private int okFlag = newLocal(Type.BOOLEAN_TYPE);

    Label startFinally = new Label();

    public EgMuleAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String className, int amethod) {
        super(Opcodes.ASM7, mv, access, name, desc);
        this.className = className;
        this.methodName = name;
        this.description = desc;
        BTMLog.debugLogger.info(" [Mule MethodAdviceAdapter] : {} \t : {} \t : {}", className, methodName, desc);
    }

    @Override
    public void visitCode() {
        super.visitCode();
        mv.visitLabel(startFinally);
    }

    @Override
    protected void onMethodEnter() {
        // Storing false first gives the local a value on every path that reads it, before the
        // begin result replaces it.
        mv.visitInsn(ICONST_0);
        mv.visitVarInsn(Opcodes.ISTORE, okFlag);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitLdcInsn(className);
        mv.visitLdcInsn(methodName);
        mv.visitLdcInsn(description);
        mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "mulePointCutMethodBegin",
                           "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
        mv.visitVarInsn(Opcodes.ISTORE, okFlag);
      }

    @Override
    protected void onMethodExit(int opcode) {
        // ATHROW exits are left to the handler from visitMaxs, so each exception is reported once.
        if (opcode != ATHROW) {
            onFinally(opcode);
        }
      }

    @Override
      public void visitMaxs(int maxStack, int maxLocals) {
        Label endFinally = new Label();
        // The range runs from the label set in visitCode to the end of the body, and the handler
        // starts at endFinally; a null type catches any Throwable.
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        onFinally(ATHROW);
        mv.visitInsn(ATHROW);
        mv.visitMaxs(maxStack, maxLocals);
      }

    private void onFinally(int opcode) {
        if (opcode == ATHROW) {
            // DUP keeps the exception on the stack for the ATHROW that follows the end call.
            mv.visitInsn(DUP);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitVarInsn(ILOAD, okFlag);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException",
                               "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
        }
        mv.visitLdcInsn(className);
        mv.visitLdcInsn(methodName);
        mv.visitLdcInsn(description);
        mv.visitVarInsn(ILOAD, okFlag);
        mv.visitLdcInsn(opcode);
        mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "mulePointCutMethodEnd",
                           "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
    }
}
