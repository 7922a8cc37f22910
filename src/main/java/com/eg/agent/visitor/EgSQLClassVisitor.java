/*
 * Chooses one JDBC advice adapter for a whole class from the interfaces it lists, then wraps every
 * method of that class in it. The constructor computes the type once from the interface list.
 * adapt passes that type and the class name to the static jdbcAdapter, which also splits
 * statements and connections on whether the class lives under com/mysql/.
 */
package com.eg.agent.visitor;

import com.eg.agent.adapter.ConnectionPoolMethodAdviceAdapter;
import com.eg.agent.adapter.EgDriverMethodAdviceAdapter;
import com.eg.agent.adapter.EgMySQLConnectionMethodAdviceAdapter;
import com.eg.agent.adapter.EgMySQLStatmentMethodAdviceAdapter;
import com.eg.agent.adapter.EgSQLCallableStatmentMethodAdviceAdapter;
import com.eg.agent.adapter.EgSQLConnectionMethodAdviceAdapter;
import com.eg.agent.adapter.EgSQLPreparedStatmentMethodAdviceAdapter;
import com.eg.agent.adapter.EgSQLStatmentMethodAdviceAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.ArrayList;

/**
 * Adds the JDBC advice adapters to the classes of JDBC drivers and pools. The adapter follows
 * the most specific JDBC interface of the class; each adapter checks the JDBC descriptors itself.
 */
public class EgSQLClassVisitor extends EgBaseClassVisitor {

	/**
	 * Order matters: the first entry found in the class's interface list wins, so
	 * CallableStatement and PreparedStatement come before Statement, and the data-source types sit
	 * last.
	 */
	private static final String[] JDBC_INTERFACES = { "java/sql/CallableStatement", "java/sql/PreparedStatement",
			"java/sql/Statement", "java/sql/Connection", "java/sql/Driver", "javax/sql/DataSource",
			"javax/sql/ConnectionPoolDataSource", "javax/sql/XADataSource" };

	/** Index in JDBC_INTERFACES of the most specific interface, or -1. */
	private final int jdbcType;

	public EgSQLClassVisitor(ClassVisitor cw, String className, ArrayList interfaces, int version) {
		super(ASM7);
		this.cv = cw;
		this.className = className;
		this.classFileVersion = version;
		this.jdbcType = getJdbcType(interfaces);
	}

	static int getJdbcType(ArrayList interfaces) {
		// A null list yields -1. A class listing both java/sql/PreparedStatement and
		// java/sql/Connection gets 1, because index 1 is checked before index 3.
		for (int i = 0; interfaces != null && i < JDBC_INTERFACES.length; i++) {
			if (interfaces.contains(JDBC_INTERFACES[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Wraps the method in the adapter of the JDBC type, or returns it unchanged for -1.
	 */
	static MethodVisitor jdbcAdapter(int jdbcType, int access, MethodVisitor mv, String name, String desc, String className, int version) {
		boolean mySql = className.startsWith("com/mysql/");
		switch (jdbcType) {
		case 0:
			return new EgSQLCallableStatmentMethodAdviceAdapter(access, mv, name, desc, className, version);
		case 1:
			return new EgSQLPreparedStatmentMethodAdviceAdapter(access, mv, name, desc, className, version);
		case 2:
			return mySql ? new EgMySQLStatmentMethodAdviceAdapter(access, mv, name, desc, className, version)
					: new EgSQLStatmentMethodAdviceAdapter(access, mv, name, desc, className, version);
		case 3:
			return mySql ? new EgMySQLConnectionMethodAdviceAdapter(access, mv, name, desc, className, version)
					: new EgSQLConnectionMethodAdviceAdapter(access, mv, name, desc, className, version);
		case 4:
			return new EgDriverMethodAdviceAdapter(access, mv, name, desc, className, version);
		case -1:
			return mv;
		// Indexes 5 to 7, the three data-source types, all fall through to the connection-pool
		// adapter.
		default:
			return new ConnectionPoolMethodAdviceAdapter(access, mv, name, desc, className, version);
		}
	}

	@Override
	protected MethodVisitor adapt(int access, MethodVisitor mv, String name, String desc) {
		return jdbcAdapter(jdbcType, access, mv, name, desc, className, classFileVersion);
	}
}
