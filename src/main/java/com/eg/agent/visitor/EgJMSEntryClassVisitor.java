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
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || isSkipped(access, name)) {
			return mv;
		}
		if (name.equals("onMessage") && desc.equals("(Ljavax/jms/Message;)V") && (access & ACC_STATIC) == 0) {
			return new EgJMSEntryMethodAdviceAdapter(access, mv, className, name, desc, classFileVersion, true);
		}
		return mv;
	}
}
