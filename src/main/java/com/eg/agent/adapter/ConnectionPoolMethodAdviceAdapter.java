/*
 * Wraps JDBC pool connection factories with tracer calls: getConnection, getPooledConnection and
 * getXAConnection, each in its no-argument or user/password form. On entry,
 * RootTracer.jdbcConnectionMethodBegin is called and its boolean result is kept in a new local. At
 * each normal return, and in a catch-all handler that visitMaxs appends around the body,
 * jdbcConnectionMethodEnd receives the returned object or the throwable. A thrown exception is
 * also passed to recordSQLException before it is rethrown. Other methods get only a handler that
 * rethrows.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class ConnectionPoolMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String description;
	private boolean isConnectMethod;

	/**
	 * Local slot from newLocal that holds jdbcConnectionMethodBegin's result; both exit calls read
	 * it.
	 */
	private int okFlag;

	/**
	 * Placed in visitCode after super.visitCode, which for an ordinary method has already emitted
	 * the entry advice, so the catch-all range starts at the original body rather than the begin
	 * call.
	 */
	Label startFinally = new Label();

	private static final String INTERFACE_DATASOURCE_GETCONNECT_METHOD1_DESC = "()Ljava/sql/Connection;";
	private static final String INTERFACE_DATASOURCE_GETCONNECT_METHOD2_DESC = "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;";

	private static final String INTERFACE_CONNECTIONPOOLDATASOURCE_GETPOOLEDCONNECTION_METHOD1_DESC = "()Ljavax/sql/PooledConnection;";
	private static final String INTERFACE_CONNECTIONPOOLDATASOURCE_GETPOOLEDCONNECTION_METHOD2_DESC = "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;";

	private static final String INTERFACE_XADATASOURCE_GETXACONNECTION_METHOD1_DESC = "()Ljavax/sql/XAConnection;";
	private static final String INTERFACE_XADATASOURCE_GETXACONNECTION_METHOD2_DESC = "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/XAConnection;";

	public ConnectionPoolMethodAdviceAdapter(int access, MethodVisitor mv,
			String name, String desc, String owner, int injectMethodKey) {
		super(Opcodes.ASM7, mv, access, name, desc);

		// Reserved in the constructor so the slot exists before any instruction is emitted;
		// newLocal places it beyond the method's arguments.
		this.okFlag = this.newLocal(Type.BOOLEAN_TYPE);

		this.className = owner;
		this.methodName = name;
		this.description = desc;

		this.isConnectMethod = false;

		// Only these exact name and descriptor pairs set isConnectMethod; a same-named method with
		// another signature is not traced.
		if (this.methodName.equals("getConnection")) {
			if (this.description.equals(INTERFACE_DATASOURCE_GETCONNECT_METHOD1_DESC) || this.description.equals(INTERFACE_DATASOURCE_GETCONNECT_METHOD2_DESC))
				this.isConnectMethod = true;
		} else if (this.methodName.equals("getPooledConnection")) {
			if (this.description.equals(INTERFACE_CONNECTIONPOOLDATASOURCE_GETPOOLEDCONNECTION_METHOD1_DESC) || this.description.equals(INTERFACE_CONNECTIONPOOLDATASOURCE_GETPOOLEDCONNECTION_METHOD2_DESC))
				this.isConnectMethod = true;
		} else if (this.methodName.equals("getXAConnection")) {
			if (this.description.equals(INTERFACE_XADATASOURCE_GETXACONNECTION_METHOD1_DESC) || this.description.equals(INTERFACE_XADATASOURCE_GETXACONNECTION_METHOD2_DESC))
				this.isConnectMethod = true;
		}

		BTMLog.debugLogger.info("[JDBC-ConnectionPool MethodAdviceAdapter] : {} \t {} \t {} ", owner, name, desc);
	}

	public void visitCode() {
		super.visitCode();
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
		if (this.isConnectMethod) {
			// Writes false into the slot first so it holds a defined value before the begin call's
			// result replaces it.
			mv.visitInsn(ICONST_0);
			mv.visitVarInsn(ISTORE, this.okFlag);

			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jdbcConnectionMethodBegin",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);
			mv.visitVarInsn(ISTORE, this.okFlag);
		}
	}

	@Override
	protected void onMethodExit(int opcode) {
		// Throw exits are handled once, by the catch-all handler, which also catches explicit
		// throws; calling onFinally here as well would record them twice.
		if (opcode != ATHROW) {
			onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// A null type makes this handler catch any Throwable thrown between the two labels; the
		// handler code itself sits after the body, so it is outside its own range.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// At the handler the throwable is the only stack item; onFinally reports it and leaves it
		// in place for the ATHROW that follows.
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);

		// The extra 4 gives stack room for the duplicated value and the pushed tracer arguments.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	private void onFinally(int opcode) {
		if (this.isConnectMethod) {
			if (opcode == ATHROW) {
				// DUP keeps one copy of the throwable for jdbcConnectionMethodEnd and one for the
				// rethrow.
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(this.className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				mv.visitVarInsn(Opcodes.ILOAD, this.okFlag);
				mv.visitMethodInsn(INVOKESTATIC,
						"com/eg/agent/trace/RootTracer", "recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
						false);
			}

			// Every matched descriptor returns an object, so on a normal return the top of the
			// stack is the returned reference; DUP lets the tracer take it while the original is
			// still returned.
			mv.visitInsn(Opcodes.DUP);
			mv.visitLdcInsn(this.className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitVarInsn(Opcodes.ILOAD, this.okFlag);
			// The opcode, for example ARETURN or ATHROW, tells the tracer whether the exit was a
			// return or a throw.
			mv.visitLdcInsn(opcode);

			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"jdbcConnectionMethodEnd",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
					false);
		}

	}
}
