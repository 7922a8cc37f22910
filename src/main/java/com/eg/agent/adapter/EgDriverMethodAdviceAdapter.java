/*
 * Traces JDBC Driver.connect(String, Properties) and adds a rethrowing catch-all handler to any
 * other method it wraps. For connect, RootTracer.jdbcConnectionMethodBegin runs on entry and its
 * boolean result is stored in a new local. At each normal return, and in the handler added by
 * visitMaxs, jdbcConnectionMethodEnd receives the returned Connection or the throwable, that flag
 * and the exit opcode. A throw is also passed to recordSQLException before the exception is
 * rethrown.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgDriverMethodAdviceAdapter extends AdviceAdapter{

	private String methodName;
	private String className;
	private String description;
	private boolean isConnectMethod;
	private int  okFlag;
	Label startFinally = new Label();
	/**
	 * The descriptor of Driver.connect; only a method named connect with exactly this descriptor
	 * is traced.
	 */
	private static final String INTERFACE_DRIVER_CONNECT_METHOD_DESC = "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;";


	public EgDriverMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String owner, int injectMethodKey){
		super(Opcodes.ASM7, mv, access, name, desc);
		
		// Reserved before any code is emitted, so the flag slot sits beyond the arguments and does
		// not overlap them.
		this.okFlag = this.newLocal(Type.BOOLEAN_TYPE);
		
		this.className = owner;
		this.methodName= name;
		this.description=desc;

		this.isConnectMethod=false;
		
		if(this.methodName.equals("connect")){
			if(this.description.equals(INTERFACE_DRIVER_CONNECT_METHOD_DESC))
				this.isConnectMethod=true;	
		}
		
		BTMLog.debugLogger.info("[JDBC-Driver MethodAdviceAdapter] : {} \t {} \t {} ", owner, name, desc);
		
	}
	
	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
		if (this.isConnectMethod) {
			// Writes false into the flag first so the slot holds a defined value before the begin
			// call's result replaces it.
			mv.visitInsn(ICONST_0);
			mv.visitVarInsn(ISTORE, this.okFlag);
			
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitMethodInsn(INVOKESTATIC, 
					"com/eg/agent/trace/RootTracer", 
					"jdbcConnectionMethodBegin", 
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);
			mv.visitVarInsn(ISTORE, this.okFlag);
		}
	}
	
	@Override
	protected void onMethodExit(int opcode) {
		// Throw exits are handled only by the catch-all handler, so a throw reaches
		// jdbcConnectionMethodEnd once.
		if(opcode != ATHROW){
			onFinally(opcode);
		}
	}
	
	public void visitMaxs(int maxStack, int maxLocals) {
		
		Label endFinally = new Label();
		// A null type catches every Throwable from the original body; the handler at endFinally
		// lies outside that range.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		
		// The extra 4 gives stack room for the duplicated value and the tracer arguments pushed by
		// onFinally.
		mv.visitMaxs(maxStack+4, maxLocals);
	}

	private void onFinally(int opcode) {
		
		if(this.isConnectMethod)
		{
			if (opcode == ATHROW) {
				// DUP keeps the throwable for the end call and the rethrow after
				// recordSQLException takes one copy.
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				mv.visitVarInsn(Opcodes.ILOAD, this.okFlag);
				mv.visitMethodInsn(INVOKESTATIC, 
						"com/eg/agent/trace/RootTracer", 
						"recordSQLException", 
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", 
						false);
			}

			// On a normal exit the top of the stack is the returned Connection, because connect
			// returns an object; DUP lets the tracer read it and still return it.
			mv.visitInsn(Opcodes.DUP);
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitVarInsn(Opcodes.ILOAD, this.okFlag);
			// The opcode, ARETURN or ATHROW, tells the tracer which way the method left.
			mv.visitLdcInsn(opcode);

			mv.visitMethodInsn(INVOKESTATIC, 
					"com/eg/agent/trace/RootTracer", 
					"jdbcConnectionMethodEnd",  
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
					false);
		}
		
	}
}
