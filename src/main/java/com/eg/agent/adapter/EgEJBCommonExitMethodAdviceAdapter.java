/*
 * Rewrites each visited method's bytecode so that RootTracer.ejbExitCommonPointCutBegin runs on
 * entry and methodEnd runs on every exit. A catch-all handler added over the whole body covers
 * thrown exits: it also hands the throwable to recordSQLException and then rethrows it. The
 * constructor decides once, from STUB_METHODS, whether the method is traced, and that flag gates
 * every emitted tracer call. The begin hook's boolean result is kept in a new local and passed to
 * each end call. ASM must drive visitCode, then the body, then visitMaxs, since the range opened
 * in visitCode is closed in visitMaxs.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

import java.util.HashMap;

public class EgEJBCommonExitMethodAdviceAdapter extends AdviceAdapter {
    /**
     * Index of a fresh boolean local, allocated in the constructor, that holds the value returned
     * by the begin hook.
     */
    private int okFlag;
    /**
     * Stays true unless the name and descriptor pair matches STUB_METHODS; when false, no tracer
     * calls are emitted, though the rethrowing handler still is.
     */
    private boolean interMethod = true;
    private String className;
    private String methodName;
    private String description;

    Label startFinally = new Label();

    public EgEJBCommonExitMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String className, int version) {
        super(Opcodes.ASM7, mv, access, name, desc);
        okFlag = newLocal(Type.BOOLEAN_TYPE);
        this.className = className;
        this.methodName = name;
        this.description = desc;
        // stub/infrastructure methods are not traced
        String methodType = STUB_METHODS.get(desc);
        if (methodType != null) {
            // A method is skipped only when both descriptor and name match: deactivate()V is
            // skipped, but a run()V method is still traced.
            if (methodType.equals(name)) {
                interMethod = false;
            }
        }
        if (interMethod) {
            BTMLog.debugLogger.info(" [Ejb Common Exit Method AdviceAdapter] : {} \t {} \t {}", className, name, desc);
        }
    }

    @Override
    public void visitCode() {
        // For ordinary methods, AdviceAdapter emits the onMethodEnter code during this call, so
        // the protected range opened below starts after okFlag is stored and the handler can read
        // it.
        super.visitCode();
        // try block start
        mv.visitLabel(startFinally);
    }

    @Override
    protected void onMethodEnter() {
        if (interMethod) {
            // okFlag is set to false before the begin call, so the local holds a value even before
            // the hook returns.
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, okFlag);

            // ->           String className, String methodName, String description
            mv.visitLdcInsn(className);
            mv.visitLdcInsn(methodName);
            mv.visitLdcInsn(description);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "ejbExitCommonPointCutBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
            mv.visitVarInsn(ISTORE, okFlag);
        }
    }

    @Override
    protected void onMethodExit(int opcode) {
        // Thrown exits are left to the catch-all handler added in visitMaxs; emitting onFinally
        // here too would report an explicit throw twice.
        if (opcode != ATHROW) {
            onFinally(opcode);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // try block end
        Label endFinally = new Label();
        // A null type makes the handler catch any Throwable over the whole body, like a finally
        // block; on entry the stack holds only the throwable.
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);

        // The handler reports with exit code ATHROW, then rethrows the same throwable so callers
        // see the original exception.
        onFinally(Opcodes.ATHROW);
        mv.visitInsn(Opcodes.ATHROW);
        mv.visitMaxs(maxStack, maxLocals);
    }

    private void onFinally(int opcode) {
        if (interMethod) {
            if (opcode == Opcodes.ATHROW) {
                // DUP keeps a copy of the throwable beneath the recordSQLException arguments, so
                // it is still on the stack for the rethrow.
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
            // The opcode is pushed as the int exit code, e.g. 177 for RETURN, 172 for IRETURN or
            // 191 on the handler path.
            mv.visitLdcInsn(opcode);
            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd",
                    "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
        }
    }

    /**
     * Maps a descriptor to the one method name left untraced with that descriptor; because keys
     * are descriptors, each can exclude only one name, so the two orb entries work only because
     * their descriptors differ.
     */
    private static final HashMap<String, String> STUB_METHODS = new HashMap<String, String>();

    static {
        STUB_METHODS.put("()[Ljava/lang/String;", "_ids");
        STUB_METHODS.put("(Lweblogic/rmi/internal/StubInfo;)V", "ensureInitialized");
        STUB_METHODS.put("()Lweblogic/rmi/internal/StubInfo;", "getStubInfo");
        STUB_METHODS.put("()Lweblogic/ejb/spi/BusinessHandle;", "_WL_getBusinessObjectHandle");
        STUB_METHODS.put("()Lorg/omg/CORBA/Object;", "thisObject");
        STUB_METHODS.put("()Ljava/rmi/Remote;", "getTarget");
        STUB_METHODS.put("(Lorg/omg/CORBA/portable/Delegate;)V", "_set_delegate");
        STUB_METHODS.put("()V", "deactivate");
        STUB_METHODS.put("(Ljava/rmi/Remote;)V", "setTarget");
        STUB_METHODS.put("(Ljava/lang/String;Lorg/omg/CORBA/portable/InputStream;Lorg/omg/CORBA/portable/ResponseHandler;)Lorg/omg/CORBA/portable/OutputStream;",
                "_invoke");
        STUB_METHODS.put("()Lorg/omg/CORBA/ORB;", "orb");
        STUB_METHODS.put("(Lorg/omg/CORBA/ORB;)V", "orb");
    }
}
