/*
 * Stand-in for webMethods Integration Server's IDataUtil (Integration Server is a host program, not
 * rebuilt): reads and writes the value of a key in the IData behind a cursor.
 */
package com.wm.data;

import java.util.AbstractMap;
import java.util.Map;

public class IDataUtil {

	public static Object get(IDataCursor cursor, String key) {
		for (Map.Entry<String, Object> entry : cursor._data._entries)
			if (entry.getKey().equals(key))
				return entry.getValue();
		return null;
	}

	/** Replaces the value of an existing key, else adds the key at the end. */
	public static void put(IDataCursor cursor, String key, Object value) {
		for (Map.Entry<String, Object> entry : cursor._data._entries)
			if (entry.getKey().equals(key)) {
				entry.setValue(value);
				return;
			}
		cursor._data._entries.add(new AbstractMap.SimpleEntry<>(key, value));
	}
}
