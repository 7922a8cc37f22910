/*
 * Wraps a method with RootTracer calls: a begin call at entry whose boolean result is kept in a
 * new local, an end call before each normal return, and a catch-all handler over the body that
 * records the exception, makes the end call and rethrows. isMongoMethod selects a begin call that
 * gets the values in slots 0 and 1, isMongoDrop one that gets only slot 0. With neither flag set,
 * only the rethrowing handler is added.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgMongoDBMethodAdviceAdapter extends AdviceAdapter {

    private String methodName;
    private String className;
    private String description;
    /**
     * Allocated through the adapter; it carries the begin call's result to every end call and to
     * the handler.
     */
    private int okFlag = newLocal(Type.BOOLEAN_TYPE);
    private boolean isMongoMethod;
    private boolean isMongoDrop;

    Label startFinally = new Label();

    public EgMongoDBMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String className, int amethod,
                                        boolean isMongoMethod, boolean isMongoDrop) {
        super(Opcodes.ASM7, mv, access, name, desc);
        this.className = className;
        this.methodName = name;
        this.description = desc;
        this.isMongoMethod = isMongoMethod;
        this.isMongoDrop = isMongoDrop;
        BTMLog.debugLogger.info(" [MongoDB MethodAdviceAdapter] : {} \t {} \t {}", className, methodName, desc);
    }

    @Override
    public void visitCode() {
        super.visitCode();
        // For an ordinary method super.visitCode() has already emitted the onMethodEnter code, so
        // this label starts the try range just after the begin call.
        mv.visitLabel(startFinally);
    }

    @Override
    protected void onMethodEnter() {
        if (isMongoMethod) {
            // False is stored before the begin call so the local holds a value on every path that
            // later reads it.
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, okFlag);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "mongoDBPointCutMethodBegin",
                               "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, okFlag);
        } else if (isMongoDrop) {
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(Opcodes.ISTORE, okFlag);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "mongoDBPointCutDropMethodBegin",
                               "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(Opcodes.ISTORE, okFlag);
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Explicit throws are skipped because they lie inside the try range and reach the handler
        // added in visitMaxs, which reports each exception once.
        if (opcode != ATHROW) {
            onFinally(opcode);
        }
      }

    @Override
      public void visitMaxs(int maxStack, int maxLocals) {
        // visitMaxs arrives after the last body instruction, so endFinally closes the range there
        // and also starts the handler; a null type catches any Throwable.
        Label endFinally = new Label();
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        onFinally(ATHROW);
        mv.visitInsn(ATHROW);
        mv.visitMaxs(maxStack, maxLocals);
      }

    private void onFinally(int opcode) {
        if (isMongoMethod || isMongoDrop) {
            if (opcode == ATHROW) {
                // Keeps the exception for the rethrow while the copy is consumed by
                // recordSQLException.
                mv.visitInsn(DUP);
                mv.visitLdcInsn(className);
                mv.visitLdcInsn(methodName);
                mv.visitLdcInsn(description);
                mv.visitVarInsn(ILOAD, okFlag);
                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
                        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
            }
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitVarInsn(ILOAD, okFlag);
            // The exit opcode is pushed as an int so methodEnd receives which return kind, or
            // ATHROW, ended the method.
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd",
                               "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        }
    }
}
