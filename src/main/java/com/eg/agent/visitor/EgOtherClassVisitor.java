/*
 * Sorts a class once, in the constructor, by the interfaces in its super list: JDBC wrapper,
 * servlet filter, servlet response, JMS object, Runnable or plain POJO. The result is kept in
 * final flags. The base visitor's visitMethod hands each traceable method to adapt, which checks
 * those flags in a fixed order, so a class matching several kinds gets only the first matching
 * adapter. Only the POJO path reaches the custom pointcuts, the method-argument measures and the
 * learned-method map.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.EgJMSConnectionMethodAdviceAdapter;
import com.eg.agent.adapter.EgServletFilterMethodAdviceAdapter;
import com.eg.agent.adapter.EgServletResponseAdviceAdapter;
import com.eg.agent.adapter.EgThreadMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Visits the classes typed by their interfaces: JDBC wrappers outside the jdbc packages, servlet
 * filters and responses, JMS objects and Runnables. Any other class is a POJO, which gets the
 * custom pointcuts and POJO tracing unless it is excluded.
 */
public class EgOtherClassVisitor extends EgBaseClassVisitor {

	private static final String[] JMS_INTERFACES = { "javax/jms/Connection", "javax/jms/Session", "javax/jms/JMSContext",
			"javax/jms/MessageProducer", "javax/jms/MessageConsumer" };

	/**
	 * A negative value counts as no JDBC type; 0 or above sends every method to
	 * EgSQLClassVisitor.jdbcAdapter.
	 */
	private final int jdbcType;
	private final boolean isFilter;
	private final boolean isResponse;
	private final boolean isJms;
	private final boolean isRunnable;
	private final boolean pojoFlag;
	private final boolean isPresent;

	public EgOtherClassVisitor(ClassVisitor cw, String className, ArrayList otherList, ArrayList superList, HashMap methodMap,
			boolean isPresent, ClassLoader loader, int version) {
		super(ASM7);
		this.cv = cw;
		this.className = className;
		this.loader = loader;
		this.classFileVersion = version;
		// setSuperList turns a null list into an empty one, so the contains checks below never
		// meet null.
		setSuperList(superList);
		jdbcType = EgSQLClassVisitor.getJdbcType(this.superList);
		isFilter = this.superList.contains("javax/servlet/Filter");
		isResponse = this.superList.contains("javax/servlet/http/HttpServletResponse");
		boolean jms = false;
		for (String jmsInterface : JMS_INTERFACES) {
			jms |= this.superList.contains(jmsInterface);
		}
		isJms = jms;
		isRunnable = this.superList.contains("java/lang/Runnable");
		this.isPresent = isPresent;
		pojoFlag = jdbcType < 0 && !isFilter && !isResponse && !isJms && !isRunnable;
		// Learned methods and the learning-mode static fields concern the POJO path alone.
		if (pojoFlag && !isPresent) {
			this.methodMap = methodMap;
		}
	}

	public boolean isPojoFlag() {
		return pojoFlag;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		// Unlike the base visit, isPresent decides the POJO exclusion here instead of the
		// Utilities lookup; when it is true no custom pointcuts are looked up and
		// visitPointcutForCustomAndPojo returns every method unchanged.
		findCustomPointCuts(isPresent);
		cv.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		if (jdbcType >= 0) {
			return EgSQLClassVisitor.jdbcAdapter(jdbcType, access, mv, name, desc, className, classFileVersion);
		}
		if (isFilter) {
			return new EgServletFilterMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		if (isResponse) {
			// sendError and setStatus are matched by name alone. getWriter and getOutputStream
			// need their exact descriptors and pass 1 and 2 to the adapter. Any other response
			// method stays untraced.
			if (name.equals("sendError") || name.equals("setStatus")) {
				return new EgServletResponseAdviceAdapter(access, mv, name, desc, className, classFileVersion);
			}
			if (name.equals("getWriter") && desc.equals("()Ljava/io/PrintWriter;")) {
				return new EgServletResponseAdviceAdapter(access, mv, name, desc, className, classFileVersion, 1);
			}
			if (name.equals("getOutputStream") && desc.equals("()Ljavax/servlet/ServletOutputStream;")) {
				return new EgServletResponseAdviceAdapter(access, mv, name, desc, className, classFileVersion, 2);
			}
			return mv;
		}
		if (isJms) {
			// A JMS class that is also Runnable gets only the JMS adapter, which learns of the
			// Runnable through its isRunnable argument.
			return new EgJMSConnectionMethodAdviceAdapter(access, mv, name, desc, className, isRunnable, classFileVersion);
		}
		if (isRunnable) {
			return new EgThreadMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion);
		}
		return visitPointcutForCustomAndPojo(access, mv, name, desc);
	}
}
