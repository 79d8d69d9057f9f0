/*
 * Stand-in for API Gateway's ISServerManager (API Gateway is a host program, not rebuilt): sends a
 * message to an Integration Server endpoint and returns what it would send: the kind, the endpoint's
 * address and the message's transport headers.
 */
package com.softwareag.apigateway.is.managers;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;

public class ISServerManager {

	public String send(MessageContext messageContext, EndpointReference endpoint) {
		return "SEND " + endpoint.getAddress() + " " + messageContext.getProperty(MessageContext.TRANSPORT_HEADERS);
	}
}
