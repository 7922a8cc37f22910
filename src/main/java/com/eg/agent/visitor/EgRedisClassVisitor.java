package com.eg.agent.visitor;

import com.eg.agent.adapter.EgRedisMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the Redis advice adapter to sendCommand and to the reply readers of the Jedis connection.
 */
public class EgRedisClassVisitor extends EgBaseClassVisitor {

	public EgRedisClassVisitor() {
		super(ASM7);
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		boolean isSendCommand = name.equals("sendCommand") && desc.startsWith("(L");
		boolean isReplyMethod = name.startsWith("get") && name.endsWith("Reply");
		if ((access & ACC_STATIC) != 0 || (!isSendCommand && !isReplyMethod)) {
			return mv;
		}
		return new EgRedisMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion, isSendCommand, isReplyMethod);
	}
}
