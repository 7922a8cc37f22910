package com.eg.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Date;
import java.util.jar.JarFile;

/**
 * The entry point the JVM calls: premain for -javaagent, agentmain for a dynamic attach. It
 * appends the agent jar to the boot class path, since the instrumented JDK classes call
 * RootTracer, and then starts the JavaAgent from the Agent class that the boot loader holds, the
 * one that RetransformThread and LazyInstrumentationThread see.
 */
public class Agent
{
	private static JavaAgent javaAgentObject = null;

	public static void premain( String agentArgs, Instrumentation instrumentation )
	{
		start( agentArgs, instrumentation, false );
	}

	public static void agentmain( String agentArgs, Instrumentation instrumentation )
	{
		start( agentArgs, instrumentation, true );
	}

	public static JavaAgent getJavaAgentObject()
	{
		return javaAgentObject;
	}

	/**
	 * The agent arguments, "EG_BTM_HOME=<folder>,EG_LOG_HOME=<folder>", set the system properties
	 * that the JVM was not started with.
	 */
	private static void start( String agentArgs, Instrumentation instrumentation, boolean isVMAttach )
	{
		if( agentArgs != null )
		{
			for( String arg : agentArgs.split( "," ) )
			{
				int index = arg.indexOf( '=' );
				if( index > 0 && System.getProperty( arg.substring( 0, index ).trim() ) == null )
					System.setProperty( arg.substring( 0, index ).trim(), arg.substring( index + 1 ).trim() );
			}
		}
		boolean appendSuccess = false;
		try
		{
			File agentJar = new File( Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
			instrumentation.appendToBootstrapClassLoaderSearch( new JarFile( agentJar ) );
			appendSuccess = true;
		}
		catch( Throwable e )
		{
			System.out.println( new Date() + " ERROR  [eG BTM] - Unable to add the BTM jar file to the BootstrapClassLoader: " + e );
		}
		try
		{
			if( appendSuccess && Agent.class.getClassLoader() != null )
				Class.forName( Agent.class.getName(), true, null )
					.getMethod( "startJavaAgent", Instrumentation.class, boolean.class, boolean.class )
					.invoke( null, instrumentation, appendSuccess, isVMAttach );
			else
				startJavaAgent( instrumentation, appendSuccess, isVMAttach );
		}
		catch( Throwable e )
		{
			System.out.println( new Date() + " ERROR  [eG BTM] - Unable to start the BTM agent: " + e );
			e.printStackTrace();
		}
	}

	public static void startJavaAgent( Instrumentation instrumentation, boolean appendSuccess, boolean isVMAttach )
	{
		JavaVersion version = JavaVersion.getJavaVersion();
		boolean isJRE5 = version == JavaVersion.JAVA_5;
		boolean isJRE6andAbove = !isJRE5 && version != JavaVersion.BELOW_5;
		javaAgentObject = new JavaAgent( instrumentation, isJRE5, isJRE6andAbove, appendSuccess, false, isVMAttach );
	}
}
