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
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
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
