package com.eg.agent.trace.utils;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Reads the details of the database behind a JDBC connection through its DatabaseMetaData, by
 * reflection, since the driver classes are not visible to the boot class loader.
 */
public final class DataBaseUtils {

	/**
	 * DatabaseMetaData getters read into the table, with the key each value is stored under.
	 */
	private static final String[][] META_DATA_GETTERS = {
		{ "getURL", "URL" },
		{ "getUserName", "USER_NAME" },
		{ "getDatabaseProductName", "DATABASE_PRODUCT_NAME" },
		{ "getDatabaseProductVersion", "DATABASE_PRODUCT_VERSION" },
		{ "getDriverName", "DRIVER_NAME" },
		{ "getDriverVersion", "DRIVER_VERSION" }
	};

	private DataBaseUtils() {
	}

	/**
	 * Returns the String details of the connection's database; a getter that fails or gives null
	 * is left out. Null when the connection has no meta data.
	 */
	public static Hashtable getDBInfo(Object connection) throws Exception {
		Method getMetaData = connection.getClass().getMethod("getMetaData");
		getMetaData.setAccessible(true);
		Object metaData = getMetaData.invoke(connection, TraceUtils.ARGS);
		if (metaData == null)
			return null;
		Hashtable<String, String> dbInfo = new Hashtable<String, String>();
		for (String[] getter : META_DATA_GETTERS) {
			try {
				Method method = metaData.getClass().getMethod(getter[0]);
				method.setAccessible(true);
				Object value = method.invoke(metaData, TraceUtils.ARGS);
				if (value != null)
					dbInfo.put(getter[1], value.toString());
			} catch (Throwable e) {
				// a driver that does not support this getter: leave it out
			}
		}
		return dbInfo;
	}
}
