/*
 * Records which concrete methods of a class should get a marker field, chosen by the class kind in
 * type and an optional exclusion map, then appends one private static Boolean field per chosen
 * method in visitEnd. Methods pass through unchanged, so the fields are the only change.
 * Interface, native, abstract, constructor and static-initializer methods are never chosen. The
 * marker name comes from BTMUtils.getPlainDescription(name, desc), as in the RUM field adapter,
 * but with a Boolean type.
 */
package com.eg.agent.adapter;

import com.eg.agent.matcher.HttpServletMethodMatcher;
import com.eg.jtm.BTMUtils;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.FieldVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class AddStaticFieldAdapter extends ClassVisitor {

	private boolean isInterface;
	/**
	 * Method keys "name#desc" chosen for a field; the " @ " values are never read, only the key
	 * set.
	 */
	private HashMap injectMethod;
	/**
	 * Maps a method name to a list of descriptors; may be null, in which case only the type rules
	 * apply.
	 */
	private HashMap methodMap;
	private String className;
	private String type;

	public AddStaticFieldAdapter(ClassVisitor cv, HashMap map, String type) {
		super(Opcodes.ASM7, cv);
		this.methodMap = map;
		injectMethod = new HashMap();
		isInterface = false;
		this.type = type;

	}

	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
		className = name;
		cv.visit(version, access, name, signature, superName, interfaces);
	}

	public FieldVisitor visitField(int access, String name, String desc,
			String signature, Object value) {
		return cv.visitField(access, name, desc, signature, value);
	}

	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		if (isInterface || (access & Opcodes.ACC_NATIVE) != 0
				|| (access & Opcodes.ACC_ABSTRACT) != 0) {
			return cv.visitMethod(access, name, desc, signature, exceptions);
		}
		if (name.equals("<init>") || name.equals("<clinit>"))
			return cv.visitMethod(access, name, desc, signature, exceptions);

		//method name already present in the method map
		if(methodMap != null && methodMap.containsKey(name)){
			//no field is injected for methods listed in the method map
			if(((ArrayList<String>)methodMap.get(name)).contains(desc))
				return cv.visitMethod(access, name, desc, signature, exceptions);
		}else if(type.equals("POJO")){
			// The type branches run only when methodMap lacks the method name, so a name found in
			// methodMap never gets a field, whatever its descriptor. For POJO every remaining
			// concrete method is chosen.
			injectMethod.put(name + "#" + desc, " @ ");
		}else if(type.equals("JSP")){
			// JSP methods whose names begin with an underscore are left without a field.
			if (!name.startsWith("_")) {
				injectMethod.put(name + "#" + desc, " @ ");
			}
		}else if(type.equals("HTTPSERVLET")){
			// Servlet methods matched by HttpServletMethodMatcher are excluded, as are destroy()V,
			// init()V and init(ServletConfig)V; the empty branches exist only to skip those.
			if (!(new HttpServletMethodMatcher(className, name, desc))
					.isHttpServletMatch()) {

				if (name.equals("destroy") && desc.equals("()V")) {
				} else if (name.equals("init") && (desc.equals("()V") || desc.equals("(Ljavax/servlet/ServletConfig;)V"))) {
				} else {
					injectMethod.put(name + "#" + desc, " @ ");
				}

			}
		}else if(type.equals("STRUTS")){
			// For both Struts kinds, classes under org/apache/jasper/ are excluded; any type
			// string not listed here chooses nothing.
			if(!className.startsWith("org/apache/jasper/"))
				injectMethod.put(name + "#" + desc, " @ ");
		}else if(type.equals("STRUTS2")){
			if(!className.startsWith("org/apache/jasper/"))
				injectMethod.put(name + "#" + desc, " @ ");
		}
			
		return cv.visitMethod(access, name, desc, signature, exceptions);
	}

	@Override
	public void visitEnd() {
		if(injectMethod!=null && injectMethod.size()>0){
        	Set s = injectMethod.keySet();
            for (Iterator iterator = s.iterator(); iterator.hasNext();) {
                String  name =  (String) iterator.next();
                StringTokenizer stk = new StringTokenizer(name,"#");
                // Same layout as the RUM adapter's fields, but typed Boolean; with no value given,
                // the field starts as null.
                FieldVisitor fv = cv.visitField(Opcodes.ACC_STATIC + Opcodes.ACC_PRIVATE,BTMUtils.getPlainDescription(stk.nextToken(),stk.nextToken()), "Ljava/lang/Boolean;", null, null);
                if (fv != null)
                    fv.visitEnd();
            }
	    }
        cv.visitEnd();
    }

}
