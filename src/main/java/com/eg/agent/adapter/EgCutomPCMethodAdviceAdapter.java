/*
 * Wraps every method it is given with custom pointcut tracing, named by pointCutName. On entry,
 * RootTracer.customPointCutMethodBegin receives the class, method, descriptor and pointcut name,
 * and its boolean result is kept in a new local. At each normal return, and in a catch-all handler
 * added by visitMaxs, methodEnd receives the same strings, that flag and the exit opcode. On a
 * throw, recordPOJOException is called first with the throwable, and the exception is then
 * rethrown.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgCutomPCMethodAdviceAdapter extends AdviceAdapter{

	private String methodName;
	private String className;
	private String description;

	private int okFlag;
    /**
     * Name of the custom pointcut, passed only to the begin call; the exit calls identify the
     * method by class, name and descriptor.
     */
    private String customPCname;


    Label startFinally = new Label();

	public EgCutomPCMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int injectMethodKey, String pointCutName){
		super(Opcodes.ASM7, mv, access, name, desc);
		
		this.okFlag = this.newLocal(Type.BOOLEAN_TYPE);
		
		this.className = owner;
		this.methodName= name;
		this.description=desc;
        this.customPCname = pointCutName;

		BTMLog.debugLogger.info(" [Custom PC Method AdviceAdapter] : {} \t {} \t {} ", owner, name, desc);
		
	}
	
	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startFinally);
	}


	@Override
	protected void onMethodEnter() {

        // Writes false into the flag slot before the begin call's result replaces it.
        mv.visitInsn(ICONST_0);
        mv.visitVarInsn(ISTORE, this.okFlag);
        mv.visitLdcInsn(this.className);
        mv.visitLdcInsn(this.methodName);
        mv.visitLdcInsn(this.description);
        mv.visitLdcInsn(this.customPCname);

        mv.visitMethodInsn(INVOKESTATIC,
                "com/eg/agent/trace/RootTracer",
                "customPointCutMethodBegin",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
        mv.visitVarInsn(ISTORE, this.okFlag);
	}


	@Override
	protected void onMethodExit(int opcode) {
		// Throw exits are left to the catch-all handler, so each throw is recorded once.
		if (opcode != ATHROW) {
			onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// Catches any Throwable from the original body, which starts at startFinally after the
		// entry advice.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);

		mv.visitMaxs(maxStack , maxLocals);
	}

	private void onFinally(int opcode) {

		if (opcode == ATHROW) {
			// DUP keeps one copy of the throwable for the final ATHROW while the other is passed
			// to recordPOJOException.
			mv.visitInsn(Opcodes.DUP);

			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);

			mv.visitVarInsn(Opcodes.ILOAD, this.okFlag);
			
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"recordPOJOException", 
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
					false);
		}

		// No DUP here, unlike the JDBC adapters, so methodEnd never sees the return value and the
		// returned value stays untouched.
		mv.visitLdcInsn(this.className);
		mv.visitLdcInsn(this.methodName);
		mv.visitLdcInsn(this.description);

		mv.visitVarInsn(Opcodes.ILOAD, this.okFlag);
		// The opcode, for example IRETURN or ATHROW, tells methodEnd how the method exited.
		mv.visitLdcInsn(opcode);

		mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
				"methodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);

		
	}

}
