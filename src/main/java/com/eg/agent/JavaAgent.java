package com.eg.agent;

import com.eg.jtm.BTMLog;
import com.eg.jtm.PropsManager;
import com.eg.jtm.StartServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * This class will be the one who executes the EG JTM Server. In this class, the
 * instrumentation will happen by adding the new transformer to JVM and it also
 * handles the retransformation of already loaded classes.
 */
public class JavaAgent 
{
	/**
	 * This following property holds the instrumentation reference that will be used 
	 * to decorate the application byte code with eG JTM byte code.
	 */
	private Instrumentation instrumentation;

	/**
	 * This "isJRE5" is possibly holds true if the customer application is running in JRE 5, otherwise it will be false.
	 */
	private boolean isJRE5;

	/**
	 * This "isJRE6andAbove" is possibly holds true if the customer application is running in JRE 6 and greater version, otherwise it will be false.
	 */
	private boolean isJRE6andAbove;

	/**
	 * This "appendSuccess" also possibly holds true if the BTM jar file is attached to boot class path successfully, otherwise it will be false.
	 */
	private boolean appendSuccess;

	/**
	 * Holds the information about the if  its attached via command line or dynamic attach
	 */
	private boolean isVmAttach;

	/**
	 * This is the public constructor to build the instance, which takes six arguments 
	 */
	public JavaAgent( Instrumentation instrumentation, boolean isJRE5, boolean isJRE6andAbove, boolean appendSuccess, boolean isNewRelicAgent, boolean isVMAttach )
	{
		this.instrumentation    = instrumentation;
		this.isJRE5             = isJRE5;
		this.isJRE6andAbove     = isJRE6andAbove;
		this.appendSuccess      = appendSuccess ;
		this.isVmAttach			= isVMAttach;
		// Initialization runs inside the constructor, so creating an instance starts the BTM
		// server thread and creates the transformer.
		initialize();
	}

	/**
	 * This method starts the BTM server thread and creates the class file transformer.
	 */
	private void initialize()
	{
		EgClassFileTransformer egClassTransformer = null;

		// This is overwritten on every construction and is null when the system property is
		// absent.
		PropsManager.EG_BTM_HOME = System.getProperty( "EG_BTM_HOME" );

		// On JRE 5, instrumentation proceeds even if the boot class path append failed. Otherwise
		// the append must have succeeded.
		if( isJRE5 || appendSuccess )
		{
			// If the socket server is working properly then we have to start the instrumentation
			if( StartServer.startThread( ) )
			{
				logSystemProperties();
				try
				{
					// If this constructor throws, the server started above is stopped so it does
					// not keep running without a transformer.
					egClassTransformer = new EgClassFileTransformer( instrumentation, isJRE6andAbove, true, isVmAttach );
				}
				catch( Throwable e )
				{
					printOutLog( "ERROR", "Problem occured while creating instance of \"EgClassFileTransformer\" "+ stackTraceString( e ) );
					StartServer.stopBTMServer();
					try
					{
						if (egClassTransformer != null){
							boolean flag = instrumentation.removeTransformer( egClassTransformer );
							printOutLog( "INFO", "Is Transformer Removed Successfully? :"+flag );
						}
					}
					catch(Exception ex)
					{

					}
				}
			}
			else
			{
				printOutLog( "INFO", "Problem occured StartServer.startThread() method." );
				StartServer.stopBTMServer();
			}
		}
		else
		{
			printOutLog( "INFO", "eG Business Transaction Monitor not started either JRE is below 1.5 (or) BTM jar file is failed to add BootstrapClassLoader");
		}
	}

	/**
	 * Returns null if formatting fails; the caller then logs the text "null" after its message.
	 */
	private String stackTraceString( Throwable e )
	{
		try
		{
			StringWriter writer = new StringWriter();
			PrintWriter writer2 = new PrintWriter( writer );
			e.printStackTrace( writer2 );
			return writer.toString();
		}
		catch (Exception ex)
		{
			printOutLog( "ERROR", "Exception occured while converting stacktrace "+ ex.getMessage() );
			return null;
		}
	}

	/**
	 * This method will log the VM specific parameters and system properties information.
	 */
	private void logSystemProperties()
	{
		List<String> vmArguments = null;

		// Skipping when info logging is off avoids walking every system property.
		if( BTMLog.debugLogger.isInfoEnabled() )
		{
			Properties eSystemProps = System.getProperties();
			Iterator<Object> itrator = eSystemProps.keySet().iterator();
			BTMLog.debugLogger.info( " **************** System Properties Begin********************" );
			while ( itrator.hasNext() )
			{
				String key = (String) itrator.next();
				String value = eSystemProps.getProperty( key );
				BTMLog.debugLogger.info( "{} == {}", key, value );
			}
			BTMLog.debugLogger.info( " **************** System Properties End ********************" );

			try
			{
				// If the runtime MXBean cannot be read, vmArguments stays null and the VM argument
				// section is omitted.
				vmArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
			}
			catch ( Exception e )
			{
				BTMLog.debugLogger.error( "Exception while getting VM Arguments from RuntimeMXBean", e );
			}

			if( vmArguments != null )
			{
				int objSize = vmArguments.size();
				BTMLog.debugLogger.info( " **************** VM Arguments Begin ********************" );
				for( int i=0; i<objSize; i++ )
				{
					String eVmArg = vmArguments.get( i );
					BTMLog.debugLogger.info( "[ {} ] = {}", i, eVmArg );
				}
				BTMLog.debugLogger.info( " **************** VM Arguments End ********************" );
			}
		}
	}

	/**
	 * Prints the log messages in the standard out ( console ).
	 */
	private static void printOutLog( String level, String msg )
	{
		// A null or empty level falls back to INFO; a null message prints nothing.
		if( level == null || level.length() == 0 )
			level = "INFO";

		if( msg != null )
			System.out.println( new Date() + " " + level + "  [eG BTM] - " + msg );
	}

	/**
	 * Class.getName() gives dotted names, while the list holds slash-separated internal names. For
	 * example, "com.foo.Bar$Inner" is looked up as "com/foo/Bar$Inner".
	 */
	private boolean isRetransformRequired( String reTransformClassName, ArrayList<String> classNames )
	{
		boolean shouldRetransform = false;
		if( classNames.contains( reTransformClassName.replace(".", "/") ) )
		{
			shouldRetransform = true;
		}
		return shouldRetransform;
	}

	/**
	 * For an empty list, only the start line is logged. Errors are logged and never thrown to the
	 * caller.
	 */
	public void startRetransformProcess(ArrayList<Class<?>> classList)
	{
		BTMLog.debugLogger.info("[JavaAgent] - R  E  T  R  A  N  S  F  O  R  M  Starting now !!!");
		try{
			BTMLog.debugLogger.info("[JavaAgent] - Retransform the Following classes only : {}", classList);
			if(classList.size()>0)
			{
				int retransformCount = 0;
				ArrayList<String> notTransformedList = new ArrayList<String>();
				for(int i=0; i<(classList.size()); i++)
				{
					// Classes are retransformed one at a time, so a failure affects only that
					// class and is recorded in notTransformedList.
					Class[] clazz = new Class[1];
					clazz[0] = (Class) classList.get(i);
					try
					{
						// This adds 20 ms per class, so 50 classes take at least one second. An
						// interrupt here is caught below and counts the class as failed.
						Thread.sleep(20);
						BTMLog.debugLogger.info("[JavaAgent] - Retransforming the Class - {} ", clazz[0].getName());
						instrumentation.retransformClasses(clazz);
						retransformCount = retransformCount+1; 
					}catch(Throwable e)
					{
						BTMLog.debugLogger.error("[JavaAgent] - Error while performing retransform {} ",e);
						notTransformedList.add(clazz[0].getName());
					}
				}
				if(retransformCount>0)
					BTMLog.debugLogger.info("[JavaAgent] - Total no.of classes retransformed successfully : {}", retransformCount);
				if(notTransformedList.size()>0)
				{
					BTMLog.debugLogger.info("[JavaAgent] - Total no.of failed retransformed classes : {}", notTransformedList.size());
					BTMLog.debugLogger.info("[JavaAgent] - List of failed classes : {} ", notTransformedList);
				}
			}

		}catch(Exception e2)
		{
			BTMLog.debugLogger.error("[JavaAgent] - Error in Retransforming {} ",e2);
		}
	}

	/**
	 * Checks whether the retransform is supported by the current JVM.
	 * @return true, if it supports and supported, otherwise it will return false.
	 */
	public boolean isRetransFormSupported()
	{
		return this.instrumentation.isRetransformClassesSupported();
	}

	/**
	 * This runs only when the JVM supports retransformation; otherwise the call does nothing.
	 */
	public void doRetransformClasses(ArrayList<String> reTransformClinetList)
	{
		if(isRetransFormSupported())
		{    
			ArrayList<Class<?>> classesToBeRetransform = new ArrayList<Class<?>>();
			try{
				//fetching the list of classes which are lodaded into memory by JVM.
				Class[] allLoadedClass = instrumentation.getAllLoadedClasses();     
				for(int i=0;i<allLoadedClass.length;i++)
				{
					//if the classes are modifiable only pick up those classes for retransform
					if(instrumentation.isModifiableClass(allLoadedClass[i]))
					{
						String reTransformClassName = allLoadedClass[i].getName();  
						if(isRetransformRequired(reTransformClassName, reTransformClinetList))
						{
							BTMLog.debugLogger.info("[JavaAgent] Retransform className  ==>"+reTransformClassName);
							classesToBeRetransform.add(allLoadedClass[i]);
						}
					}
				}
			}catch(Exception e)
			{
				BTMLog.debugLogger.error("[JavaAgent] Error in finding Retransform classes {} ",e);
			}
			// This runs even if the scan threw, so classes matched before the failure are still
			// retransformed.
			startRetransformProcess(classesToBeRetransform);
		}
	}
}
