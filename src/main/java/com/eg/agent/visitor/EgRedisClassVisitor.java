package com.eg.agent.visitor;

import com.eg.agent.adapter.EgRedisMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the Redis advice adapter to the two methods of the Jedis connection that each command and
 * each reply pass once: the sendCommand overload taking the arguments as byte arrays, which the
 * other overloads call, and readProtocolWithCheckingBroken, which every reply reader (single,
 * multi-bulk or pipelined) calls once per reply. RootTracer queues a command at each send and
 * takes one at each read, so the two stay in step.
 */
public class EgRedisClassVisitor extends EgBaseClassVisitor {

	public EgRedisClassVisitor() {
		super(ASM7);
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		boolean isSendCommand = name.equals("sendCommand") && desc.startsWith("(L") && desc.contains(";[[B)");
		boolean isReplyMethod = name.equals("readProtocolWithCheckingBroken");
		if ((access & ACC_STATIC) != 0 || (!isSendCommand && !isReplyMethod)) {
			return mv;
		}
		return new EgRedisMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion, isSendCommand, isReplyMethod);
	}
}
