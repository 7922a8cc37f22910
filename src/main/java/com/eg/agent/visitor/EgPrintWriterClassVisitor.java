/*
 * Picks, for each method of a class being rewritten, a writer adapter type from the visitor's
 * class type and the method's name and descriptor, and wraps only matching instance methods in
 * EgWriterMethodAdviceAdapter; every other method passes through unchanged.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EgWriterMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the writer advice adapter to the writes of JspWriter (type 0), JspContext.getOut (1), PrintWriter
 * (2) and OutputStream (3) classes, with the adapter type of each method's RootTracer call.
 */
public class EgPrintWriterClassVisitor extends EgBaseClassVisitor {

	private final int type;

	public EgPrintWriterClassVisitor(int type) {
		super(ASM7);
		this.type = type;
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		// -1 means no match. The class type is checked before the method, so write(String) gets 0
		// on a type 0 class and 2 on a type 2 class, while write(int) on a type 2 class gets 5,
		// since 4 belongs to print(String) of type 3.
		int adapterType = -1;
		if (type == 0 && name.equals("write") && (desc.equals("(Ljava/lang/String;)V") || desc.equals("(Ljava/lang/String;II)V"))) {
			adapterType = 0;
		} else if (type == 1 && name.equals("getOut") && desc.equals("()Ljavax/servlet/jsp/JspWriter;")) {
			adapterType = 1;
		} else if (type == 2 && name.equals("write") && (desc.equals("(Ljava/lang/String;)V") || desc.equals("([C)V"))) {
			adapterType = 2;
		} else if (type == 2 && name.equals("write") && desc.equals("(I)V")) {
			adapterType = 5;
		} else if (type == 3 && name.equals("write") && desc.equals("([B)V")) {
			adapterType = 3;
		} else if (type == 3 && name.equals("print") && desc.equals("(Ljava/lang/String;)V")) {
			adapterType = 4;
		}
		// Static methods come back unwrapped even when their name and descriptor match.
		if (adapterType < 0 || (access & ACC_STATIC) != 0) {
			return mv;
		}
		return new EgWriterMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion, adapterType);
	}
}
