/*
 * Rewrites four specific web-service entry and exit methods so that each call reports its begin
 * and end to RootTracer. The constructor picks at most one of four modes from the method name and
 * descriptor. onMethodEnter then injects the matching begin hook and keeps its boolean result in
 * the okFlag local. visitCode marks the start of a catch-all range that visitMaxs closes with a
 * handler. Normal returns reach onFinally through onMethodExit, while thrown exceptions reach it
 * once in the handler, which then rethrows. Methods matching no mode pass through unchanged except
 * for that handler, which only rethrows.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgWebServiceMethodAdviceAdapter extends AdviceAdapter {

	private String methodName;
	private String className;
	private String description;
	/**
	 * These JVM descriptors are compared exactly with the visited method's desc, so a method named
	 * invoke with any descriptor other than the Axis or CXF ones stays uninstrumented.
	 */
	private static final String SOAP_CALL_METHOD_DESC = "(Ljavax/xml/soap/SOAPMessage;" + "Ljava/lang/Object;)Ljavax/xml/soap/SOAPMessage;";
	private static final String AXIS_INVOKE_METHOD_DESC = "()V";
	private static final String APACHE_CXF_INVOKE_METHOD_DESC = "(Lorg/apache/cxf/service/model/BindingOperationInfo;" + "[Ljava/lang/Object;Ljava/util/Map;" + "Lorg/apache/cxf/message/Exchange;)[Ljava/lang/Object;";
	private static final String APACHE_CXF_HANDLE_METHOD_DESC = "(Lorg/apache/cxf/message/Message;)V";
	private boolean isAxisWebService = false;
	private boolean isSoapWebService = false;
	private boolean isApacheCXFExit = false;
	private boolean isApacheCXFEntry = false;
	/**
	 * Set together with exactly one of the four mode flags above; onFinally tests only this flag,
	 * so the end hook is injected for every mode.
	 */
	private boolean isWebServiceMethod = false;

	/**
	 * Field initializers run after the AdviceAdapter constructor, so newLocal can already allocate
	 * a fresh slot here; the slot holds the begin hook's result and is read back by both end
	 * hooks.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);

	/**
	 * Start of the catch-all range; visitCode places it at the beginning of the body.
	 */
	Label startFinally = new Label();

	public EgWebServiceMethodAdviceAdapter(int access, MethodVisitor mv, String name, String desc, String className, int version) {
		super(Opcodes.ASM7, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.description = desc;
		// Checks run in order and stop at the first match; for example, name invoke with desc ()V
		// selects the Axis mode and never reaches the CXF check.
		if (name.equals("invoke") && desc.equals(AXIS_INVOKE_METHOD_DESC)) {
			this.isAxisWebService = true;
			this.isWebServiceMethod = true;
		} else if (name.equals("call") && desc.equals(SOAP_CALL_METHOD_DESC)) {
			this.isSoapWebService = true;
			this.isWebServiceMethod = true;
		} else if (name.equals("invoke") && desc.equals(APACHE_CXF_INVOKE_METHOD_DESC)) {
			this.isApacheCXFExit = true;
			this.isWebServiceMethod = true;
		} else if (name.equals("handleMessage") && desc.equals(APACHE_CXF_HANDLE_METHOD_DESC)) {
			this.isApacheCXFEntry = true;
			this.isWebServiceMethod = true;
		}
		BTMLog.debugLogger.info(" [WEB-Service MethodAdviceAdapter] : {} \t : {} \t : {} ", className, methodName, description);
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// For non-constructor methods, AdviceAdapter's visitCode has already run onMethodEnter, so
		// the protected range begins just after the begin hook.
		mv.visitLabel(startFinally);
	}

	@Override
	protected void onMethodEnter() {
		// Each branch first stores false in okFlag, then overwrites it with the begin hook's
		// result, so the slot is assigned before the end hooks read it.
		if (isSoapWebService) {
			// okFlag = false
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			// okFlag = soapWebServiceMethodBegin(arg1, arg2, className, methodName, description)
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 2);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "soapWebServiceMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

		} else if (isAxisWebService) {
			// okFlag = false
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

			// okFlag = axisWebServiceMethodBegin(this, className, methodName, description)
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "axisWebServiceMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		} else if (isApacheCXFExit) {

			// okFlag = false
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			// okFlag = apacheCxfExitWebServiceMethodBegin(this, arg1, className, methodName, description)
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheCxfExitWebServiceMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		} else if (isApacheCXFEntry) {

			// okFlag = false
			mv.visitInsn(Opcodes.ICONST_0);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			// okFlag = apacheCxfEntryWebServiceMethodBegin(className, methodName, description)
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "apacheCxfEntryWebServiceMethodBegin", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);

		}

	}

	@Override
	protected void onMethodExit(int opcode) {
		// Throws are handled by the catch-all block added in visitMaxs
		if (opcode != Opcodes.ATHROW) {
			// Returning opcodes such as IRETURN or RETURN get the end hook injected just before
			// them.
			onFinally(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// A null type makes the handler catch every Throwable; the range runs from startFinally to
		// the handler label, which is emitted after all of the original code.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// The caught exception is on the stack here; onFinally works on top of it and leaves it in
		// place for the rethrow.
		onFinally(Opcodes.ATHROW);
		mv.visitInsn(Opcodes.ATHROW);
		// Passes on the original maximum stack depth raised by 4.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	private void onFinally(int opcode) {

		if (isWebServiceMethod) {

			if (opcode == Opcodes.ATHROW) {

				// DUP copies the exception, so recordPOJOException consumes the copy and the
				// original stays for the ATHROW that follows.
				mv.visitInsn(Opcodes.DUP);
				mv.visitLdcInsn(className);
				mv.visitLdcInsn(methodName);
				mv.visitLdcInsn(description);
				mv.visitVarInsn(Opcodes.ILOAD, okFlag);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordPOJOException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
			}

			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);

			mv.visitVarInsn(Opcodes.ILOAD, okFlag);
			// The opcode goes to methodEnd as an int constant, so the handler path (191, ATHROW)
			// differs from normal returns such as RETURN (177).
			mv.visitLdcInsn(opcode);

			mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);

		}

	}

}
