package com.eg.agent.visitor;

import com.eg.agent.Utilities;
import com.eg.agent.adapter.EgCutomPCMethodAdviceAdapter;
import com.eg.agent.adapter.EgPojoMethodAdviceAdapter;
import com.eg.agent.ux.MeasureUtil;
import com.eg.jtm.EgCustomPointCutManager;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the eG class visitors. InstrumentationHelper fills the fields through the setters
 * before the class is visited; the visitors then wrap the methods they trace with their adapters
 * and hand the others to {@link #visitPointcutForCustomAndPojo}.
 */
public abstract class EgBaseClassVisitor extends ClassVisitor implements Opcodes {

	protected String className;
	protected int classFileVersion;
	protected ClassLoader loader;
	/** The superclasses (or, for the interface-based visitors, the interfaces) of the class; may be null. */
	protected ArrayList superList;
	/** Learning mode: the methods already learned, name to descriptors; null outside learning mode. */
	protected HashMap<String, ArrayList<String>> methodMap;
	protected boolean customPCpresent = false;
	protected ArrayList customPCmethodList;
	/** A class listed in the POJO exclusion gets neither POJO nor custom pointcut tracing. */
	protected boolean excludePojo = false;

	protected EgBaseClassVisitor(int api) {
		super(api);
	}

	public void setClassVisitor(ClassVisitor cv) {
		this.cv = cv;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setClassFileVersion(int classFileVersion) {
		this.classFileVersion = classFileVersion;
	}

	public void setLoader(ClassLoader loader) {
		this.loader = loader;
	}

	public void setSuperList(ArrayList superList) {
		this.superList = superList != null ? superList : new ArrayList();
	}

	public void setMethodMap(HashMap methodMap) {
		this.methodMap = methodMap;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		findCustomPointCuts(Utilities.isClassPresentExcludePojo(className));
		if (cv != null) {
			cv.visit(version, access, name, signature, superName, interfaces);
		}
	}

	/**
	 * Looks up the custom pointcuts of the class, unless it is excluded from POJO tracing.
	 */
	protected void findCustomPointCuts(boolean exclude) {
		excludePojo = exclude;
		if (!excludePojo) {
			customPCmethodList = EgCustomPointCutManager.getInstance().getCustomPointCutMethodList(className);
			customPCpresent = customPCmethodList != null && customPCmethodList.size() > 0;
		}
	}

	/**
	 * Custom pointcut methods get EgCutomPCMethodAdviceAdapter, the other methods
	 * EgPojoMethodAdviceAdapter, both behind the method-argument measures. Learned methods are
	 * left alone; in learning mode the POJO adapter reads the static field that
	 * AddStaticFieldAdapter adds.
	 */
	protected MethodVisitor visitPointcutForCustomAndPojo(int access, MethodVisitor mv, String name, String desc) {
		if (excludePojo || mv == null) {
			return mv;
		}
		if (methodMap != null && methodMap.containsKey(name) && methodMap.get(name).contains(desc)) {
			return mv;
		}
		mv = MeasureUtil.methodMeasure(access, mv, name, desc, className);
		if (customPCpresent && customPCmethodList.contains(name)) {
			String pointCutName = EgCustomPointCutManager.getInstance().getPointCutName(className, name, desc);
			return new EgCutomPCMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion, pointCutName);
		}
		return new EgPojoMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion, methodMap != null);
	}

	/**
	 * Hands each method that may be traced to adapt: native, abstract, constructor and static
	 * initializer methods never are, nor are the compiler's $ methods.
	 */
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || (access & ACC_NATIVE) != 0 || (access & ACC_ABSTRACT) != 0
				|| name.equals("<clinit>") || name.equals("<init>") || name.indexOf("$") > 0) {
			return mv;
		}
		return adapt(access, mv, name, desc);
	}

	/**
	 * Wraps the method in the visitor's adapter; by default it is left as it is.
	 */
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		return mv;
	}
}
