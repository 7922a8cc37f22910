package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;

/**
 * H2's JDBC classes through the agent's transformer: the most specific JDBC interface picks the
 * adapter, the result is valid bytecode, and it runs.
 */
class SqlInstrumentationTest {

	private static final ClassLoader LOADER = SqlInstrumentationTest.class.getClassLoader();

	private static Set<String> calls(String className) throws Exception {
		return TransformSupport.verifiedCalls(className, LOADER);
	}

	@Test
	void eachJdbcTypeGetsItsAdapter() throws Exception {
		assertTrue(calls("org/h2/jdbc/JdbcStatement").contains("executeQuery#jtdsStatmentMethodBegin"));
		// A prepared statement is a statement too: the prepared statement adapter wins.
		assertTrue(calls("org/h2/jdbc/JdbcPreparedStatement").contains("executeQuery#jtdsCallableOrPreparedStatmentMethodBegin"));
		assertTrue(calls("org/h2/jdbc/JdbcConnection").contains("prepareStatement#jdbcPrepareCallPreparedStatmentMethodBegin"));
		Set<String> dataSource = calls("org/h2/jdbcx/JdbcDataSource");
		assertTrue(dataSource.contains("getConnection#jdbcConnectionMethodBegin"));
		// The pool and XA data source methods return javax.sql types.
		assertTrue(dataSource.contains("getPooledConnection#jdbcConnectionMethodBegin"), dataSource.toString());
		assertTrue(dataSource.contains("getXAConnection#jdbcConnectionMethodBegin"), dataSource.toString());
		assertTrue(calls("org/h2/Driver").contains("connect#jdbcConnectionMethodBegin"));
	}

	@Test
	void instrumentedDriverRunsSql() throws Exception {
		ClassLoader loader = TransformSupport.transformingLoader(LOADER, "org.h2.jdbc");
		Class<?> dataSourceClass = loader.loadClass("org.h2.jdbcx.JdbcDataSource");
		Object dataSource = dataSourceClass.getConstructor().newInstance();
		dataSourceClass.getMethod("setURL", String.class).invoke(dataSource, "jdbc:h2:mem:sqltest");
		try (Connection connection = (Connection) dataSourceClass.getMethod("getConnection").invoke(dataSource)) {
			assertEquals("org.h2.jdbc.JdbcConnection", connection.getClass().getName());
			assertEquals(loader, connection.getClass().getClassLoader());
			connection.createStatement().execute("create table item(id int, name varchar(20))");
			try (PreparedStatement insert = connection.prepareStatement("insert into item values(?, ?)")) {
				insert.setInt(1, 1);
				insert.setString(2, "one");
				assertEquals(1, insert.executeUpdate());
			}
			try (ResultSet rs = connection.createStatement().executeQuery("select name from item")) {
				assertTrue(rs.next());
				assertEquals("one", rs.getString(1));
			}
		}
	}
}
