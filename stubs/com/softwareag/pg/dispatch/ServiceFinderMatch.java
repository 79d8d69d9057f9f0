/*
 * Stand-in for API Gateway's ServiceFinderMatch (API Gateway is a host program, not rebuilt): what the
 * dispatcher matched in the request URL, the API's path.
 */
package com.softwareag.pg.dispatch;

public class ServiceFinderMatch {

	private final String _path;

	public ServiceFinderMatch(String path) {
		_path = path;
	}

	@Override
	public String toString() {
		return _path;
	}
}
