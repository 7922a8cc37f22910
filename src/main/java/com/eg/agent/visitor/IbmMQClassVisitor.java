/*
 * Picks one IBM MQ advice adapter per class and wraps that class's methods with it while the class
 * is rewritten through ASM. visit uses the class's own name or its superList entries to set at
 * most one of five flags. visitMethod reads those flags, so visit must run first. A class that
 * matches none of the five names passes through untouched.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.MQDestinationMethodAdviceAdapter;
import com.eg.agent.adapter.MQDistributionListMethodAdviceAdapter;
import com.eg.agent.adapter.MQQueueManagerMethodAdviceAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Adds the MQ method advice adapters to IBM MQ classes
 *
 */
public class IbmMQClassVisitor extends EgBaseClassVisitor{
	
	public IbmMQClassVisitor() {
		super(ASM7);
		
	}
	
	/**
	 * Only visit sets these flags, and it sets at most one of them per instance.
	 */
	private boolean isQueueManager = false;
	private boolean isDestination = false;
	private boolean isQueue = false;
	private boolean isTopic = false;
	private boolean isDistributionList = false;
	
	@Override
	public void visit(final int version, final int ib, final String name,
			final String arg2, final String arg3, final String[] arg4) {
		// The checks run in this order and stop at the first match, so a class whose superList
		// holds both MQQueue and MQDestination is marked only as a queue.
		if(className.equals("com/ibm/mq/MQQueueManager") || superList.contains("com/ibm/mq/MQQueueManager")){
			isQueueManager = true;
		}else if(className.equals("com/ibm/mq/MQDistributionList") || superList.contains("com/ibm/mq/MQDistributionList")){
			isDistributionList = true;
		}else if(className.equals("com/ibm/mq/MQQueue") || superList.contains("com/ibm/mq/MQQueue")){
			isQueue = true;
		}else if(className.equals("com/ibm/mq/MQTopic") || superList.contains("com/ibm/mq/MQTopic")){
			isTopic = true;
		}else if(className.equals("com/ibm/mq/MQDestination") || superList.contains("com/ibm/mq/MQDestination")){
			isDestination = true;
		}
		if (cv != null) {
			cv.visit(version, ib, name, arg2, arg3, arg4);
		}
	}	

	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		
		// Don't instrument native or abstract methods
		if ((access & ACC_NATIVE) != 0 || (access & ACC_ABSTRACT) != 0) {
			return mv;
		}
		// Names containing a dollar sign are not filtered here, so such methods are wrapped like
		// any other.
		if (name.equals("<clinit>") || name.equals("<init>") ) {
			return mv;
		}
		if (mv != null ) {
			// Queue managers and distribution lists get their own adapters. Queues, topics and
			// plain destinations share the destination adapter.
			if(isQueueManager){
				// The queue manager adapter is built without classFileVersion, unlike the other
				// two adapters.
				mv = new MQQueueManagerMethodAdviceAdapter(access, mv, name, desc, className);
			}else if(isDistributionList){
				mv = new MQDistributionListMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
			}else if(isDestination || isQueue || isTopic){
				mv = new MQDestinationMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
			}
		}
		
		return mv;
	}
}
