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
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		if ((name.equals("update") || name.equals("query") || name.equals("batch") || name.equals("queryCursor"))
				&& desc.startsWith("(Ljava/sql/Statement;") && (access & ACC_STATIC) == 0) {
			return new EgIBatisMethodAdviceAdapter(access, mv, className, name, desc, classFileVersion);
		}
		return mv;
	}
}
