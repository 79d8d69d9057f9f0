/*
 * Stand-in for API Gateway's RestMessageContext (API Gateway is a host program, not rebuilt): a REST
 * request's context. Its property client.request.url-parts holds the dispatcher's match for the request.
 */
package com.softwareag.pg.rest;

import com.softwareag.pg.dispatch.ServiceFinderMatch;

import java.util.HashMap;
import java.util.Map;

public class RestMessageContext {

	private static final String CLIENT_REQUEST_URL_PARTS = "client.request.url-parts";

	private final Map<String, Object> _properties = new HashMap<>();
	private final Map<String, String> _requestHeaders;

	public RestMessageContext(ServiceFinderMatch match, Map<String, String> requestHeaders) {
		_properties.put(CLIENT_REQUEST_URL_PARTS, match);
		_requestHeaders = requestHeaders;
	}

	public Object getProperty(String name) {
		return _properties.get(name);
	}

	public Map<String, String> getRequestHeaders() {
		return _requestHeaders;
	}
}
