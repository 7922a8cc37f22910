/*
 * Rewrites a class's bytecode by sending it through ASM visitor chains and returns either the
 * rewritten bytes or the untouched input. A static block fills the tables used here: application
 * type strings mapped to visitor factories, the types that use learning-mode method maps, and the
 * RUM types. The type-based entry point builds a visitor from the factory for its type, while the
 * list-based one picks an SQL visitor or a general one from the class name. Both read the class
 * file's major version to pick the writer and reader flags, run the reader through the chain into
 * an EgByteCodeWriter, and fall back to the original buffer whenever injection fails.
 */
package com.eg.agent;

import com.eg.agent.adapter.AddStaticFieldAdapter;
import com.eg.agent.visitor.EgBaseClassVisitor;
import com.eg.agent.visitor.EgByteCodeWriter;
import com.eg.agent.visitor.EgOtherClassVisitor;
import com.eg.agent.visitor.EgSQLClassVisitor;
import com.eg.agent.visitor.factory.EgBaseVisitorFactory;
import com.eg.agent.visitor.factory.EgEJBExitCommonVisitorFactory;
import com.eg.agent.visitor.factory.EgEJBHideCommonVisitorFactory;
import com.eg.agent.visitor.factory.EgEhCacheVisitorFactory;
import com.eg.agent.visitor.factory.EgGenericServletVisitorFactory;
import com.eg.agent.visitor.factory.EgHTTPVisitorFactory;
import com.eg.agent.visitor.factory.EgIBatisVisitorFactory;
import com.eg.agent.visitor.factory.EgJMSEntryVisitorFactory;
import com.eg.agent.visitor.factory.EgJSFVisitorFactory;
import com.eg.agent.visitor.factory.EgJSPVisitorFactory;
import com.eg.agent.visitor.factory.EgLDAPVisitorFactory;
import com.eg.agent.visitor.factory.EgMailVisitorFactory;
import com.eg.agent.visitor.factory.EgMongoDBClassVisitorFactory;
import com.eg.agent.visitor.factory.EgMuleVisitorFactory;
import com.eg.agent.visitor.factory.EgPojoVisitorFactory;
import com.eg.agent.visitor.factory.EgPrintWriterVisitorFactory;
import com.eg.agent.visitor.factory.EgRMIVisitorFactory;
import com.eg.agent.visitor.factory.EgRedisVisitoryfactory;
import com.eg.agent.visitor.factory.EgRequestDispatcherVisitorFactory;
import com.eg.agent.visitor.factory.EgRuntimeVisitorFactory;
import com.eg.agent.visitor.factory.EgSAPVisitorFactory;
import com.eg.agent.visitor.factory.EgServletVisitorFactory;
import com.eg.agent.visitor.factory.EgSpringDispatcherVisitorFactory;
import com.eg.agent.visitor.factory.EgStructsTwoVisitorFactory;
import com.eg.agent.visitor.factory.EgStructsVisitorFactory;
import com.eg.agent.visitor.factory.EgThreadVisitorFactory;
import com.eg.agent.visitor.factory.EgWebServiceVisitorFactory;
import com.eg.agent.visitor.factory.IbmMQVisitorFactory;
import com.eg.jtm.BTMLog;
import com.eg.jtm.learning.LearningProperties;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.ClassWriter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class serves the instrumented byte code to the eG JTM Java Agent based
 * on the passed application type. Here the eG BTM visitors are applied on
 * top of the ASM class visitors in order to inject the byte code.
 */
public final class InstrumentationHelper 
{
	/**
	 * This hash table holds the application types for which the learning mode
	 * method map is applied. Keys and values are the same.
	 */
	private static final HashMap<String, String> LOOKUP = new HashMap<>();
	
	/**
	 * This hash table contains the mapping between the applications types and
	 * the eG visitor factory implementations. 
	 */
	private static final HashMap<String,EgBaseVisitorFactory> VISITOR_MAPPING = new HashMap<String,EgBaseVisitorFactory>();

	/**
	 * This RUM_MAPPING hashtable holds the application types that are used for RUM.
	 */
	public static final HashMap<String,String> RUM_MAPPING  = new HashMap<>();

	static
	{
		// Keys are matched exactly and are case-sensitive, so "SpringDispatcher" and
		// "SPRINGDISPATCHER" are different types; a type with no entry here is never instrumented
		// by the type-based method.
		VISITOR_MAPPING.put( "GENERICSERVLET" , new EgGenericServletVisitorFactory() );
		
		VISITOR_MAPPING.put( "HTTPSERVLET" , new EgServletVisitorFactory() );
		VISITOR_MAPPING.put( "JSP" , new EgJSPVisitorFactory() );
		VISITOR_MAPPING.put( "JSF" , new EgJSFVisitorFactory() );
		VISITOR_MAPPING.put( "STRUTS" , new EgStructsVisitorFactory() );
		VISITOR_MAPPING.put( "STRUTS2" , new EgStructsTwoVisitorFactory() );
		VISITOR_MAPPING.put( "SpringDispatcher" , new EgSpringDispatcherVisitorFactory() );
		VISITOR_MAPPING.put( "THREAD" , new EgThreadVisitorFactory() );
		VISITOR_MAPPING.put( "RUNTIME" , new EgRuntimeVisitorFactory() );
		// WAITFOR reuses the RUNTIME factory class, but each key holds its own instance.
		VISITOR_MAPPING.put( "WAITFOR" , new EgRuntimeVisitorFactory() );
		VISITOR_MAPPING.put( "HTTP" , new EgHTTPVisitorFactory() );
		VISITOR_MAPPING.put( "WEBSERVICE" , new EgWebServiceVisitorFactory() );  
		VISITOR_MAPPING.put( "WEBSERVICE_ENTRY" , new EgWebServiceVisitorFactory() );
		VISITOR_MAPPING.put( "POJO" , new EgPojoVisitorFactory() );
		VISITOR_MAPPING.put( "EMAIL" , new EgMailVisitorFactory() );
		VISITOR_MAPPING.put( "IBMMQ" , new IbmMQVisitorFactory() );
		VISITOR_MAPPING.put( "SAP JCO" , new EgSAPVisitorFactory() );
		// The LDAP and writer factories are one class each, told apart only by the int given to
		// their constructor.
		VISITOR_MAPPING.put( "LDAP1" , new EgLDAPVisitorFactory( 1 ) );
		VISITOR_MAPPING.put( "LDAP2" , new EgLDAPVisitorFactory( 2 ) );
		VISITOR_MAPPING.put( "LDAP3" , new EgLDAPVisitorFactory( 3 ) );
		VISITOR_MAPPING.put( "LDAP4" , new EgLDAPVisitorFactory( 4 ) );
		VISITOR_MAPPING.put( "RMI" , new EgRMIVisitorFactory() );
		VISITOR_MAPPING.put( "EJB" , new EgEJBExitCommonVisitorFactory( ) );
		VISITOR_MAPPING.put( "EJB_HIDE" , new EgEJBHideCommonVisitorFactory() );
		VISITOR_MAPPING.put( "MULE" , new EgMuleVisitorFactory() );
		VISITOR_MAPPING.put( "MONGODB" , new EgMongoDBClassVisitorFactory() );
		VISITOR_MAPPING.put( "REDIS" , new EgRedisVisitoryfactory() );
		VISITOR_MAPPING.put( "JMS_ENTRY" , new EgJMSEntryVisitorFactory( ) );
		VISITOR_MAPPING.put( "iBatis" , new EgIBatisVisitorFactory() );
		VISITOR_MAPPING.put( "JspWriter" , new EgPrintWriterVisitorFactory( 0 ) );
		VISITOR_MAPPING.put( "JspContext" , new EgPrintWriterVisitorFactory( 1 ) );
		VISITOR_MAPPING.put( "PrintWriter" , new EgPrintWriterVisitorFactory( 2 ) );
		VISITOR_MAPPING.put( "OutputStream" , new EgPrintWriterVisitorFactory( 3 ) );
		VISITOR_MAPPING.put( "RequestDispatcher" , new EgRequestDispatcherVisitorFactory( ) );
		VISITOR_MAPPING.put( "EHCACHE" , new EgEhCacheVisitorFactory( ) );
		
		// Only these five types get a learning-mode method map and an AddStaticFieldAdapter in the
		// type-based method.
		LOOKUP.put( "HTTPSERVLET", "HTTPSERVLET" );
		LOOKUP.put( "STRUTS", "STRUTS" );
		LOOKUP.put( "STRUTS2", "STRUTS2" );
		LOOKUP.put( "JSP", "JSP" );
		LOOKUP.put( "POJO", "POJO" );
		
		RUM_MAPPING.put( "HTTPSERVLET", "HTTPSERVLET" );
		RUM_MAPPING.put( "JSP", "JSP" );
		RUM_MAPPING.put( "GENERICSERVLET" , "GENERICSERVLET" );
	}
	
	/**
	 * Private so the class stays a holder of static tables and methods.
	 */
	private InstrumentationHelper() 
	{}
	
	/**
	 * this is a short-cut method for method overloading for getModifiedClassFileBuffer
	 */
	public static byte[] getModifiedClassFileBuffer( String className, byte[] classfileBuffer, String type, ClassLoader loader )
	{
		// Because type is a String, this resolves to the overload taking a String type rather than
		// the one taking a second list, with superList passed as null.
		return getModifiedClassFileBuffer( className, classfileBuffer, null , type, loader );
	}
	
	private static int getClassJavaVersion(ClassReader classReader)
    {
        // Offset 6 of a class file is its major version, after the 4-byte magic number and the
        // 2-byte minor version; for example Java 6 classes give 50 and Java 8 classes give 52.
        return classReader.readUnsignedShort(6);
    }
	
	/**
	 * This method will take the responsibility to inject the eG JTM byte code to the 
	 * application class based on the application type.
	 */
	public static byte[] getModifiedClassFileBuffer( String className, byte[] classfileBuffer, ArrayList superList, String type, ClassLoader loader )
	{
		boolean codeinjected        = false;   // By default code injection is false
		byte[] bufferbytes          = classfileBuffer;
		ClassVisitor cv             = null;
		ClassWriter cw              = null;	
		AddStaticFieldAdapter adapter = null;
		
		// POJO classes named in the POJO exclusions are returned unchanged before any parsing or
		// writer creation.
		if( type.equals( "POJO" ) )
		{
			// return the existing bytes buffer, if POJO is not a lookup type
			if( !InstrumentationHelper.LOOKUP.containsKey( "POJO" ) )
				return bufferbytes;
			
			// If the class name is present in class file exclusion, just return it. 
			else if( Utilities.isClassPresentExcludePojo( className ) )
				return bufferbytes;
		}

		int flag = 1;
		int flag2 = 8;
        // The reader is built outside the try block, so a malformed buffer makes its exception
        // reach the caller instead of returning the original bytes.
        ClassReader classReader = new ClassReader(classfileBuffer);
        int version = getClassJavaVersion(classReader);
        // For major versions above 50 the writer uses ASM COMPUTE_FRAMES (2) and the reader
        // SKIP_FRAMES plus EXPAND_FRAMES (12), so stack map frames are rebuilt; for 50 or below
        // the writer only computes maxs (1) and the reader expands frames (8).
        if(version > 50)
        {
            flag = 2;
            flag2 = 12;
        }
		cw = new EgByteCodeWriter( classReader , loader, flag );
		bufferbytes = cw.toByteArray();

		try 
		{
			EgBaseClassVisitor visitor;
			
			try
			{
				// An unknown type makes get return null, so create throws NullPointerException and
				// the original bytes come back unchanged.
				visitor = VISITOR_MAPPING.get( type ).create();
			}
			catch( Exception e )
			{
				return classfileBuffer;
			}
			
			if( visitor != null )
			{
				// The visitor forwards to the writer, which ends the chain; all these setters must
				// run before accept is called.
				visitor.setClassVisitor( cw );
				visitor.setClassName( className );
				visitor.setClassFileVersion( version );
				visitor.setLoader( loader );
				visitor.setSuperList( superList );
				
				// In learning mode the adapter sits in front of the visitor, so events flow
				// reader, adapter, visitor, writer.
				if( LearningProperties.isLearningMode() && InstrumentationHelper.LOOKUP.containsKey( type ) )
				{
					HashMap methodMap = EgClassFileTransformer.getMethodMap( className );				
					visitor.setMethodMap( methodMap );
					adapter = new AddStaticFieldAdapter( visitor, methodMap, type );
					cv = adapter;
				}
				else
					cv = visitor;
			}
			
			// cv stays null when the factory returns no visitor, so codeinjected stays false and
			// the input buffer is returned.
			if( cv != null )
			{
				try 
				{
					classReader.accept( cv, flag2 );
					codeinjected = true;
				} 
				catch(Exception e)
				{
					BTMLog.logger.warn("Unable to inject the bytecode for the class : {} : {} due to the exception : {}",className,type,e.getMessage());
					codeinjected = false;
				} 
				finally
				{
					// The writer's bytes are taken even after a failed accept, but they are
					// returned only when codeinjected is true.
					bufferbytes = cw.toByteArray();
				}
			}
			
			if (codeinjected) 
				return bufferbytes;
			else 
				return classfileBuffer;
		} 
		catch (Exception e)
		{
			// Any other failure, such as a setter or the method map lookup throwing, is logged and
			// the original bytes are returned.
			BTMLog.logger.error("InstrumentationHelper - className {} : {} ", className, e);
			return classfileBuffer;
		}
		
	}  

	/**
	 * This method will take the responsibility to inject the eG JTM byte code to the 
	 * application classes (SQL classes and other classes).
	 */
	public static byte[] getModifiedClassFileBuffer( String className, byte[] classfileBuffer, ArrayList superList, ArrayList otherList, ClassLoader loader )
	{
	    boolean codeinjected        = false;   // By default code injection is false
	    byte[] bufferbytes          = classfileBuffer;
	    ClassVisitor cv             = null;
	    ClassWriter cw              = null;
	    AddStaticFieldAdapter adapter = null;
	    boolean useadapter          = false;
	    HashMap methodMap = null;

	    int flag = 1;
	    int flag2 = 8;
	    ClassReader classReader = new ClassReader(classfileBuffer);
	    int version = getClassJavaVersion(classReader);
	    if(version > 50)
	    {
	        flag = 2;
	        flag2 = 12;
	    }
	    cw = new EgByteCodeWriter( classReader, loader, flag );
	    bufferbytes = cw.toByteArray();

	    try
	    {	if( Utilities.isSQLClass( className ) )
	    {
	        // SQL classes get EgSQLClassVisitor only; no method map or adapter is used for them.
	        cv = new EgSQLClassVisitor( cw, className, superList, version );
	    }
	    else
	    {
	        // isPresent is true only when the class is not among the included classes and is in
	        // the POJO exclusions; included classes are never treated as excluded.
	        boolean isPresent = false;
	        // Only classes outside the included classes are checked against the POJO exclusions.
	        if( Utilities.isNotPresentIncludedClass( className ) )
	            isPresent = Utilities.isClassPresentExcludePojo( className );

	        if( LearningProperties.isLearningMode() )
	        {
	            // The method map is fetched only in learning mode; outside it the visitor gets
	            // null instead.
	            methodMap = EgClassFileTransformer.getMethodMap( className );
	            EgOtherClassVisitor ov =  new EgOtherClassVisitor( cw, className, otherList, superList, methodMap, isPresent, loader, version );
	            cv = ov;
	            // isPojoFlag is read right after construction, so it reflects what the
	            // EgOtherClassVisitor constructor decided; the adapter is added only for POJO
	            // classes that are not excluded.
	            useadapter = ( ov.isPojoFlag() && !isPresent );
	            if( useadapter )
	                adapter = new AddStaticFieldAdapter( ov, methodMap, "POJO" );
	        }
	        else
	        {
	            // Outside learning mode no adapter is built, so the plain visitor is always the
	            // chain head.
	            cv =  new EgOtherClassVisitor( cw, className, otherList, superList, null, isPresent, loader, version );
	        }
	    }

	    if( cv != null )
	    {
	        try
	        {	if( useadapter && adapter != null )
	        {
	            classReader.accept(adapter, flag2);
	            codeinjected = true;
	        }
	        else
	        {
	            classReader.accept(cv, flag2);
	            codeinjected = true;
	        }
	        }
	        catch(Exception e)
	        {
	            BTMLog.logger.warn("Unable to inject the bytecode for the class : {}  due to the exception : {}",className,e.getMessage());
	            codeinjected = false;
	        }
	        finally
	        {
	            // As in the type-based method, these bytes are used only if accept finished
	            // without throwing.
	            bufferbytes = cw.toByteArray();
	        }
	    }

	    if (codeinjected)
	        return bufferbytes;
	    else
	        return classfileBuffer;
	}
	catch (Exception e)
	{
		// Failures outside accept, such as visitor construction, are logged and the caller gets
		// the original bytes.
		BTMLog.logger.error("InstrumentationHelper - className : {} : {}", className, e );
		return classfileBuffer;
	}
	
	}

}
