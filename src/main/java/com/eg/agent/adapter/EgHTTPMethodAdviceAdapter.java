/*
 * Rewrites one method's bytecode so that selected HTTP client calls report their start, their end
 * and any thrown exception to static RootTracer hooks. The constructor matches the method name and
 * descriptor against fixed signatures and sets at most one kind flag, and the enter, exit and
 * finally code all branch on that flag. ASM sets the order: visitCode runs onMethodEnter and then
 * marks where the guarded range starts, each normal return triggers onMethodExit, and visitMaxs
 * comes last and appends a catch-all handler that reports the exception and rethrows it. The
 * boolean from the begin hook is kept in a new local and handed to every later hook.
 */
package com.eg.agent.adapter;

import com.eg.jtm.BTMLog;
import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;

public class EgHTTPMethodAdviceAdapter extends AdviceAdapter {
	
	/**
	 * Each of these descriptors is matched together with its method name. If a method has a
	 * matching name but any other descriptor, every flag stays false and no hooks are emitted.
	 */
	private static final String HTTP_CONNECT_METHOD_DESC = "()V";
	private static final String HTTP_GETOUTPUTSTREAM_METHOD_DESC = "()Ljava/io/OutputStream;";
	private static final String HTTP_GETINPUTSTREAM_METHOD_DESC = "()Ljava/io/InputStream;";
	private static final String HTTP_GETERRORSTREAM_METHOD_DESC = "()Ljava/io/InputStream;";
//	Apache HTTP Method	
	private static final String APACHE_4_HTTP_EXECUTE_METHOD_DESC1= "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
	/**
	 * DESC1 and DESC3 carry the host and the request in argument slots 1 and 2, while DESC2
	 * carries the request alone in slot 1. That is why they map to different flags and different
	 * begin hooks.
	 */
	private static final String APACHE_4_HTTP_EXECUTE_METHOD_DESC2= "(Lorg/apache/http/client/methods/HttpUriRequest;Lorg/apache/http/protocol/HttpContext;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
	private static final String APACHE_4_HTTP_EXECUTE_METHOD_DESC3= "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;)Lorg/apache/http/client/methods/CloseableHttpResponse;";
	
	/**
	 * This executeMethod descriptor returns void, and its only argument, in slot 1, is passed to
	 * both the begin hook and the end hook.
	 */
	private static final String APACHE_3_HTTP_EXECUTE_METHOD_DESC= "(Lorg/apache/commons/httpclient/HttpMethod;)V";
		
	/**
	 * The constructor's if/else chain sets at most one of these flags. With none set, the method
	 * gets no enter or exit code and only the rethrowing handler from visitMaxs. getInputStream
	 * and getOutputStream share one flag and are told apart later by name.
	 */
	private boolean isHttpConnMethod = false;
	private boolean isInputOrOutputStream = false;
	private boolean isErrorStreamMethod = false;
	private boolean isApacheRequestMethod = false;
	private boolean isApacheHttpUriRequestMethod = false;
	private boolean isApacheHttp3Client = false;
	
	
	private String methodName;
	private String className;
	private String description;
	
	/**
	 * Slot of an extra boolean local, assigned in onMethodEnter and read by every onFinally path.
	 * Because this is a field initializer, it runs after the superclass constructor.
	 */
	private int okFlag = newLocal(Type.BOOLEAN_TYPE);
	/**
	 * Start of the range covered by the catch-all handler. It is placed after the injected enter
	 * code, so an exception thrown inside a begin hook is not reported by that handler.
	 */
	Label startFinally = new Label();

	/**
	 * Only the method name and descriptor choose the kind, never className. For example, execute
	 * with the two-argument HttpUriRequest descriptor sets isApacheHttpUriRequestMethod.
	 */
	public EgHTTPMethodAdviceAdapter(final int access, final MethodVisitor mv,final String methodName, final String desc,final String className, final int version) {		
		super(Opcodes.ASM7, mv, access,methodName, desc);
		this.className = className;
        this.methodName = methodName;
        this.description = desc;
        this.isHttpConnMethod = false;
        if (methodName.equals("connect"))
		{
        	if (desc.equals(HTTP_CONNECT_METHOD_DESC)){
        		this.isHttpConnMethod = true;
           	}
			
		}
        else if (methodName.equals("getOutputStream")){
        	if (desc.equals(HTTP_GETOUTPUTSTREAM_METHOD_DESC)){
        		this.isInputOrOutputStream = true;
           	}
        	 
        	
        } else if (methodName.equals("getInputStream")){
        	if (desc.equals(HTTP_GETINPUTSTREAM_METHOD_DESC)){
        		this.isInputOrOutputStream = true;
           	}
       	
       	} else if (methodName.equals("getErrorStream")){
        	if (desc.equals(HTTP_GETERRORSTREAM_METHOD_DESC)){
        		this.isErrorStreamMethod = true;
           	}      	
       	}
        else if (methodName.equals("execute")) {
        	   
        	if (desc.equals(APACHE_4_HTTP_EXECUTE_METHOD_DESC1) || desc.equals(APACHE_4_HTTP_EXECUTE_METHOD_DESC3)){
        		this.isApacheRequestMethod = true;
           	}
        	else if(desc.equals(APACHE_4_HTTP_EXECUTE_METHOD_DESC2)) {
        		this.isApacheHttpUriRequestMethod = true;
        	}
        	
        }
        else if (methodName.equals("executeMethod")) {
     	   
        	if (desc.equals(APACHE_3_HTTP_EXECUTE_METHOD_DESC)){
        		this.isApacheHttp3Client = true;
           	}
            
     	}
        
        
        BTMLog.debugLogger.info(" [HTTP Connection MethodAdviceAdapter] : {} \t {} \t {}" , className, methodName,desc);
	}
	

	/**
	 * super.visitCode lets AdviceAdapter emit the onMethodEnter code first, so startFinally is
	 * placed right after it.
	 */
	@Override	
    public void visitCode()
    { 
        super.visitCode();
        mv.visitLabel(startFinally); 
    }
  
	/**
	 * Each branch stores false into okFlag and then overwrites it with the boolean returned by the
	 * matching begin hook. The arguments are pushed in the hook's descriptor order: the objects
	 * first, then className, methodName and description.
	 */
	@Override
	protected void onMethodEnter() {
				
		if (this.isHttpConnMethod){
			// Add the following code at method enter,
	        // okFlag = RootTracer.httpUrlConnMethodBegin(this, this.className, this.methodName,this.description);
			mv.visitInsn(Opcodes.ICONST_0);
	        mv.visitVarInsn(Opcodes.ISTORE, okFlag);
	        
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
				               "com/eg/agent/trace/RootTracer", "httpUrlConnMethodBegin",
				               "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
		}else if (this.isInputOrOutputStream) {
			// Add the following code at method enter,
	        // okFlag = RootTracer.httpStreamMethodBegin(this, this.className, this.methodName,	this.description);
			mv.visitInsn(Opcodes.ICONST_0);
	        mv.visitVarInsn(Opcodes.ISTORE, okFlag);
	        
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer", "httpStreamMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
		} else if (this.isErrorStreamMethod) {
			// Add the following code at method enter,
	        // okFlag = RootTracer.httpOtherMethodBegin(this, this.className, this.methodName,	this.description);
			mv.visitInsn(Opcodes.ICONST_0);
	        mv.visitVarInsn(Opcodes.ISTORE, okFlag);
	        
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer", "httpOtherMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
		} else if (this.isApacheRequestMethod) {
			// public CloseableHttpResponse execute(final HttpHost target, final HttpRequest request,final HttpContext context)
			// public CloseableHttpResponse execute(final HttpHost target, final HttpRequest request)
			// Add the following code at method enter,
	        // okFlag = RootTracer.apacheHttpRequestMethodBegin(target, request,this.className, this.methodName,this.description);
			
			mv.visitInsn(Opcodes.ICONST_0);
	        mv.visitVarInsn(Opcodes.ISTORE, okFlag);
	        
			// Slots 1 and 2 are the first two arguments of this instance method: the HttpHost
			// target and the HttpRequest.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitVarInsn(Opcodes.ALOAD, 2);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer", "apacheHttpRequestMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
	    	
		} else if (this.isApacheHttpUriRequestMethod) {
			// public CloseableHttpResponse execute(final HttpUriRequest request,final HttpContext context)
			// Add the following code at method enter,
	        // okFlag = RootTracer.apacheHttpUriMethodBegin(request,this.className, this.methodName,this.description);
			
			mv.visitInsn(Opcodes.ICONST_0);
	        mv.visitVarInsn(Opcodes.ISTORE, okFlag);
	        
			// Slot 1 is the HttpUriRequest argument; the HttpContext argument is not passed.
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer", "apacheHttpUriMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
		} else if (this.isApacheHttp3Client) {
			
			// Same pattern for executeMethod, passing its HttpMethod argument from slot 1 to
			// apacheCommonHttpMethodBegin.
			mv.visitInsn(Opcodes.ICONST_0);
	        mv.visitVarInsn(Opcodes.ISTORE, okFlag);
	        
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,
					"com/eg/agent/trace/RootTracer", "apacheCommonHttpMethodBegin",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", false);
			
			mv.visitVarInsn(Opcodes.ISTORE, okFlag);
			
		}
		
	}

	/**
	 * AdviceAdapter calls this before every return and every explicit athrow. Athrow is skipped
	 * here because an exception that leaves the guarded range reaches the handler from visitMaxs,
	 * and that handler runs onFinally itself.
	 */
	@Override
	protected void onMethodExit(final int opcode) {
		if (opcode != Opcodes.ATHROW) {
			//Logic in [finally]; add "finally handle" Instructions to all standard exit-point to handle the return value and throw exception
			onFinally(opcode);
		}
	}
	
	/**
	 * This runs after all instructions have been visited, so endFinally marks the end of the
	 * original code plus the injected exit code. The handler has a null type, so it catches any
	 * Throwable. It starts at endFinally with the exception on the stack, reports it through
	 * onFinally(ATHROW) and rethrows it.
	 */
	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
        Label endFinally = new Label();
        mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
        mv.visitLabel(endFinally);
        
		onFinally(ATHROW);
		mv.visitInsn(ATHROW);
		// Raises the maximum stack depth by four to leave room for the tracer arguments pushed
		// above the method's own operands.
		mv.visitMaxs(maxStack + 4, maxLocals);
	}

	/**
	 * When opcode is ATHROW, the thrown object is on top of the stack: DUP hands a copy to
	 * recordSQLException, and the original stays for the rethrow. The opcode is pushed as an int
	 * constant, for example RETURN from void connect() or ATHROW from the handler, so the end hook
	 * can tell which kind of exit occurred.
	 */
	private void onFinally(final int opcode) {
						
		if(this.isHttpConnMethod) {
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
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(Opcodes.ILOAD, okFlag); 
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,"com/eg/agent/trace/RootTracer",
					"httpUrlConnMethodEnd",
					"(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V", false);
					
		}else if(this.isInputOrOutputStream || this.isErrorStreamMethod) {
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
			
			// The default end hook takes no object. Only getInputStream switches to inputStreamEnd
			// and pushes this first, so getOutputStream and getErrorStream both go through
			// methodEnd.
			String methodEnd = "methodEnd";
			String methodEndDesc = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";
			if (methodName.equals("getInputStream")) {
				methodEnd = "inputStreamEnd";
				methodEndDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";
				mv.visitVarInsn(Opcodes.ALOAD, 0);
			}
			
			//function end
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(Opcodes.ILOAD, okFlag); 
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,"com/eg/agent/trace/RootTracer",
					methodEnd,methodEndDesc, false);
					
		}else if(this.isApacheRequestMethod  || this.isApacheHttpUriRequestMethod) {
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
					
					String methodEnd = "apacheHttpMethodEnd";
					String methodEndDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";
		
					//function end
					mv.visitInsn(DUP);
					mv.visitLdcInsn(className);
					mv.visitLdcInsn(methodName);
					mv.visitLdcInsn(description);
					mv.visitVarInsn(Opcodes.ILOAD, okFlag); 
					mv.visitLdcInsn(opcode);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC,"com/eg/agent/trace/RootTracer",
							methodEnd,methodEndDesc, false);
		
		}else if(this.isApacheHttp3Client) {
			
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
			
			String methodEnd = "apacheCommonHttpMethodEnd";
			String methodEndDesc = "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZI)V";

			//function end
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			mv.visitLdcInsn(className);
			mv.visitLdcInsn(methodName);
			mv.visitLdcInsn(description);
			mv.visitVarInsn(Opcodes.ILOAD, okFlag); 
			mv.visitLdcInsn(opcode);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC,"com/eg/agent/trace/RootTracer",
					methodEnd, methodEndDesc, false);
			
		}
		
		
	}
	
}
