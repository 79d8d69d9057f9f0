/*
 * Stand-in for webMethods Integration Server's HTTP header fields (Integration Server is a host program,
 * not rebuilt): the headers of an outgoing request, in the order they were set.
 */
package com.wm.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHeader {

	private final Map<String, String> _fields = new LinkedHashMap<>();

	public void put(String name, String value) {
		_fields.put(name, value);
	}

	public void addField(String name, String value) {
		_fields.put(name, value);
	}

	@Override
	public String toString() {
		return _fields.toString();
	}
}
