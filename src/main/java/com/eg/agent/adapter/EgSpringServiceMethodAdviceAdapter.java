/*
 * Injects RootTracer calls into two Spring web methods, doService(request, response) and
 * render(ModelAndView, request, response), each matched in the constructor by exact name and
 * descriptor. For doService, entry passes this, the request and the response to
 * topComponentMethodBegin, and exit passes them again to topComponentMethodEnd. render reports by
 * names only, through renderMethodBegin and methodEnd. The boolean from each begin call is saved
 * in okFlag and read back on every exit path: normal returns reach onFinally through onMethodExit,
 * while any Throwable lands in a catch-all handler from visitMaxs that reports it and rethrows.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgSpringServiceMethodAdviceAdapter extends AdviceAdapter {
	
	private String methodName;
	private String className;
	private String description;

	private boolean isDoMethod = false; //doService(HttpServletRequest req, HttpServletResponse res)
	private boolean isRender = false; //render(mv, request, response);
	private String staticVariableName = "";
	
	private static final String doService_METHOD_DESC = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
	private static final String render_METHOD_DESC = "(Lorg/springframework/web/servlet/ModelAndView;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
		
	private int okFlag = 0;
	
    Label startFinally = new Label();

	public EgSpringServiceMethodAdviceAdapter(final int access, final MethodVisitor mv, final String name, final String desc, String className, int order) { 
		super(Opcodes.ASM7, mv, access, name, desc);
		
		this.okFlag = newLocal(Type.BOOLEAN_TYPE);
		
		this.className = className;
		this.methodName = name;
		this.description = desc;
		
		//@TRACE - SPRING REQUEST DISPATCHER METHOD (GATEWAY - ENTRYPOINT)
		if(methodName.equals("doService") && desc.equals(doService_METHOD_DESC)) {
			isDoMethod = true;
			
		//@TRACE - SPRING RENDER METHOD
		} else if(methodName.equals("render") && desc.equals(render_METHOD_DESC)) {
			isRender = true;
			
		} 
		
        BTMLog.debugLogger.info("[SpringService MethodAdviceAdapter] : {} \t : {} \t : {} ", className ,methodName, desc);
	}
	
    @Override public void visitCode() {
        super.visitCode();
        
        // The entry code is already emitted by super.visitCode(), so the begin call sits outside
        // the catch range. A failure inside the tracer's begin call is therefore not reported by
        // the handler.
        mv.visitLabel(startFinally);
    }
	
	@Override protected void onMethodEnter() {
		if(isDoMethod) {
			
			mv.visitInsn(Opcodes.ICONST_0);		
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
	    	mv.visitVarInsn(ALOAD, 0); //this
	    	// Slots 1 and 2 hold the request and response, because doService is an instance method
	    	// whose descriptor lists them in that order.
	    	mv.visitVarInsn(ALOAD, 1); //HttpServletRequest
	    	mv.visitVarInsn(ALOAD, 2); //HttpServletResponse
	    	
	    	mv.visitLdcInsn(className); //CLASS_NAME
	    	mv.visitLdcInsn(methodName); //METHOD_NAME
	    	mv.visitLdcInsn(description); //METHOD_DESC
	    	// staticVariableName is assigned only at its declaration, so begin and end always
	    	// receive the same value.
	    	mv.visitLdcInsn(staticVariableName);
	    	mv.visitLdcInsn("SpringDispatcher"); //DESCRIPTION
	    	
	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "topComponentMethodBegin", 
	    			"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
	    	mv.visitVarInsn(ISTORE, okFlag);

		} else if(isRender) {
			
			mv.visitInsn(Opcodes.ICONST_0);		
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
	    	mv.visitLdcInsn(className); //CLASS_NAME
	    	mv.visitLdcInsn(methodName); //METHOD_NAME
	    	mv.visitLdcInsn(description); //METHOD_DESC
	    	mv.visitLdcInsn("SpringRender");
	    	
	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "renderMethodBegin", 
	    			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
	    	mv.visitVarInsn(ISTORE, okFlag);
	    	
		}
	}
	
	
    @Override protected void onMethodExit(int opcode) {
    	
    	// Throws inside the body are left to the catch-all handler, which catches them too.
    	// Running onFinally here as well would report that exit twice.
    	if(opcode != ATHROW) {
    		onFinally(opcode);
		}
    }
	
    @Override public void visitMaxs(int maxStack, int maxLocals) {
        Label endFinally = new Label();
        mv.visitTryCatchBlock(startFinally , endFinally , endFinally, null);
        mv.visitLabel(endFinally);
        onFinally(ATHROW);
        mv.visitInsn(ATHROW);
        mv.visitMaxs(maxStack + 4, maxLocals);
    }
    
    private void onFinally(int opcode) {
    	if(isDoMethod) {
    		
    		// In the handler the thrown object is the only stack value. DUP lets
    		// recordEntryPointException consume one copy while the other stays below for the final
    		// ATHROW.
    		if(opcode == ATHROW) {
    			//METHOD EXCEPTION EVENT
    			mv.visitInsn(DUP); //THROWABLE
    			
    	    	mv.visitLdcInsn(className);
    	    	mv.visitLdcInsn(methodName);
    	    	mv.visitLdcInsn(description);
    	    	mv.visitVarInsn(ILOAD, okFlag);

    	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
    		}
    		
	    	mv.visitVarInsn(ALOAD, 0); //this
	    	mv.visitVarInsn(ALOAD, 1); //HttpServletRequest
	    	mv.visitVarInsn(ALOAD, 2); //HttpServletResponse
	    	
	    	mv.visitLdcInsn(className); //CLASS_NAME
	    	mv.visitLdcInsn(methodName); //METHOD_NAME
	    	mv.visitLdcInsn(description); //METHOD_DESC
	    	mv.visitLdcInsn(staticVariableName);
	    	mv.visitVarInsn(ILOAD, okFlag);
	    	
	    	// The exit opcode is pushed as an int constant. For these void methods a normal exit
	    	// passes RETURN (177) and the handler path passes ATHROW (191), so the tracer can tell
	    	// the two apart.
	    	mv.visitLdcInsn(opcode);
	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "topComponentMethodEnd", 
	    			"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
	    	
		} else if(isRender) {
			
			if(opcode == ATHROW) {
    			//METHOD EXCEPTION EVENT
    			mv.visitInsn(DUP); //THROWABLE
    			
    	    	mv.visitLdcInsn(className);
    	    	mv.visitLdcInsn(methodName);
    	    	mv.visitLdcInsn(description);
    	    	mv.visitVarInsn(ILOAD, okFlag);

    	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "recordEntryPointException", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V", false);
    		}
	    	
	    	// render closes through the general methodEnd with names, okFlag and the opcode, but
	    	// no object references.
	    	mv.visitLdcInsn(className); //CLASS_NAME
	    	mv.visitLdcInsn(methodName); //METHOD_NAME
	    	mv.visitLdcInsn(description); //METHOD_DESC
	    	mv.visitVarInsn(ILOAD, okFlag);
	    	
	    	mv.visitLdcInsn(opcode);
	    	mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/eg/agent/trace/RootTracer", "methodEnd", 
	    			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
	    	
		}
	}
}
