/*
 * Stand-in for API Gateway's API definition (API Gateway is a host program, not rebuilt): the native
 * API's URI and the API's tags.
 */
package com.softwareag.apigateway.api.model;

import java.net.URI;
import java.util.List;

public class ApiDefinition {

	private final URI _uri;
	private final List<String> _apiTags;

	public ApiDefinition(URI uri, List<String> apiTags) {
		_uri = uri;
		_apiTags = apiTags;
	}

	public URI getUri() {
		return _uri;
	}

	public List<String> getApiTags() {
		return _apiTags;
	}
}
