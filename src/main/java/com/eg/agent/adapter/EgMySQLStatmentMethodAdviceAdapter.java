/*
 * Instruments a JDBC Statement method with ASM so that the rewritten bytecode calls static
 * RootTracer hooks at entry, on each normal return and when an exception escapes. The constructor
 * sorts the method by name and descriptor into one of four kinds: SQL-carrying, plain JDBC, close
 * or executeBatch. That kind decides which begin hook onMethodEnter emits and which end hooks
 * onFinally emits. visitCode opens a protected range, and visitMaxs closes it with a catch-all
 * handler that reports the exception and rethrows it. The boolean returned by the begin hook is
 * kept in a new local and passed to every end hook.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgMySQLStatmentMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;

	private String className;

	private String description;
	
	/**
	 * The constructor's if/else chain sets at most one of these four flags. If none is set, the
	 * method gets no hook calls, only the rethrowing handler added in visitMaxs.
	 */
	private boolean isClose = false ;

	private boolean isJdbc = false;

	private boolean isSQL = false;
	
	private boolean isExecuteBatch = false ;

	/**
	 * Index of a fresh boolean local handed out by LocalVariablesSorter. It is allocated in a
	 * field initializer, which runs only after the super constructor has set up the sorter.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	// jdbc.Statement 接口方法
	private static final String INTERFACE_STATMENT_CANCEL_METHOD_DESC = "()V";
	
	private static final String INTERFACE_STATMENT_CLOSE_METHOD_DESC = "()V";

	private static final String INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC = "()Ljava/sql/ResultSet;";
	
	private static final String INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC = "()[I" ;

	private static final String INTERFACE_STATMENT_EXECUTE_METHOD_DESC = "(Ljava/lang/String;)Z";

	/**
	 * For executeUpdate, only this exact descriptor sets isSQL. Other overloads, e.g. one with
	 * descriptor (Ljava/lang/String;)I, get no hooks.
	 */
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE_METHOD_DESC = "(Ljava/lang/String;ZZ)I";

	private static final String INTERFACE_STATMENT_EXECUTEQUERY_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";

	private static final String INTERFACE_STATMENT_ADDBATCH_METHOD_DESC = "(Ljava/lang/String;)V";

	Label startFinally = new Label();

	public EgMySQLStatmentMethodAdviceAdapter(final int acc, final MethodVisitor mv, final String m, String desc, String cls, int atVersion) {
		super(Opcodes.ASM7, mv, acc, m, desc);
		this.className = cls;
		this.methodName = m;
		this.description = desc;
		isJdbc = false;
		isSQL = false;

		// jdbc.Statement 接口方法
		
		if(methodName.equals("close")&&description.equals(INTERFACE_STATMENT_CLOSE_METHOD_DESC)) {
			isClose = true; 
		}else if (methodName.equals("cancel") && description.equals(INTERFACE_STATMENT_CANCEL_METHOD_DESC)) {
			isJdbc = true;
		} else if (methodName.equals("getResultSet") && description.equals(INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC)) {
			isJdbc = true;
		} else if(methodName.equals("executeBatch")&&description.equals(INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC)) {
			isExecuteBatch = true ;
		}
		else if (methodName.equals("execute")) {
			if (description.equals(INTERFACE_STATMENT_EXECUTE_METHOD_DESC)) {// sql
				isSQL = true;
			}
		} else if (methodName.equals("executeUpdate")) {
			if (description.equals(INTERFACE_STATMENT_EXECUTEUPDATE_METHOD_DESC)) {// sql
				isSQL = true;
			}
		} else if (methodName.equals("executeQuery")) {
			if (description.equals(INTERFACE_STATMENT_EXECUTEQUERY_METHOD_DESC)) {// sql
				isSQL = true;
			}
		} else if (methodName.equals("addBatch") && description.equals(INTERFACE_STATMENT_ADDBATCH_METHOD_DESC)) {
			isSQL = true;
		}
		
		
		BTMLog.debugLogger.info(" [MySQL-Statment MethodAdviceAdapter]  : {} \t : {} \t : {}" ,className , methodName ,description);
	}

	/**
	 * @see AdviceAdapter#visitCode()
	 */
	@Override
	public void visitCode() {
		super.visitCode();
		// For ordinary methods, super.visitCode has already run onMethodEnter, so the entry hook
		// lies before this label and outside the catch-all range.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
		if (isSQL) {// JDBC
			// okFlag is zeroed first so that it holds a defined value; the hook's result then
			// overwrites it.
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			mv.visitVarInsn(ALOAD, 0);// this
			// Local 1 is the first parameter, which is the SQL string in every descriptor that
			// sets isSQL.
			mv.visitVarInsn(ALOAD, 1);// sql
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		} else if(isJdbc||isClose||isExecuteBatch) {// 走普通跟踪
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			// This local shadows the field, so the constants below read this.methodName
			// explicitly. For close()V it resolves to jdbcCloseMethodBegin; for cancel or
			// getResultSet it resolves to jdbcStatmentMethodBegin.
			String methodName = null ;
			if(isExecuteBatch) {
				methodName ="jdbcExecuteBatchMethodBegin" ;
			}else {
				methodName = (isJdbc? "jdbcStatmentMethodBegin" :"jdbcCloseMethodBegin") ;
			}
			
			mv.visitVarInsn(ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(this.methodName);
			mv.visitLdcInsn(this.description);
			mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer",methodName ,"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		}
	}

	@Override
	protected void onMethodExit(final int opcode) {
		// Exception exits are left to the handler built in visitMaxs, so only return opcodes get
		// end hooks here; otherwise an explicit throw would be reported twice.
		if (opcode != ATHROW) {
			this.onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
		final Label endFinally = new Label();
		// A null type catches every Throwable. The range runs from the label after the entry hook
		// up to the handler, so it also covers the injected exit hooks.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// On entering the handler, the thrown object is the only value on the stack. onFinally
		// duplicates it for each hook that takes it and leaves the original for the rethrow.
		this.onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	private void onFinally(final int opcode) {
		if (isSQL || isJdbc || isClose||isExecuteBatch) {
			// The duplicated throwable is the first argument to recordSQLException, followed by
			// the class, method, descriptor and okFlag.
			if (opcode == ATHROW) {
				mv.visitInsn(DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(ILOAD, okFlag);
				mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}

			if (isSQL) {// jdbc.sql
				if (opcode == ATHROW) {
					mv.visitInsn(DUP);
					mv.visitLdcInsn(className);
					mv.visitLdcInsn(methodName);
					mv.visitLdcInsn(description);
					mv.visitVarInsn(ILOAD, okFlag);
					// The exit opcode is pushed as an int constant, so the hook can tell ATHROW
					// (191) from returns such as IRETURN (172) or RETURN (177).
					mv.visitLdcInsn(opcode);
					mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
				} else {
					mv.visitLdcInsn(className);
					mv.visitLdcInsn(methodName);
					mv.visitLdcInsn(description);
					mv.visitVarInsn(ILOAD, okFlag);
					mv.visitLdcInsn(opcode);
					mv.visitMethodInsn(INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd",
							"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
				}

			} else {// jdbc 普通
				// This local shadows the field again. Only executeBatch has its own end hook;
				// cancel, getResultSet and close all end in methodEnd.
				String methodName = null ;
				if(isExecuteBatch) {
					methodName ="jdbcExecuteBatchMethodEnd" ;
				}else {
					methodName = "methodEnd" ;
				}
				
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(this.methodName);
				mv.visitLdcInsn(this.description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",methodName ,"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
				
			}
		}
	}
}
