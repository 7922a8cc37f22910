/*
 * Flattens JMX open-type values, maps, collections and arrays into one flat Hashtable that maps
 * path-like names to leaf values. getObject picks a handler by the value's type. Each container
 * handler extends the name and calls getObject again for every child, so nesting of any depth ends
 * in getSimpleData, which stores the leaf. Every handler fills and returns the same results table
 * it was given. Subclasses supply the polling itself through pollMeasures.
 */
package com.eg.jvmmonitor;

import com.eg.jvmmonitor.utils.JVMUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

public abstract class JVMMetric extends JVMUtils {

	/**
	 * Placed between a parent name and a composite item key, and before each index value of a
	 * tabular row key.
	 */
	private String seperator = ":";
	
	public boolean zingJVM = false;
	
	public boolean jvmIdentified = false;
	
	public boolean zingMXBeanExists = false;
	
	public abstract ArrayList pollMeasures();

	/**
	 * TabularData is tested before Map because the JDK's TabularDataSupport also implements Map;
	 * reversing the order would send tables to getMapData and lose the row-key naming.
	 */
	protected Object getObject(Hashtable results, String name, Object value) {
		if (value instanceof CompositeData)
			return getCompositeData(results, name, (CompositeData) value);
		if (value instanceof TabularData)
			return getTabularData(results, name, (TabularData) value);
		if (value instanceof Map)
			return getMapData(results, name, (Map) value);
		if (value instanceof Collection)
			return getArrayData(results, name, ((Collection) value).toArray());
		return getSimpleData(results, name, value);
	}

	protected Object getSimpleData(Hashtable results, String name, Object value) {
		// Skipping null names and values keeps put from throwing, since Hashtable rejects null
		// keys and values.
		if (name != null && value != null)
			results.put(name, value);

		return results;
	}

	/**
	 * Each element goes under the parent name plus its index, e.g. name "pools" with two elements
	 * gives "pools[0]" and "pools[1]"; nested containers keep extending that name.
	 */
	protected Object getArrayData(Hashtable results, String name, Object array) {
		if (array == null)
			return getSimpleData(results, name, null);

		int arrayLength = java.lang.reflect.Array.getLength(array);

		for (int itr = 0; itr < arrayLength; itr++) {
			Object element = java.lang.reflect.Array.get(array, itr);
			getObject(results, name + "[" + itr + "]", element);
		}
		return results;
	}

	/**
	 * Keys use the entry key's toString, e.g. name "props" and key "a" give "props[a]".
	 */
	protected Object getMapData(Hashtable results, String name, Map map) {
		if (map == null)
			return getSimpleData(results, name, null);

		Set keyValue = map.entrySet();
		for (Iterator itr = keyValue.iterator(); itr.hasNext();) {
			Map.Entry entry = (Map.Entry) itr.next();
			getObject(results, name + "[" + entry.getKey() + "]", entry
					.getValue());
		}

		return results;
	}

	protected Object getTabularData(Hashtable results, String name,
			TabularData data) {

		if (data == null)
			return getSimpleData(results, name, null);

		// Only the index columns go into the row name; with name "x" and index values "a" and "b"
		// the loop builds "x:a, :b".
		int colCount = data.getTabularType().getIndexNames().size();
		Set keys = data.keySet();
		for (Iterator itr = keys.iterator(); itr.hasNext();) {
			List list = (List) itr.next();
			Object[] keyValues = list.toArray();
			StringBuilder sb = new StringBuilder(name);

			for (int n = 0; n < colCount; n++) {
				if (n > 0)
					sb.append(", ");
				sb.append(seperator + keyValues[n]);
			}
			// The row is looked up by its index values and handed on as CompositeData, which is
			// the form TabularData rows take.
			Object value = data.get(keyValues);
			getCompositeData(results, sb.toString(), (CompositeData) value);
		}

		return results;
	}

	/**
	 * An item named "value" is stored under the parent name with no suffix, and an item named
	 * "key" adds no entry. A key/value table row named "props:a" therefore stores its value as
	 * just "props:a". Every other item is stored as name, separator, item key.
	 */
	protected Object getCompositeData(Hashtable results, String name,
			CompositeData data) {
		if (data == null)
			return getSimpleData(results, name, null);
		Set keyValue = data.getCompositeType().keySet();

		for (Iterator itr = keyValue.iterator(); itr.hasNext();) {
			String key = (String) itr.next();
			if (key.equals("key")) {
				Object element = data.get(key);
				String keyType = "";
			} else if (key.equals("value")) {
				Object element = data.get(key);
				getObject(results, name, element);
			} else {
				Object element = data.get(key);
				getObject(results, name + seperator + key, element);
			}
		}

		return results;
	}
}
