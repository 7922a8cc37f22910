package com.eg.agent.visitor;

import com.eg.agent.adapter.EgJSFServiceMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the JSF advice adapter to FacesServlet's service and init and to the Lifecycle's execute and
 * render; the other methods get the custom pointcuts and POJO tracing.
 */
public class EgJSFClassVisitor extends EgBaseClassVisitor {

	public EgJSFClassVisitor() {
		super(ASM7);
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		if ((name.equals("service") && desc.equals("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V")) || (name.equals("init") && desc.equals("(Ljavax/servlet/ServletConfig;)V"))
				|| ((name.equals("execute") || name.equals("render")) && desc.equals("(Ljavax/faces/context/FacesContext;)V"))) {
			return new EgJSFServiceMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return visitPointcutForCustomAndPojo(access, mv, name, desc);
	}
}
