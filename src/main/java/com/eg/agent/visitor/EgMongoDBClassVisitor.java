package com.eg.agent.visitor;

import com.eg.agent.adapter.EgMongoDBMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.Arrays;

/**
 * Adds the MongoDB advice adapter to the operations of DBCollection, whose first argument is an object,
 * and to drop().
 */
public class EgMongoDBClassVisitor extends EgBaseClassVisitor {

	private static final String[] OPERATIONS = { "insert", "update", "remove", "save", "find", "findOne", "findAndModify",
			"count", "getCount", "distinct", "aggregate", "createIndex" };

	public EgMongoDBClassVisitor() {
		super(ASM7);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || isSkipped(access, name)) {
			return mv;
		}
		if ((access & ACC_STATIC) != 0) {
			return mv;
		}
		boolean isMongoMethod = Arrays.asList(OPERATIONS).contains(name) && (desc.startsWith("(L") || desc.startsWith("(["));
		boolean isMongoDrop = name.equals("drop") && desc.equals("()V");
		if (!isMongoMethod && !isMongoDrop) {
			return mv;
		}
		return new EgMongoDBMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion, isMongoMethod, isMongoDrop);
	}
}
