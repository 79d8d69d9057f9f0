/*
 * Stand-in for webMethods Integration Server's IData document (Integration Server is a host program,
 * not rebuilt; no registry serves it): keyed entries that keep their order, read and written through
 * a cursor.
 */
package com.wm.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IData {

	final List<Map.Entry<String, Object>> _entries = new ArrayList<>();

	public IDataCursor getCursor() {
		return new IDataCursor(this);
	}
}
