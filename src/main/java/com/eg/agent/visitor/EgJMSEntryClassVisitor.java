/*
 * Traces only onMessage(Message) with the JMS entry advice; every other method is left as it is.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EgJMSEntryMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the JMS entry advice adapter to onMessage(Message) of message listeners.
 */
public class EgJMSEntryClassVisitor extends EgBaseClassVisitor {

	public EgJMSEntryClassVisitor() {
		super(ASM7);
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		// A static onMessage, or one with any other descriptor, is skipped.
		if (name.equals("onMessage") && desc.equals("(Ljavax/jms/Message;)V") && (access & ACC_STATIC) == 0) {
			return new EgJMSEntryMethodAdviceAdapter(access, mv, className, name, desc, classFileVersion, true);
		}
		return mv;
	}
}
