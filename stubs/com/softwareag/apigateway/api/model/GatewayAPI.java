/*
 * Stand-in for API Gateway's gateway API (API Gateway is a host program, not rebuilt): holds the API's
 * definition.
 */
package com.softwareag.apigateway.api.model;

public class GatewayAPI {

	private final ApiDefinition _apiDefinition;

	public GatewayAPI(ApiDefinition apiDefinition) {
		_apiDefinition = apiDefinition;
	}

	public ApiDefinition getApiDefinition() {
		return _apiDefinition;
	}
}
