/*
 * Wraps every method it is built for with RootTracer hooks: a begin call on entry, an end call at
 * each exit, and an exception report before the rethrow. It follows the same label, exit and
 * handler flow as the HTTP adapter but has no kind selection, so the hooks are always emitted.
 * onMethodEnter stores the begin hook's boolean in a new local, and onFinally passes that value to
 * recordSQLException and iBatisMethodEnd.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgIBatisMethodAdviceAdapter extends AdviceAdapter {
	
	private String methodName;
	private String className;
	private String description;
	
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);
	Label startFinally = new Label();
	
	public EgIBatisMethodAdviceAdapter(final int access, final MethodVisitor mv,
            final String className, final String name, final String desc,final int version) {
		super(Opcodes.ASM7, mv, access, name, desc);
		this.className = className;
        this.methodName = name;
        this.description = desc;
        BTMLog.debugLogger.info("[IBatis MethodAdviceAdapter] : {} \t {} \t {}" , className, methodName, description);
	}
	
	@Override	
    public void visitCode()
    { 
        super.visitCode();
        mv.visitLabel(startFinally); 
    }
		
	@Override
	protected void onMethodEnter() {
		// Add the following code at method enter,
        // okFlag = RootTracer.iBatisMethodBegin(this, firstArgument, this.className, this.methodName, this.description);
		
		mv.visitInsn(Opcodes.ICONST_0);
        mv.visitVarInsn(Opcodes.ISTORE, okFlag);
        
		// Slots 0 and 1 are pushed as the two Object arguments, so both must hold references, such
		// as this and the first argument of an instance method, or the generated code will not
		// verify.
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitLdcInsn(className);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(description);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC,
				"com/eg/agent/trace/RootTracer", "iBatisMethodBegin",
				"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
		
		mv.visitVarInsn(Opcodes.ISTORE, okFlag);	
		
	}

	@Override
	protected void onMethodExit(final int opcode) {
		// Explicit throws are left to the catch-all handler from visitMaxs, which reports each
		// escaping exception once.
		if (opcode != Opcodes.ATHROW) {
			//Logic in [finally]; add "finally handle" Instructions to all standard exit-point to handle the return value and throw exception
			onFinally(opcode);
		}
	}
	
	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
        Label endFinally = new Label();
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		mv.visitMaxs(maxStack, maxLocals);
	}
	
	private void onFinally(final int opcode) {
		//if it is an exception, record it
		if (opcode == ATHROW) {
			
			mv.visitInsn(DUP);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,"com/eg/agent/trace/RootTracer",
				               "recordSQLException",
				               "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
		}
		
		//function end
		mv.visitLdcInsn(className);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(description);
		mv.visitVarInsn(Opcodes.ILOAD, okFlag); 
		mv.visitLdcInsn(opcode);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC,"com/eg/agent/trace/RootTracer",
				"iBatisMethodEnd",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
	}
}
