/*
 * Stand-in for webMethods Integration Server's reverse-invoke dispatch (Integration Server is a host
 * program, not rebuilt): a request received by the reverse-invoke server, forwarded to the internal
 * server. The forward returns what it would send: the kind, the request URL and the headers.
 */
package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;

public class HTTPRevInvokeDispatch {

	private final String _requestUrl;
	private final HttpHeader internalRequestHeader = new HttpHeader();

	public HTTPRevInvokeDispatch(String requestUrl) {
		_requestUrl = requestUrl;
	}

	public String getRequestUrl() {
		return _requestUrl;
	}

	public String forwardRequestPayloadToInternalServer() {
		return "FORWARD " + _requestUrl + " " + internalRequestHeader;
	}
}
