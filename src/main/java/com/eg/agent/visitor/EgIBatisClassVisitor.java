package com.eg.agent.visitor;

import com.eg.agent.adapter.EgIBatisMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the MyBatis advice adapter to the statement handler's methods that run a JDBC statement.
 */
public class EgIBatisClassVisitor extends EgBaseClassVisitor {

	public EgIBatisClassVisitor() {
		super(ASM7);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || isSkipped(access, name)) {
			return mv;
		}
		if ((name.equals("update") || name.equals("query") || name.equals("batch") || name.equals("queryCursor"))
				&& desc.startsWith("(Ljava/sql/Statement;") && (access & ACC_STATIC) == 0) {
			return new EgIBatisMethodAdviceAdapter(access, mv, className, name, desc, classFileVersion);
		}
		return mv;
	}
}
