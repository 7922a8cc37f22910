/*
 * Wraps Struts 2 filter methods and pointcut-selected methods in advice adapters while a class is
 * rewritten through ASM. visit runs once per class: it checks whether the class is on the
 * excluded-POJO list and, if not, loads the custom pointcut method list for className. visitMethod
 * relies on that state, so visit must run before it, which is the order ASM uses. Each method is
 * first passed down the chain, and the visitor that comes back is either returned as is or
 * wrapped.
 */
package com.eg.agent.visitor;

import com.eg.agent.Utilities;
import com.eg.agent.adapter.EgStructsMethodAdviceAdapter;
import com.eg.jtm.EgCustomPointCutManager;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.ArrayList;

/**
 * Adds the Method Advice Adaptor to a Struts 2.x class
 * @see EgStructsMethodAdviceAdapter
 *
 */
public class EgStrutsTwoClassVisitor extends EgBaseClassVisitor { 
    
    /**
     * Descriptor of doFilter(ServletRequest, ServletResponse, FilterChain) returning void; only a
     * doFilter with exactly this signature gets the Struts adapter.
     */
    private static final String FILTER_METHOD_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";	
	private boolean isExcludePojoClass = false;
	
	public EgStrutsTwoClassVisitor() {
        super(ASM7);
    }
    
    @Override
    public void visit(final int version, final int ib, final String name,
            final String arg2, final String arg3, final String[] arg4) {
    	// className is read before visit is forwarded, so it must already be set on the base
    	// visitor by then.
    	isExcludePojoClass = Utilities.isClassPresentExcludePojo(className);
    	if(isExcludePojoClass){
    		customPCpresent = false;
    	}else{
    		customPCmethodList = EgCustomPointCutManager.getInstance().getCustomPointCutMethodList(className);
    		 // When the class is not excluded but the list is null or empty, customPCpresent keeps
    		 // whatever value it already held.
    		 if ( customPCmethodList != null && 
        			 customPCmethodList.size() > 0){
        		 customPCpresent=true;
        	 }
    	}
           
        if (cv != null) {
            cv.visit(version, ib, name, arg2, arg3, arg4);
        }
    }	
    
    @Override
    public MethodVisitor visitMethod(final int access, final String name,
            final String desc, final String signature, final String[] exceptions) {
         MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
         
         // Don't instrument native or abstract methods
         if ((access & ACC_NATIVE) != 0 || (access & ACC_ABSTRACT) != 0) {
			return mv;
		}         
         // A plain method named init is skipped as well, and so is any name with a dollar sign
         // after its first character, such as lambda$run$0.
         if (name.equals("<clinit>") || name.equals("<init>") || name.equals("init") || name.indexOf("$")>0 ) {
			return mv;
		}         
        
         if (mv != null) {             
        	 
        	 boolean methodAlreadyPresent = false;
		     // A name and descriptor pair already listed in methodMap is passed through without
		     // any adapter.
		     if ( methodMap != null && methodMap.containsKey(name) ) {
		    	 ArrayList<String> dlist = methodMap.get(name);
		    	 if ( dlist != null && dlist.contains(desc) ){		    		
		    		 methodAlreadyPresent = true;		    		 
		    	 }
		     }
		     if(methodAlreadyPresent==false){
		    	 boolean isDoFilterMethod = false;
		    	 if ( name.equals("doFilter") && desc.equals( FILTER_METHOD_DESC ) ) {
		    		 isDoFilterMethod = true;
		    	 }
		    	 if (isDoFilterMethod) {				 
		    		 mv = new EgStructsMethodAdviceAdapter(access, mv, name, desc, className, classFileVersion); 
		    	 } else {
		    		 // In an excluded class, only the doFilter branch can wrap a method; every
		    		 // other method passes through.
		    		 if(isExcludePojoClass == false ){
		    			 mv = visitPointcutForCustomAndPojo(access, mv, name, desc); 
		    		 }
			     }
                 
		     }
         }
		return mv;
    }

}
