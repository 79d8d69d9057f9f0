/*
 * Stand-in for webMethods Integration Server's IDataCursor (Integration Server is a host program, not
 * rebuilt): a position in an IData. It starts before the first entry; first() and next() move and say
 * whether it now stands on an entry.
 */
package com.wm.data;

public class IDataCursor {

	final IData _data;
	private int _position = -1;

	IDataCursor(IData data) {
		_data = data;
	}

	public boolean first() {
		_position = 0;
		return hasMoreData();
	}

	public boolean next() {
		_position++;
		return hasMoreData();
	}

	public boolean hasMoreData() {
		return _position >= 0 && _position < _data._entries.size();
	}

	public String getKey() {
		return hasMoreData() ? _data._entries.get(_position).getKey() : null;
	}

	public Object getValue() {
		return hasMoreData() ? _data._entries.get(_position).getValue() : null;
	}

	public void destroy() {
		_position = -1;
	}
}
