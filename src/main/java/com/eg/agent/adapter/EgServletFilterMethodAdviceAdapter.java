package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.jtm.PropsManager;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

/**
 * 
 * The Byte-Code instructions should be added after initialising all local variables.
 * A frame is a structure composed of two parts: an operand stack and a set of local variables.
 * 
 * 
 * All non static methods have "this" at index 0 in local variables
 * 
 *
 */
public class EgServletFilterMethodAdviceAdapter extends AdviceAdapter {

	/**========Defining field Starts===========*/

	private String methodName;
	private String className;
	private String description;

	// local flag for success or throws exception Type.BOOLEAN_TYPE -> okflag stored on stack (its index is symbolic)
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	/**
	 * At most one of these is set. With neither set, whether anything is traced depends on the
	 * POJO trace level.
	 */
	private boolean doFilterMethodMatch;
	private boolean initMethodMatch;
	
	private static final String INTERFACE_FILTER_DOFILTER_METHOD_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";
	private static final String INIT_METHOD_DESC = "(Ljavax/servlet/FilterConfig;)V";
	
	/* static variable name passed to the tracer */
	private String staticVariableName = "";

	// start of the try/catch range that guarantees the end call
	Label startFinally = new Label();
	/**========Defining Field Ends===========*/

	/**
	 * Advice adapter for the methods of servlet filters.
	 * 
	 * @param access
	 * @param mv
	 * @param methodName
	 * @param description
	 * @param className
	 * @param version
	 */

	public EgServletFilterMethodAdviceAdapter(int access, MethodVisitor mv, String methodName, String description,
			String className, int version) {

		super(Opcodes.ASM7, mv, access, methodName, description);

		this.className = className;
		this.methodName = methodName;
		this.description = description;

		if (this.methodName.equals("doFilter") && this.description.equals(INTERFACE_FILTER_DOFILTER_METHOD_DESC)) {
			doFilterMethodMatch = true;
		} else if(this.methodName.equals("init") && this.description.equals(INIT_METHOD_DESC)){
			initMethodMatch = true;
		} else {
			doFilterMethodMatch = false;
		}

		BTMLog.debugLogger.info(" [ServletFilter MethodAdviceAdapter]  : {} \t : {} \t : {} ", className, methodName,
				description);

	}

	@Override
	public void visitCode() {
		super.visitCode();
		// record the start of the try catch
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
		// Per INTERFACE_FILTER_DOFILTER_METHOD_DESC, slots 1 and 2 hold the request and response.
		// The chain in slot 3 is not passed.
		if (doFilterMethodMatch) {

			// initially the okFlag is false
			// ICONST_0 code 3 push 0 on stack
			mv.visitInsn(Opcodes.ICONST_0);
			// istore use the okFlag symbolic reference
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

			// aload_0 this
			mv.visitVarInsn(Opcodes.ALOAD, 0);

			// aload_1   first argument
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			
			// aload_2   2nd argument
			mv.visitVarInsn(Opcodes.ALOAD, 2);

			// the identifiers here are same as one in methodEnd
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitLdcInsn(staticVariableName);
			mv.visitLdcInsn("FILTER");
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"topComponentMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);

			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			// Generate Code for POJO trace level
		} else if (!initMethodMatch && PropsManager.getInstrumentationLevel().getTraceLevel() == 1) {
			// delegate to pojoMethodBegin
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"pojoMethodBegin",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z",
					false);
			 mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		}
	}

	/**
	 * Athrows in the body lie inside the try range and reach the handler, so handling them here as
	 * well would emit the end code twice.
	 */
	@Override
	protected void onMethodExit(int status) {
		// exclude throw exception from finally block as it will call endMethod
		// again in exception case
		if (status != Opcodes.ATHROW) {
			onFinally(status);
		}
	}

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
		mv.visitMaxs(maxStack + 4, maxLocals);

	}

	private void onFinally(int opcode) {

		if (doFilterMethodMatch) {

			if (opcode == Opcodes.ATHROW) {

				// emitting code "DUP" == that on top of stack we make another
				// copy of same
				mv.visitInsn(Opcodes.DUP);

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);

				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
						"recordEntryPointException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}

			mv.visitVarInsn(Opcodes.ALOAD, 0);

			// aload_1
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			
			// aload_2
			mv.visitVarInsn(Opcodes.ALOAD, 2);
			
			// the identifiers here are same as one in methodEnd
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitLdcInsn(staticVariableName);

			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			// push on the stack the method opcode defining if the method exit by
			// return or by throw exception

			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"topComponentMethodEnd",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
					false);
		}else if(initMethodMatch){
			// init has no begin call and is reported only when it ends; slot 1 is the
			// FilterConfig. Nothing is duplicated on a thrown exit, so the exception stays on the
			// stack for the rethrow.
			mv.visitVarInsn(Opcodes.ALOAD, 0);

			// aload_1
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer",
					"initMethodEnd",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
					false);
		} else if (PropsManager.getInstrumentationLevel().getTraceLevel() == 1){
			
			// Same DUP rule as doFilter: the record call takes the copy and the original is
			// rethrown.
			if (opcode == Opcodes.ATHROW) {

				// emitting code "DUP" == that on top of stack we make another
				// copy of same
				mv.visitInsn(Opcodes.DUP);

				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				
				mv.visitMethodInsn(Opcodes.INVOKESTATIC,
						"com/eg/agent/trace/RootTracer",
						"recordPOJOException",
						"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V",
						false);
			}
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			// push on the stack the method opcode defining if the method exit by
			// return or by throw exception
			
			mv.visitLdcInsn(opcode);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer",
					"pojoMethodEnd",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V",
					false);
		} 
		
	}

}
