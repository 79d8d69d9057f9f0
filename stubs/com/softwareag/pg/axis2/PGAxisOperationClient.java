/*
 * Stand-in for API Gateway's PGAxisOperationClient (API Gateway is a host program, not rebuilt): sends
 * a message to the native API at the message's To address and returns what it would send: the kind,
 * that address and the message's transport headers.
 */
package com.softwareag.pg.axis2;

import org.apache.axis2.context.MessageContext;

public class PGAxisOperationClient {

	public String sendRequestToNative(MessageContext messageContext) {
		return "NATIVE " + messageContext.getTo().getAddress() + " " + messageContext.getProperty(MessageContext.TRANSPORT_HEADERS);
	}
}
