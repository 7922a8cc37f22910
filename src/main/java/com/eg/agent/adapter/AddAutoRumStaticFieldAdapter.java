/*
 * Passes a class through unchanged while recording qualifying concrete methods, then adds one
 * private static Integer field for each recorded method just before the class ends. A method
 * qualifies only when the adapter's type has an entry in InstrumentationHelper.RUM_MAPPING and the
 * method name has an entry in BTMUtils.RUM_MAPPING. Interface, native, abstract, constructor and
 * static-initializer methods are always skipped. Each field name comes from
 * BTMUtils.getPlainDescription on the method's name and descriptor. visit must run before
 * visitMethod so that isInterface is set.
 */
package com.eg.agent.adapter;

import com.eg.agent.InstrumentationHelper;
import com.eg.jtm.BTMUtils;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.FieldVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class AddAutoRumStaticFieldAdapter extends ClassVisitor {

	private boolean isInterface;
	/**
	 * Keys are "name#desc", so overloads of one name get separate fields and a repeated signature
	 * gives only one; the stored 0 is never read.
	 */
	private HashMap injectMethod = new HashMap();
	private String className;
	private String type;

	public AddAutoRumStaticFieldAdapter(ClassVisitor cv, String type) {
		super(Opcodes.ASM7, cv);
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

		// This lookup depends only on type, so for a given adapter it gives the same answer for
		// every method.
		if(InstrumentationHelper.RUM_MAPPING.get(type)!=null){
        	if(BTMUtils.RUM_MAPPING.get(name)!=null){
        		injectMethod.put(name + "#" + desc, 0);
        	}
        }

		return cv.visitMethod(access, name, desc, signature, exceptions);
	}

	@Override
    public void visitEnd() {
        // Fields are added here, after every method has been visited, so the full set of
        // qualifying methods is known; an empty map adds nothing.
        if(injectMethod!=null && injectMethod.size()>0){
            Set s = injectMethod.keySet();
            for (Iterator iterator = s.iterator(); iterator.hasNext();) {
                String  name =  (String) iterator.next();
                // Splits the key back into its two tokens, first the method name and then the
                // descriptor, which getPlainDescription takes in that order.
                StringTokenizer stk = new StringTokenizer(name,"#");
                // Declared private static with a null initial value and no initializer code, so
                // the field holds null until something assigns it.
                FieldVisitor fv = cv.visitField(Opcodes.ACC_STATIC + Opcodes.ACC_PRIVATE,BTMUtils.getPlainDescription(stk.nextToken(),stk.nextToken()), "Ljava/lang/Integer;", null, null);
                if (fv != null)
                    fv.visitEnd();
            }
        }
        cv.visitEnd();
    }
}
