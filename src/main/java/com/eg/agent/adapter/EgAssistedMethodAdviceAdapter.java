/*
 * Wraps methods whose name has an entry in BTMUtils.RUM_MAPPING with two tracer calls. On entry,
 * RootTracer.injectMethodBegin receives local slot 2, the class, name and descriptor, and a field
 * name, and its boolean result is stored in a new local. At each normal return,
 * autoInstrumentValidator receives this, slot 2, the same strings and that flag. A catch-all
 * handler from visitMaxs rethrows any exception without a tracer call.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMUtils;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgAssistedMethodAdviceAdapter extends AdviceAdapter{

	private String methodName;
	private String className;
	private String description;
	private int okFlag;

    /**
     * Built by the same getPlainDescription(name, desc) call as the static field names in
     * AddAutoRumStaticFieldAdapter, so it matches the field added there for this method.
     */
    private String staticVariableName;

    Label startFinally = new Label();

	public EgAssistedMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int injectMethodKey, boolean use){
		super(Opcodes.ASM7, mv, access, name, desc);
		
		this.okFlag = this.newLocal(Type.BOOLEAN_TYPE);
		
		this.className = owner;
		this.methodName= name;
		this.description=desc;
        this.staticVariableName = BTMUtils.getPlainDescription(name, desc);
		
	}
	
	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startFinally);
	}


	@Override
	protected void onMethodEnter() {

        if (BTMUtils.RUM_MAPPING.get(methodName) != null) {

            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, this.okFlag);

            // Reads local slot 2 as a reference, so the method must be an instance method whose
            // slot 2 holds an object, for example a second reference parameter after a one-slot
            // first one.
            mv.visitVarInsn(ALOAD, 2);
            mv.visitLdcInsn(this.className);
            mv.visitLdcInsn(this.methodName);
            mv.visitLdcInsn(this.description);
            mv.visitLdcInsn(this.staticVariableName);

            mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "injectMethodBegin",
                    "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);

            mv.visitVarInsn(ISTORE, this.okFlag);
        }
	}
	

	@Override
	protected void onMethodExit(int opcode) {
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

		// The extra 4 gives stack room for the advice arguments, up to seven of them on the exit
		// call.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}
	
	private void onFinally(int opcode) {
        if (BTMUtils.RUM_MAPPING.get(methodName) != null) {
            // Throw exits emit nothing, so an exception leaves autoInstrumentValidator uncalled.
            if (opcode != ATHROW) {

                // Slot 0 is passed as the receiver, which holds only in instance methods.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 2);
                mv.visitLdcInsn(this.className);
                mv.visitLdcInsn(this.methodName);
                mv.visitLdcInsn(this.description);
                mv.visitLdcInsn(this.staticVariableName);
                mv.visitVarInsn(ILOAD, this.okFlag);

                mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "autoInstrumentValidator",
                        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);

            }
        }
	}

}
