package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Wraps one JDBC Statement method. The constructor picks at most one mode from the name and
 * descriptor. A method that matches none still gets the catch-all handler and rethrow, but no
 * tracer calls.
 */
public class EgSQLStatmentMethodAdviceAdapter extends AdviceAdapter {

	/**========Defining field Starts===========*/

	private String methodName;
	private String className;
	private String description;

	// local flag for success or throws exception Type.BOOLEAN_TYPE -> okflag stored on stack (its index is symbolic)
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);
	private boolean isJdbc = false;
	private boolean isSQL = false;
	private boolean isClose = false;
	private boolean isExecuteBatch = false;

	private static final String INTERFACE_STATMENT_CANCEL_METHOD_DESC = "()V";
	private static final String INTERFACE_STATMENT_CLOSE_METHOD_DESC = "()V";

	private static final String INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC = "()Ljava/sql/ResultSet;";

	private static final String INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC = "()[I";

	private static final String INTERFACE_STATMENT_EXECUTE1_METHOD_DESC = "(Ljava/lang/String;)Z";
	private static final String INTERFACE_STATMENT_EXECUTE2_METHOD_DESC = "(Ljava/lang/String;I)Z";
	private static final String INTERFACE_STATMENT_EXECUTE3_METHOD_DESC = "(Ljava/lang/String;[I)Z";
	private static final String INTERFACE_STATMENT_EXECUTE4_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)Z";

	private static final String INTERFACE_STATMENT_EXECUTEUPDATE1_METHOD_DESC = "(Ljava/lang/String;)I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE2_METHOD_DESC = "(Ljava/lang/String;I)I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE3_METHOD_DESC = "(Ljava/lang/String;[I)I";
	private static final String INTERFACE_STATMENT_EXECUTEUPDATE4_METHOD_DESC = "(Ljava/lang/String;[Ljava/lang/String;)I";

	private static final String INTERFACE_STATMENT_EXECUTEQUERY2_METHOD_DESC = "(Ljava/lang/String;)Ljava/sql/ResultSet;";

	private static final String INTERFACE_STATMENT_ADDBATCH2_METHOD_DESC = "(Ljava/lang/String;)V";

	// start of the try/catch range that guarantees the end call
	Label startFinally = new Label();

	/**========Defining Field Ends===========*/

	/**
	 * Advice adapter for the methods of JDBC statements.
	 * 
	 * @param access
	 * @param mv
	 * @param methodName
	 * @param description
	 * @param className
	 * @param version
	 */

	public EgSQLStatmentMethodAdviceAdapter(int access, MethodVisitor mv, String methodName, String description,
			String className, int version) {

		super(Opcodes.ASM7, mv, access, methodName, description);

		this.className = className;
		this.methodName = methodName;
		this.description = description;

		// default false
		isJdbc = false;
		isSQL = false;
		isExecuteBatch = false;

		// Generating Byte-Code only for jdbc method and SQL method
		if (this.methodName.equals("close") && this.description.equals(INTERFACE_STATMENT_CLOSE_METHOD_DESC)) {

			isClose = true;

		} else if (this.methodName.equals("cancel") && this.description.equals(INTERFACE_STATMENT_CANCEL_METHOD_DESC)) {

			isJdbc = true;

		} else if (this.methodName.equals("getResultSet")
				&& this.description.equals(INTERFACE_STATMENT_GETRESULTSET_METHOD_DESC)) {

			isJdbc = true;

		} else if (this.methodName.equals("executeBatch")
				&& this.description.equals(INTERFACE_STATMENT_EXECUTEBATCH_METHOD_DESC)) {

			// since on exit you need to generate some code
			isExecuteBatch = true;

		} else if (this.methodName.equals("execute")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTE1_METHOD_DESC)) {

				isSQL = true;

			} else if (this.description.equals(INTERFACE_STATMENT_EXECUTE2_METHOD_DESC)) {

				isSQL = true;

			} else if (this.description.equals(INTERFACE_STATMENT_EXECUTE3_METHOD_DESC)) {

				isSQL = true;

			} else if (this.description.equals(INTERFACE_STATMENT_EXECUTE4_METHOD_DESC)) {

				isSQL = true;

			}

		} else if (this.methodName.equals("executeUpdate")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTEUPDATE1_METHOD_DESC)) {

				isSQL = true;

			} else if (this.description.equals(INTERFACE_STATMENT_EXECUTEUPDATE2_METHOD_DESC)) {

				isSQL = true;

			} else if (this.description.equals(INTERFACE_STATMENT_EXECUTEUPDATE3_METHOD_DESC)) {

				isSQL = true;

			} else if (this.description.equals(INTERFACE_STATMENT_EXECUTEUPDATE4_METHOD_DESC)) {

				isSQL = true;

			}

		} else if (this.methodName.equals("executeQuery")) {
			if (this.description.equals(INTERFACE_STATMENT_EXECUTEQUERY2_METHOD_DESC)) {

				isSQL = true;

			}

		} else if (this.methodName.equals("addBatch")) {
			if (this.description.equals(INTERFACE_STATMENT_ADDBATCH2_METHOD_DESC)) {

				isSQL = true;

			}

		}

		BTMLog.debugLogger.info(" [SQL-Statment MethodAdviceAdapter]  : {} \t : {} \t : {} ", className, methodName,
				description);

	}

	@Override
	public void visitCode() {
		// super.visitCode() runs onMethodEnter, so this label lands after the begin call. An
		// exception thrown by the begin call itself is outside the handler and gets no end call.
		super.visitCode();
		// record the start of the try catch
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
		// Every matched SQL descriptor starts with a String, so slot 1 holds the SQL text. The
		// begin call's boolean result overwrites the initial false in okFlag, and that value goes
		// to every end and record call.
		if (isSQL) {
			// initially the okFlag is false
			// ICONST_0 code 3 push 0 on stack
			mv.visitInsn(Opcodes.ICONST_0);
			// istore use the okFlag symbolic reference
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			// aload_0
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// aload_1
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			// the identifiers here are same as one in methodEnd
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);

			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

		} else if (isJdbc || isClose || isExecuteBatch) {
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			String methodToCall = null;
			if (isExecuteBatch) {
				methodToCall = "jdbcExecuteBatchMethodBegin";
			} else {
				// When neither isExecuteBatch nor isJdbc is set, this branch is only reached for
				// close().
				methodToCall = isJdbc ? "jdbcStatmentMethodBegin" : "jdbcCloseMethodBegin";
			}

			// "this" on stack
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// the identifiers here are same as one in methodEnd
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", methodToCall,
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);

			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		}

	}

	/**
	 * AdviceAdapter calls this before each return and each athrow in the body. Athrows are skipped
	 * because they lie inside the try range and reach the handler added in visitMaxs, which emits
	 * the end code once.
	 */
	@Override
	protected void onMethodExit(int status) {
		// exclude throw exception from finally block as it will call endMethod
		// again in exception case
		if (status != Opcodes.ATHROW) {
			onFinally(status);
		}
	}

	/**
	 * Runs after the body, so the handler covers everything from startFinally to here. A null type
	 * catches any Throwable, as a finally block does. On entry the stack holds only the exception,
	 * which must still be on top for the closing ATHROW.
	 */
	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
		// use this label to define the catch
		Label catchLabel = new Label();
		// add a try/catch block to ensure the method-Begin is met by a
		// methodEnd call in all cases
		mv.visitTryCatchBlock(startFinally, catchLabel, catchLabel, null);
		mv.visitLabel(catchLabel);
		int opCode = Opcodes.ATHROW;
		onFinally(opCode);
		// rethrow the caught exception
		mv.visitInsn(Opcodes.ATHROW);
		// Extra operand-stack room for the arguments the injected calls push on top of the
		// method's own values.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	private void onFinally(int opcode) {

		if (isSQL || isJdbc || isClose || isExecuteBatch) {

			// exceptional exit: report the exception
			if (opcode == Opcodes.ATHROW) {

				// emitting code "DUP" == that on top of stack we make another
				// copy of same
				mv.visitInsn(Opcodes.DUP);

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				// consumes the duplicated exception; the original stays on the stack
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordSQLException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);

			}

			if (isSQL) {

				if (opcode == Opcodes.ATHROW) {
					// pass a copy of the exception already on the stack, the
					// original is left unmodified
					mv.visitInsn(Opcodes.DUP);

					mv.visitLdcInsn(className);
					mv.visitLdcInsn(methodName);
					mv.visitLdcInsn(description);
					mv.visitVarInsn(Opcodes.ILOAD, okFlag);
					// the SQL operation exits by throwing the exception: opcode
					// Opcodes.ATHROW
					mv.visitLdcInsn(opcode);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd",
							"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
				} else {

					mv.visitLdcInsn(className);
					mv.visitLdcInsn(methodName);
					mv.visitLdcInsn(description);
					mv.visitVarInsn(Opcodes.ILOAD, okFlag);
					// normal exit: the opcode is the return instruction
					mv.visitLdcInsn(opcode);
					// Same name as the thrown-path call, but the overload without the leading
					// Object parameter.
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "jtdsStatmentMethodEnd",
							"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
				}

			} else {

				String methodToCall = null;
				if (isExecuteBatch) {
					methodToCall = "jdbcExecuteBatchMethodEnd";
				} else {
					methodToCall = "methodEnd";
				}
				// push on the stack the class and the method were called
				// -----------------------------------------------------------------------
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				// push the exit opcode on the stack
				mv.visitLdcInsn(opcode);
				// In these modes the exception reaches the tracer only through recordSQLException
				// above; this end call never gets the exception object.
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", methodToCall,
						"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);

			}
		}

	}

}
