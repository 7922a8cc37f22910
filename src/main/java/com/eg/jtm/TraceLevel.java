package com.eg.jtm;

/**
 * 
 * TraceLevel is a enum data type.The Opt can use this(com.eg.jtm.TraceLevel)
 * to tell eG BTM how much stack trace details to be collect if specific 
 * transaction is AVG/SLOW/STALLED.
 *  <br>
 *  Params/StackTrace Depth/Line number/src code are the variables to define the level.<br> 
 *   1.Simple Stack Trace (eg: "at com.eg.jtc.TestServlet1.doGet(TestServlet1.java:103)").(prefixed with'#')<br> 
 *   2.Method Params
 *   3.JPA<br>
 *   4.JDBC<br>
 *  
 */
public enum TraceLevel
	{
	/**
	 * Collects stackTrace depth/Line number/Method params/JPA/JDBC parameters  of JVM in tracing tree.
	 * 1st Level means extended call tree & enabling ALL business transactions tracing. 
	 */
	ONE(1),
	/**
	 * Collects stackTrace depth and method parameters.
	 */
	TWO(2),
	/**
	 * It collects stackTrace trace depth,line number,Method Params,JDBC and JPA parameters in a JVM.
	 */
	THREE(3);

	/**
	 * The default is always replaced by the constructor argument.
	 */
	private int level=1;

	private TraceLevel(int val)
	{
		level=val;
	}
	/**
	 * The values to send eG appliance side.
	 * @return
	 */
	public int getTraceLevel()
	{
		// Returns the number given to the constant (1 to 3), not its ordinal, so reordering the
		// constants does not change what is sent.
		return level;
	}
	
	
	
	
	

}
