/*
 * Instruments JDBC statement methods. The constructor matches the method name and descriptor to
 * one of five categories, and that category decides which RootTracer begin hook runs on entry and
 * which end hook runs on exit. The begin hook's boolean result is kept in a new local and passed
 * to every end call. visitCode opens a guarded range after the entry code, and visitMaxs closes it
 * with a catch-all handler that records the exception as SQL, reports the end and rethrows. A
 * method matching no category gets no hook calls, only a handler that rethrows.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * SQL CallableStatment/PreparedStatment MethodAdviceAdapter<br/>
 * 基于
 * 1.java.sql.Statement
 * 2.java.sql.PreparedStatement
 * 3.java.sql.CallableStatement
 * 的方法改写根据类型进行业务监控
 */
public class EgSQLCallableStatmentMethodAdviceAdapter extends AdviceAdapter {
	private String methodName;
	private String className;
	private String description;
	
	/**
	 * At most one of these flags becomes true, because the constructor sets them in a single
	 * if-else chain. onMethodEnter and onFinally test them in different orders and still agree
	 * because of that.
	 */
	private boolean isClose = false;//close
	private boolean isJdbc = false;//common
	private boolean isSQL = false;//common sql statment object	
	private boolean isSQLParameter = false;//自定义sql	
	private boolean isExecuteBatch = false;//执行批
	
	/**
	 * cancel, close and the no-argument addBatch share the descriptor ()V, so only the method name
	 * tells them apart.
	 */
	private final static String INTERFACE_STATMENT_CANCEL_METHOD_DESC = "()V";
	private final static String INTERFACE_STATMENT_CLOSE_METHOD_DESC = "()V";
	
	private final static String INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC = "()Ljava/sql/ResultSet;";
	private final static String INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC = "()[I";
	
	//执行sql
	private final static String INTERFACE_STATMENT_EXECUTE0_METHOD_DESC = "()Z";
	/**
	 * Each overload taking SQL text has a String as its first parameter, which onMethodEnter reads
	 * from local slot 1.
	 */
	private final static String INTERFACE_STATMENT_EXECUTE1_METHOD_DESC = "(Ljava/lang/String;)Z";
	private final static String INTERFACE_STATMENT_EXECUTE2_METHOD_DESC = "(Ljava/lang/String;I)Z";
	private final static String INTERFACE_STATMENT_EXECUTE3_METHOD_DESC = "(Ljava/lang/String;[I)Z";
	private final static String INTERFACE_STATMENT_EXECUTE4_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Z";
	
	//执行修改语句
	private final static String INTERFACE_STATMENT_EXECUTEUPDATE0_METHOD_DESC = "()I";
	private final static String INTERFACE_STATMENT_EXECUTEUPDATE1_METHOD_DESC = "(Ljava/lang/String;)I";
	private final static String INTERFACE_STATMENT_EXECUTEUPDATE2_METHOD_DESC = "(Ljava/lang/String;I)I";
	private final static String INTERFACE_STATMENT_EXECUTEUPDATE3_METHOD_DESC = "(Ljava/lang/String;[I)I";
	private final static String INTERFACE_STATMENT_EXECUTEUPDATE4_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)I";
	
	
	/**
	 * executeQuery() and getResultSet share this descriptor; the name decides between isSQL and
	 * isJdbc.
	 */
	private final static String INTERFACE_STATMENT_EXECUTEQUERY1_METHOD_DESC = "()Ljava/sql/ResultSet;";
	private final static String INTERFACE_STATMENT_EXECUTEQUERY2_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";
	
	
	private final static String INTERFACE_STATMENT_ADDBATCH1_METHOD_DESC = "()V";
	private final static String INTERFACE_STATMENT_ADDBATCH2_METHOD_DESC = "(Ljava/lang/String;)V";
	
	public EgSQLCallableStatmentMethodAdviceAdapter(int access, MethodVisitor mv, 
			String mname, String desc, String cname,int mec) {
		super(Opcodes.ASM7, mv, access, mname, desc);
		
		className = cname;
		methodName = mname;
		description = desc;
		isClose = false;
		isJdbc = false;
		isSQL = false;
		isSQLParameter = false;
		isExecuteBatch = false;
		
		/****
		 * 触发SQL行为
		 * 1.close  ()V
		 * 2.getResultSet  ()Ljava/sql/ResultSet;
		 * 3.executeBatch ()[I
		 * 4.execute 
		 *   execute ()Z/JDBCPrepared
		 *   execute (Ljava/lang/String;)Z
		 *   execute (Ljava/lang/String;I)Z
		 *   execute (Ljava/lang/String;[I)Z
		 *   execute (Ljava/lang/String;[Ljava/lang/String;)Z
		 * 5.executeUpdate
		 *   executeUpdate   ()I/JDBCPrepared
		 *   executeUpdate (Ljava/lang/String;)I
		 *   executeUpdate (Ljava/lang/String;I)I
		 *   executeUpdate (Ljava/lang/String;[I)I
		 *   executeUpdate (Ljava/lang/String;[Ljava/lang/String;)I
		 * 6.addBatch 
		 *   addBatch ()V
		 *   addBatch (Ljava/lang/String;)V
		 * 7.executeQuery
		 *   executeQuery ()Ljava/sql/ResultSet;
		 *   executeQuery (Ljava/lang/String;)Ljava/sql/ResultSet;
		 * 8.cancel ()V
		 */
		if(methodName.equals("close") && description.equals(INTERFACE_STATMENT_CLOSE_METHOD_DESC)) {
			isClose = true;
		} else if(methodName.equals("cancel") && description.equals(INTERFACE_STATMENT_CANCEL_METHOD_DESC)) {
			isJdbc = true;	
		} else if (methodName.equals("getResultSet") && description.equals(INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC)) {
			isJdbc = true;
		} else if(methodName.equals("executeBatch") && description.equals(INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC)) {
			isExecuteBatch = true;
		} else if (methodName.equals("execute")) {
			if (description.equals(INTERFACE_STATMENT_EXECUTE0_METHOD_DESC)) {
				isSQL = true;
			} else if (description.equals(INTERFACE_STATMENT_EXECUTE1_METHOD_DESC)
					|| description.equals(INTERFACE_STATMENT_EXECUTE2_METHOD_DESC)
					|| description.equals(INTERFACE_STATMENT_EXECUTE3_METHOD_DESC)
					|| description.equals(INTERFACE_STATMENT_EXECUTE4_METHOD_DESC)) {
				isSQLParameter = true;
			}
		} else if(methodName.equals("executeUpdate")) {
			if(description.equals(INTERFACE_STATMENT_EXECUTEUPDATE0_METHOD_DESC)) {
				isSQL = true;
			} else if(description.equals(INTERFACE_STATMENT_EXECUTEUPDATE1_METHOD_DESC)
					|| description.equals(INTERFACE_STATMENT_EXECUTEUPDATE2_METHOD_DESC)
					|| description.equals(INTERFACE_STATMENT_EXECUTEUPDATE3_METHOD_DESC)
					|| description.equals(INTERFACE_STATMENT_EXECUTEUPDATE4_METHOD_DESC)) {
				isSQLParameter = true;
			}
		} else if(methodName.equals("executeQuery")) {
			if(description.equals(INTERFACE_STATMENT_EXECUTEQUERY1_METHOD_DESC)) {
				isSQL = true;
			} else if(description.equals(INTERFACE_STATMENT_EXECUTEQUERY2_METHOD_DESC)) {
				isSQLParameter = true;
			}
		} else if(methodName.equals("addBatch")) {
			if(description.equals(INTERFACE_STATMENT_ADDBATCH1_METHOD_DESC)) {
				isSQL = true;
			} else if(description.equals(INTERFACE_STATMENT_ADDBATCH2_METHOD_DESC)) {
				isSQLParameter = true;
			}
		} 
		
		BTMLog.debugLogger.info("[SQL-Callable Statment MethodAdviceAdapter] : {} \t : {} \t : {} ", cname, mname, desc);
	}

	//try 开始
	Label startFinally = new Label();

	//结果，例:result = false;
	 private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	@Override
	public void visitCode() {
		super.visitCode();
		// super.visitCode has already emitted the entry hook for an ordinary method, so the
		// guarded range starts after it.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
		/****
		 * result = false;
		 * try {
		 *    result = RootTracer.jtdsCallableOrPreparedStatmentMethodBegin(this, [class, method, desc])
		 * }
		 * 
		 * try {
		 *   result = RootTracer.jtdsStatmentMethodBegin(this, sql, [class, method, desc])
		 * }
		 * 
		 * try {
		 *   result = RootTracer.jdbcExecuteBatchMethodBegin/jdbcStatmentMethodBegin/jdbcCloseMethodBegin(this, [class, method, desc])
		 * }
		 */	
		
		if(isSQL) {//无参数sql
			 // The flag starts as false and is then overwritten by the hook's boolean result,
			 // which every end call loads.
			 mv.visitInsn(Opcodes.ICONST_0);//Type.BOOLEAN_TYPE
			 mv.visitVarInsn(Type.BOOLEAN_TYPE.getOpcode(Opcodes.ISTORE), okFlag);
			 // Only the receiver is passed, because the no-argument forms take no SQL text.
			 mv.visitVarInsn(Opcodes.ALOAD, 0);
			 mv.visitLdcInsn(className);
			 mv.visitLdcInsn(methodName);
			 mv.visitLdcInsn(description);
			 mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsCallableOrPreparedStatmentMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			 mv.visitVarInsn(Type.BOOLEAN_TYPE.getOpcode(Opcodes.ISTORE), okFlag);
		}  else if(isSQLParameter) {
			  mv.visitInsn(Opcodes.ICONST_0);//Type.BOOLEAN_TYPE
			  mv.visitVarInsn(Type.BOOLEAN_TYPE.getOpcode(Opcodes.ISTORE), okFlag);						
			  mv.visitVarInsn(Opcodes.ALOAD, 0);
			  // For every descriptor routed here, slot 1 holds the SQL String, since it is the
			  // first parameter of an instance method.
			  mv.visitVarInsn(Opcodes.ALOAD, 1);
			  mv.visitLdcInsn(className);
			  mv.visitLdcInsn(methodName);
			  mv.visitLdcInsn(description);
			  mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			  mv.visitVarInsn(Type.BOOLEAN_TYPE.getOpcode(Opcodes.ISTORE), okFlag);
			  
		} else if(isJdbc || isClose || isExecuteBatch) {
			 mv.visitInsn(Opcodes.ICONST_0);//Type.BOOLEAN_TYPE
			 mv.visitVarInsn(Type.BOOLEAN_TYPE.getOpcode(Opcodes.ISTORE), okFlag);	
			 
		 
			 // executeBatch goes to jdbcExecuteBatchMethodBegin, cancel and getResultSet go to
			 // jdbcStatmentMethodBegin, and close goes to jdbcCloseMethodBegin. The last choice is
			 // reached only when isClose is the flag that was set.
			 String method = isExecuteBatch ? "jdbcExecuteBatchMethodBegin" : 
				 (isJdbc ?  "jdbcStatmentMethodBegin" : "jdbcCloseMethodBegin");
			 
			 mv.visitVarInsn(Opcodes.ALOAD, 0);		
			 mv.visitLdcInsn(className);
			 mv.visitLdcInsn(methodName);
			 mv.visitLdcInsn(description);
			 mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", method, "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			 mv.visitVarInsn(Type.BOOLEAN_TYPE.getOpcode(Opcodes.ISTORE), okFlag);							
		
									
		}
	}
			

	@Override
	protected void onMethodExit(int opcode) {
		//throw 由visitMaxs中的catch块处理
		if (opcode != Opcodes.ATHROW) {
			// Throws are handled by the catch-all handler from visitMaxs; skipping them here keeps
			// an explicit throw from being reported twice.
			onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		//try throw <exception>
		Label endFinally = new Label();
		// A null type catches any Throwable. The handler starts where the range ends, so its own
		// code is not guarded.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		onFinally(Opcodes.ATHROW);
		mv.visitInsn(Opcodes.ATHROW);
		// On the handler path for isSQL or isSQLParameter, the stack holds the exception, its
		// copy, three strings, the flag and the opcode, which is seven entries at once. The value
		// passed on is raised by four.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	
	/**
	 * Methods matching no category fail this guard and get no end calls, so their handler does
	 * nothing but rethrow.
	 */
	private void onFinally(int opcode) {
		//向RootTracer传值
		if (isSQL || isJdbc || isClose || isSQLParameter || isExecuteBatch) {
			/***
			 * //异常处理
			 * RootTracer.recordSQLException(<exception>, [class, method, desc, result])
			 * 
			 * RootTracer.jtdsCallableOrPreparedStatmentMethodEnd([<exception>,] [class, method, desc, result, opcode])
			 * RootTracer.jtdsStatmentMethodEnd([<exception>,] [class, method, desc, result, opcode])
			 * RootTracer.jdbcExecuteBatchMethodEnd([class, method, desc, result, opcode])
			 * RootTracer.methodEnd([class, method, desc, result, opcode])
			 */
			
 			if (opcode == Opcodes.ATHROW) {
				// In every category, this first copy of the exception is consumed by
				// recordSQLException.
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"recordSQLException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
						false);
			}
				
			
			
			// isSQL and isSQLParameter use end hooks that have two overloads. From the handler,
			// the exception is passed as the first argument; a normal return uses the form without
			// it.
			if(isSQL) {//无参数sql
			  if(opcode == Opcodes.ATHROW) {
				  // After recordSQLException the original is still on the stack. This second copy
				  // is consumed by the end call, so the ATHROW after onFinally still has the
				  // original.
				  mv.visitInsn(Opcodes.DUP);
				  mv.visitLdcInsn(className);
				  mv.visitLdcInsn(methodName);
				  mv.visitLdcInsn(description);
				  mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				  mv.visitLdcInsn(opcode);
				  mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"jtdsCallableOrPreparedStatmentMethodEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false);
			  } else {
				  // Any return value stays below these arguments. For example, execute()Z
				  // returning normally passes 172, the value of IRETURN.
				  mv.visitLdcInsn(className);
				  mv.visitLdcInsn(methodName);
				  mv.visitLdcInsn(description);
				  mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				  mv.visitLdcInsn(opcode);
				  mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"jtdsCallableOrPreparedStatmentMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false);
					
			  }
			} else if(isSQLParameter) {//自定义sql
				if(opcode == Opcodes.ATHROW) {
					  mv.visitInsn(Opcodes.DUP);
					  mv.visitLdcInsn(className);
					  mv.visitLdcInsn(methodName);
					  mv.visitLdcInsn(description);
					  mv.visitVarInsn(Opcodes.ILOAD, okFlag);
					  mv.visitLdcInsn(opcode);
					  mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
							"jtdsStatmentMethodEnd", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
							false);			
				} else {
					  // For example, executeQuery(String) returning normally passes 176, the value
					  // of ARETURN.
					  mv.visitLdcInsn(className);
					  mv.visitLdcInsn(methodName);
					  mv.visitLdcInsn(description);
					  mv.visitVarInsn(Opcodes.ILOAD, okFlag);
					  mv.visitLdcInsn(opcode);
					  mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
							"jtdsStatmentMethodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
							false);			
				}
			} else {
				// executeBatch ends in jdbcExecuteBatchMethodEnd, while close, cancel and
				// getResultSet all end in methodEnd. Neither receives the exception, which on the
				// handler path stays on the stack for the rethrow.
				String method = isExecuteBatch ? "jdbcExecuteBatchMethodEnd" : "methodEnd";
				
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitLdcInsn(opcode);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						method, "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
						false);				
			}	
		}
	}
}
