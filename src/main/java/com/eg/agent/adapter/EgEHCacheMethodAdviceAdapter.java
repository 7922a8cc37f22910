/*
 * Wraps every method it is given with cache tracing that uses a long token rather than a boolean
 * flag. On entry, RootTracer.ehCachePointCutMethodBegin receives the class, method and descriptor,
 * and its long result is kept in a new local. At each normal return, and in a catch-all handler
 * added by visitMaxs, ehCachePointCutMethodEnd receives that long and the exit opcode. On a throw,
 * the long overload of recordPOJOException is called first, and the exception is then rethrown.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgEHCacheMethodAdviceAdapter extends AdviceAdapter{

	private String methodName;
	private String className;
	private String description;

	/**
	 * Slot index of a two-slot long local holding the value returned by
	 * ehCachePointCutMethodBegin.
	 */
	private int longFlag;

    Label startFinally = new Label();

	public EgEHCacheMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int injectMethodKey){
		super(Opcodes.ASM7, mv, access, name, desc);
		
		// Type.LONG_TYPE makes newLocal reserve two slots, which LSTORE and LLOAD then use as one
		// value.
		this.longFlag = this.newLocal(Type.LONG_TYPE);
		
		this.className = owner;
		this.methodName= name;
		this.description=desc;

		BTMLog.debugLogger.info(" [EhCache Method AdviceAdapter] : {} \t {} \t {} ", owner, name, desc);
		
	}
	
	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startFinally);
	}


	@Override
	protected void onMethodEnter() {

        // Writes 0L into the slot before the begin call's result replaces it.
        mv.visitInsn(LCONST_0);
        mv.visitVarInsn(LSTORE, this.longFlag);

        mv.visitLdcInsn(this.className);
        mv.visitLdcInsn(this.methodName);
        mv.visitLdcInsn(this.description);

        mv.visitMethodInsn(INVOKESTATIC,
                "com/eg/agent/trace/RootTracer",
                "ehCachePointCutMethodBegin",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)J", false);
        mv.visitVarInsn(LSTORE, this.longFlag);
	}


	@Override
	protected void onMethodExit(int opcode) {
		// Throw exits go only through the catch-all handler, so each throw reaches the end call
		// once.
		if (opcode != ATHROW) {
			onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);

		mv.visitMaxs(maxStack , maxLocals);
	}

	private void onFinally(int opcode) {

		if (opcode == ATHROW) {
			// DUP keeps one copy of the throwable for the rethrow while recordPOJOException takes
			// the other.
			mv.visitInsn(Opcodes.DUP);

			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);

			// LLOAD pushes the two-word long that matches the J in recordPOJOException's
			// descriptor.
			mv.visitVarInsn(Opcodes.LLOAD, this.longFlag);

            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                    "recordPOJOException",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)V", false);
        }

        // No DUP here, so a normal return passes its value through unchanged and the end call gets
        // only the strings, token and opcode.
        mv.visitLdcInsn(this.className);
        mv.visitLdcInsn(this.methodName);
        mv.visitLdcInsn(this.description);
        mv.visitVarInsn(Opcodes.LLOAD, this.longFlag);

        // The opcode, for example ARETURN or ATHROW, is passed as an int so the end call knows how
        // the method exited.
        mv.visitLdcInsn(opcode);
        mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
                "ehCachePointCutMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JI)V", false);

    }

}
