/*
 * Stand-in for API Gateway's mediator HTTP handler (API Gateway is a host program, not rebuilt): finds
 * the deployed API service that serves a matched path and HTTP method.
 */
package com.softwareag.pg.mediator;

import com.softwareag.pg.dispatch.ServiceFinderMatch;

import java.util.Arrays;
import java.util.List;

public class MediatorHttpHandler {

	private final List<Service> _services;

	public MediatorHttpHandler(Service... deployed) {
		_services = Arrays.asList(deployed);
	}

	/** The service for that path and method, or null when none serves them. */
	public Service getService(ServiceFinderMatch match, String httpMethod) {
		for (Service service : _services)
			if (service._path.equals(match.toString()) && service._httpMethod.equals(httpMethod))
				return service;
		return null;
	}
}
