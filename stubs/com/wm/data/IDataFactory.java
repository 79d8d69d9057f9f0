/*
 * Stand-in for webMethods Integration Server's IDataFactory (Integration Server is a host program, not
 * rebuilt): creates empty IData documents.
 */
package com.wm.data;

public class IDataFactory {

	public static IData create() {
		return new IData();
	}
}
