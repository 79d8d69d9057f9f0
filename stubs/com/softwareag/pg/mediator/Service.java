/*
 * Stand-in for a service deployed on API Gateway (API Gateway is a host program, not rebuilt): one API
 * served at a path for one HTTP method.
 */
package com.softwareag.pg.mediator;

import com.softwareag.apigateway.api.model.GatewayAPI;

public class Service {

	private final String _apiName;
	final String _path;
	final String _httpMethod;
	private final GatewayAPI _gatewayAPI;

	public Service(String apiName, String path, String httpMethod, GatewayAPI gatewayAPI) {
		_apiName = apiName;
		_path = path;
		_httpMethod = httpMethod;
		_gatewayAPI = gatewayAPI;
	}

	public String getApiName() {
		return _apiName;
	}

	public GatewayAPI getGatewayAPI() {
		return _gatewayAPI;
	}
}
