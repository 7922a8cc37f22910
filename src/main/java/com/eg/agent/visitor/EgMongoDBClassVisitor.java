package com.eg.agent.visitor;

import com.eg.agent.adapter.EgMongoDBMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.Arrays;

/**
 * Adds the MongoDB advice adapter to the operations of DBCollection and to drop(). The overloads
 * call one another (count() calls getCount, findOne calls find); RootTracer gives a node only to
 * the outermost, the application's call.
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
		boolean isOperation = Arrays.asList(OPERATIONS).contains(name);
		boolean isMongoMethod = isOperation && (desc.startsWith("(L") || desc.startsWith("(["));
		// drop() and the operations without arguments (count(), find(), findOne()) take the begin
		// that has no argument to read.
		boolean isMongoDrop = (isOperation || name.equals("drop")) && desc.startsWith("()");
		if (!isMongoMethod && !isMongoDrop) {
			return mv;
		}
		return new EgMongoDBMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion, isMongoMethod, isMongoDrop);
	}
}
